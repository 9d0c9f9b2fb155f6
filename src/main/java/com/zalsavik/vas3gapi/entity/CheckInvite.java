/*
 * Holds an invite-check result: the invite count, a rank kept as text, the remaining points and
 * the score, along with whatever Result carries. All of it goes through plain getters and setters
 * that do no checks, and the ints are 0 until set.
 */
package com.zalsavik.vas3gapi.entity;

public class CheckInvite extends Result {
    private int inviteCount;
    private String rank;
    private int remainedPoint;
    private int score;

    public int getInviteCount() {
        return inviteCount;
    }

    public String getRank() {
        return rank;
    }

    public int getRemainedPoint() {
        return remainedPoint;
    }

    public int getScore() {
        return score;
    }

    public void setInviteCount(int inviteCount) {
        this.inviteCount = inviteCount;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    public void setRemainedPoint(int remainedPoint) {
        this.remainedPoint = remainedPoint;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
