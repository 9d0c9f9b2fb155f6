package com.zalsavik.vas3gapi.entity;

/**
 * One reward of the campaign. Its code is a string, unlike a Result's; point tells the kind of
 * reward and text its amount or label.
 */
public class Reward {
    private String code;
    private int point;
    private String text;

    public String getCode() {
        return code;
    }

    public int getPoint() {
        return point;
    }

    public String getText() {
        return text;
    }
}
