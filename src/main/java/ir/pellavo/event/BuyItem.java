/*
 * Event pairing an int position with the CoinPackage to buy; both are fixed at construction and
 * only read afterwards.
 */
package ir.pellavo.event;

import ir.pellavo.model.store.CoinPackage;

public class BuyItem {

    private int position;
    private CoinPackage coinPackage;

    public BuyItem(int position, CoinPackage coinPackage) {
        this.position = position;
        this.coinPackage = coinPackage;
    }

    public int getPosition() {
        return position;
    }

    public CoinPackage getCoinPackage() {
        return coinPackage;
    }
}
