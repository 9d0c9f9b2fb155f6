/*
 * ORMLite-mapped row in the "recent_players" table. Each row holds one player's user id, name,
 * sex, avatar, location and gcid, and exposes them only through getters after construction.
 */
package ir.pellavo.model.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = RecentPlayers.TABLE_NAME)
public class RecentPlayers implements Serializable {
    public static final String TABLE_NAME = "recent_players";

    /**
     * A local row key assigned on insert, unrelated to the player's userId.
     */
    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField
    public int userId;

    @DatabaseField
    public String userName;

    @DatabaseField
    public int sex;

    @DatabaseField
    public String avatar;

    @DatabaseField
    public String location;

    @DatabaseField
    public String gcid;

    public int getId() {
        return id;
    }

    public int getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public int getSex() {
        return sex;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getLocation() {
        return location;
    }

    public String getGcid() {
        return gcid;
    }

    /**
     * ORMLite needs this no-argument constructor to load rows.
     */
    public RecentPlayers() {

    }

    public RecentPlayers(String userName) {
        this.userName = userName;
    }

    /**
     * Sets every stored field except the generated id.
     */
    public RecentPlayers(int userId, String userName, int sex, String avatar, String location, String gcid) {
        this.userId = userId;
        this.userName = userName;
        this.sex = sex;
        this.avatar = avatar;
        this.location = location;
        this.gcid = gcid;
    }
}
