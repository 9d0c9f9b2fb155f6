/*
 * True for null or a zero-length string; whitespace-only strings count as non-empty.
 */
package com.zalsavik.vas3gapi.util;

public class StringUtils2 {

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

}
