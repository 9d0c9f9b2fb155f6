/*
 * Holds two ints, infinityType and infinityNum, fixed at construction and exposed through getters.
 */
package ir.pellavo.model.websocket;

public class KoriEvent {
    private int infinityType;
    private int infinityNum;

    public KoriEvent(int infinityType, int infinityNum) {

        this.infinityType = infinityType;
        this.infinityNum = infinityNum;
    }

    public int getInfinityType() {
        return infinityType;
    }

    public int getInfinityNum() {
        return infinityNum;
    }
}
