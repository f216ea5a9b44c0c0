package com.zalsavik.vas3gapi.entity;

import com.google.gson.Gson;

import java.lang.reflect.Field;

/**
 * Base of every reply: the server's code and message. Subclasses add the fields of their reply.
 */
public class Result {

    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    /**
     * Marks this entity as a local error: code -1 and the given message.
     */
    @SuppressWarnings("unchecked")
    public <T extends Result> T makeError(String message) {
        this.code = -1;
        this.message = message;
        return (T) this;
    }

    /**
     * Unity 2018.2 can't read null strings from Java, so every null String field becomes "".
     */
    public void makeUnity2018_2Friendly() {
        for (Class<?> c = getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getType() == String.class) {
                    try {
                        field.setAccessible(true);
                        if (field.get(this) == null) {
                            field.set(this, "");
                        }
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
