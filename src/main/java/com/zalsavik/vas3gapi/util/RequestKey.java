package com.zalsavik.vas3gapi.util;

/**
 * Holds the key that requests are encrypted with.
 */
public class RequestKey {

    private static final String REQUEST_KEY = "vas3g-request-key-7c1e94d2";

    public static String get() {
        return REQUEST_KEY;
    }
}
