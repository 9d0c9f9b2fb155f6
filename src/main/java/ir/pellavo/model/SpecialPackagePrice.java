/*
 * Immutable set of three int prices for one-, three- and six-month periods, set by the
 * constructor; their Gson keys are one_month, three_month and six_month.
 */
package ir.pellavo.model;

import com.google.gson.annotations.SerializedName;

public class SpecialPackagePrice {
    @SerializedName("one_month")
    private int oneMonthPrice;
    @SerializedName("three_month")
    private int threeMonthPrice;
    @SerializedName("six_month")
    private int sixMonthPrice;

    public SpecialPackagePrice(int oneMonthPrice, int threeMonthPrice, int sixMonthPrice) {
        this.oneMonthPrice = oneMonthPrice;
        this.threeMonthPrice = threeMonthPrice;
        this.sixMonthPrice = sixMonthPrice;
    }

    public int getOneMonthPrice() {
        return oneMonthPrice;
    }

    public int getThreeMonthPrice() {
        return threeMonthPrice;
    }

    public int getSixMonthPrice() {
        return sixMonthPrice;
    }
}
