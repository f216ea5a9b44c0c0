package com.zalsavik.vas3gapi.util;

public class Validator {

    /**
     * True for a null or empty value.
     */
    public static boolean invalid(String value) {
        return value == null || value.isEmpty();
    }
}
