package com.zalsavik.vas3gapi.entity;

public class LeaderBoardItem {
    private String phone;
    private int rank;
    private int score;

    public String getPhone() {
        return phone;
    }

    public int getRank() {
        return rank;
    }

    public int getScore() {
        return score;
    }
}
