/*
 * Carries one player's answer for a round: the chosen value, the time of the choice, a running
 * score total kept as text, and the round number. UserEventResponse.getUserChoice decodes it from
 * an event body with Gson, and the setters let a caller adjust fields afterwards.
 */
package ir.pellavo.model.websocket;

import java.io.Serializable;

public class UserChoice implements Serializable {

    private String choice;
    private int choseTime;
    private String scoreSum;
    private int currentRound;


    public void setChoice(String choice) {
        this.choice = choice;
    }

    public void setChoseTime(int choseTime) {
        this.choseTime = choseTime;
    }

    public void setCurrentRound(int currentRound) {
        this.currentRound = currentRound;
    }

    public void setScoreSum(String scoreSum) {
        this.scoreSum = scoreSum;
    }

    public String getChoice() {
        return choice;
    }

    public int getChoseTime() {
        return choseTime;
    }

    public String getScoreSum() {
        return scoreSum;
    }

    public int getCurrentRound() {
        return currentRound;
    }

    /**
     * The choice is cast to String, so the argument must be a String at runtime; any other
     * CharSequence, such as a StringBuilder, throws ClassCastException here, while a null choice
     * passes the cast and is stored as null.
     */
    public UserChoice(CharSequence choice, int choseTime, String scoreSum, int currentRound) {
        this.choice = (String) choice;
        this.choseTime = choseTime;
        this.scoreSum = scoreSum;
        this.currentRound = currentRound;
    }

    @Override
    public String toString() {
        return "UserChoice{" +
                "choice=" + choice +
                ", choseTime=" + choseTime +
                ", scoreSum=" + scoreSum +
                ", currentRound=" + currentRound +
                '}';
    }
}
