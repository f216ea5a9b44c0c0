/*
 * A force-update reply that adds a force flag and a versionCode to the inherited code and message.
 */
package com.zalsavik.vas3gapi.entity;

public class ApplicationForceUpdate extends Result {

    private boolean force;
    private int versionCode;

    public boolean isForce() {
        return force;
    }

    public int getVersionCode() {
        return versionCode;
    }
}
