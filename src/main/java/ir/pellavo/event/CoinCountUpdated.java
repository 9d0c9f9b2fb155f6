package ir.pellavo.event;

public class CoinCountUpdated {
    private int coinCount;

    public CoinCountUpdated(int coinCount) {
        this.coinCount = coinCount;
    }

    public int getCoinCount() {
        return coinCount;
    }

    public void setCoinCount(int coinCount) {
        this.coinCount = coinCount;
    }
}
