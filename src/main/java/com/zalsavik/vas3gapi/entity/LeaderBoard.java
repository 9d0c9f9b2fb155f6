/*
 * Holds the leaderboard rows plus the caller's own rank and score. getLeaderboardItems returns the
 * stored list itself, so changes made through it change this object; it is null until set.
 */
package com.zalsavik.vas3gapi.entity;

import java.util.List;

public class LeaderBoard extends Result {
    private List<LeaderBoardItem> leaderboardItems;
    private int myRank;
    private int myScore;

    public List<LeaderBoardItem> getLeaderboardItems() {
        return leaderboardItems;
    }

    public int getMyRank() {
        return myRank;
    }

    public int getMyScore() {
        return myScore;
    }

    public void setLeaderboardItems(List<LeaderBoardItem> leaderboardItems) {
        this.leaderboardItems = leaderboardItems;
    }

    public void setMyRank(int myRank) {
        this.myRank = myRank;
    }

    public void setMyScore(int myScore) {
        this.myScore = myScore;
    }
}
