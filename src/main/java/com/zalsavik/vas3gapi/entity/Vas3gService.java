/*
 * A service reply that adds only an authenticated flag to the inherited code and message.
 */
package com.zalsavik.vas3gapi.entity;

public class Vas3gService extends Result {

    private boolean authenticated;

    public boolean isAuthenticated() {
        return authenticated;
    }
}
