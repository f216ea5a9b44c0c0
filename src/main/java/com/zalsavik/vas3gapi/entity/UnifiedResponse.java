package com.zalsavik.vas3gapi.entity;

/**
 * The envelope of every encrypted reply.
 */
public class UnifiedResponse {

    private String data;

    public String getData() {
        return data;
    }
}
