/*
 * A referrer-code reply that adds one string field, referrerCode, to the inherited code and
 * message.
 */
package com.zalsavik.vas3gapi.entity;

public class ReferrerCodeResponse extends Result {

    private String referrerCode;

    public String getReferrerCode() {
        return referrerCode;
    }
}
