/*
 * Holds one purchasable product: its kind, price, granted value and SKU, plus an id and a
 * timestamp set after creation. PurchaseType pins each kind to a fixed int code, which the
 * four-argument constructor copies into the public type field alongside the enum.
 */
package ir.pellavo.model.store;

public class PurchaseItem {

    /**
     * The codes 0 to 5 are given explicitly, so reordering the constants does not change the value
     * each one carries.
     */
    public enum PurchaseType {
        goldCoin(0),
        removeAds(1),
        payTheBill(2),
        specialPackage(3),
        extraGallery(4),
        vasSubscribe(5);
        public final int value;

        PurchaseType(int value) {
            this.value = value;
        }

    }

    private PurchaseType purchaseType;
    private int fee;
    public int value;
    public String SkU;
    public int id;
    public long timeStamp;
    public int type;

    /**
     * Leaves every field at its default, so purchaseType stays null and type stays 0 until set.
     */
    public PurchaseItem() {
    }

    public PurchaseItem(PurchaseType type, int fee, int value, String sku) {
        this.purchaseType = type;
        this.fee = fee;
        this.value = value;
        SkU = sku;
        this.type = type.value;
    }

    public int getFee() {
        return fee;
    }

    public void setFee(int fee) {
        this.fee = fee;
    }

    public int getValue() {
        return value;
    }

    public String getSkU() {
        return SkU;
    }

    public void setSkU(String skU) {
        SkU = skU;
    }

    public void setTimeStamp(long time) {
        timeStamp = time;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public PurchaseType getPurchaseType() {
        return purchaseType;
    }

    public void setPurchaseType(PurchaseType purchaseType) {
        this.purchaseType = purchaseType;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
