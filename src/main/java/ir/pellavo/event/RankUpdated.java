/*
 * Event carrying an updated rank as an int.
 */
package ir.pellavo.event;

public class RankUpdated {

    private int rank;

    public RankUpdated(int rank) {
        this.rank = rank;
    }

    public int getRank() {
        return rank;
    }
}
