package com.zalsavik.vas3gapi.util;

/**
 * The period of a leaderboard; id is the value sent as timeType.
 */
public enum Vas3gTimeType {
    Week("week"),
    Month("month");

    public final String id;

    Vas3gTimeType(String id) {
        this.id = id;
    }
}
