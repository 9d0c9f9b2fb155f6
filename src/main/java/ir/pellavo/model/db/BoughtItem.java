/*
 * Maps a purchased item from the server's JSON to a row of the boughtItems table. Each row is
 * keyed by item id and holds the item's expiry time and kind.
 */
package ir.pellavo.model.db;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = BoughtItem.TABLE_NAME)
public class BoughtItem implements Serializable {
    public static final String TABLE_NAME = "boughtItems";
    /**
     * Kinds stored in type. The field is a long, so these int constants are widened when compared
     * with it.
     */
    public static final int TYPE_HELP = 0;
    public static final int TYPE_CHAT = 1;
    public static final int TYPE_AVATAR = 2;
    public static final int TYPE_ACCESSORIES = 3;
    public static final int TYPE_MULTIPLIER = 4;

    /**
     * Item id is both the JSON item key and the primary key, so the table holds at most one row
     * per item.
     */
    @SerializedName("item")
    @DatabaseField(id = true)
    private int itemId;

    /**
     * Read from the JSON key end_time.
     */
    @SerializedName("end_time")
    @DatabaseField
    private long expireTime;

    @DatabaseField
    private long type;

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public void setType(long type) {
        this.type = type;
    }

    public int getItemId() {
        return itemId;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public long getType() {
        return type;
    }
}
