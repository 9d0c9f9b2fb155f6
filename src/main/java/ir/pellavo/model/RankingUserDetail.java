/*
 * Read-only serializable ranking row of four ints (id, position, prize, rate). With no setters or
 * constructor, all four stay 0 unless filled reflectively, as Gson does.
 */
package ir.pellavo.model;

import java.io.Serializable;

public class RankingUserDetail implements Serializable {
    private int id;
    private int position;
    private int prize;
    private int rate;

    public int getId() {
        return id;
    }

    public int getRate() {
        return rate;
    }

    public int getPosition() {
        return position;
    }

    public int getPrize() {
        return prize;
    }
}
