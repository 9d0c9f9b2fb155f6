package com.zalsavik.vas3gapi.entity;

/**
 * The fields every VAS answer carries: the numeric code the callbacks are chosen by, the server's
 * message and its success flag.
 */
public class Result {
    private int code;
    private String message;
    private boolean success;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{code=" + code + ", success=" + success + ", message=" + message + "}";
    }
}
