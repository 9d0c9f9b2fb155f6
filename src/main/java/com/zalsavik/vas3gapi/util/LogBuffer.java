/*
 * Keeps recent lines newest first: each append adds to the front of current, and every 100th
 * append moves current into previous, dropping the older block, so getLog shows 100 to 199 lines
 * once 100 have been appended.
 */
package com.zalsavik.vas3gapi.util;

public class LogBuffer {
    private int count = 0;

    private String current = "";
    private String previous = "";

    public String getLog() {
        return current + previous;
    }

    public void append(String str) {
        count++;
        current = str + "\n" + current;

        if (count >= 100) {
            previous = current;
            current = "";
            count = 0;
        }
    }
}
