/*
 * Event naming which adapter to rebuild by one of three int codes, 236 to 238. The constructor
 * accepts any int, so other values match no constant.
 */
package ir.pellavo.event;

public class RecreateAdapter {

    public static final int CHAT_LIST_ADAPTER = 236;
    public static final int ALL_NOTIFICATION_LIST_ADAPTER = 237;
    public static final int FRIEND_LIST_ADAPTER = 238;

    private int adapterType;

    public void setAdapterType(int adapterType) {
        this.adapterType = adapterType;
    }

    public RecreateAdapter(int adapterType) {
        this.adapterType = adapterType;
    }

    public int getAdapterType() {
        return adapterType;
    }
}
