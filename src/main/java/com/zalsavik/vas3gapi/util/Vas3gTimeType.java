package com.zalsavik.vas3gapi.util;

/**
 * The periods of a leaderboard; id is what is sent as timeType.
 */
public enum Vas3gTimeType {
    DAILY("daily"),
    WEEKLY("weekly"),
    MONTHLY("monthly");

    public final String id;

    Vas3gTimeType(String id) {
        this.id = id;
    }
}
