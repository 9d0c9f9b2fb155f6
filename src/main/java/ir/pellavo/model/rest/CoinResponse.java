/*
 * Holds an untyped coin value and an integer timed_coin, which is read through getTimedCoin.
 */
package ir.pellavo.model.rest;

public class CoinResponse {
    public Object coin;
    public int timed_coin;

    public int getTimedCoin() {
        return timed_coin;
    }
}
