/*
 * Holds the app-wide settings record as a Gson-mapped object. Only five fields carry ORMLite
 * annotations (id, extra, the two version codes and the APK link), so only they are stored as a
 * row of the app_info table. The rest exist in memory only after parsing. Version data and links
 * are read through plain getters, and the coin counts arrive under short JSON keys. The nested
 * MessageType enum supplies the string each message kind is sent as.
 */
package ir.pellavo.model.db;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ir.pellavo.model.MainSliderPost;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = AppInfo.TABLE_NAME)
public class AppInfo implements Serializable {

    public static final String TABLE_NAME = "app_info";

    /**
     * Primary key, so each id maps to at most one stored row.
     */
    @DatabaseField(id = true)
    public int id;

    @DatabaseField
    public String extra;

    @DatabaseField
    public int minLiveVersionCode;

    @DatabaseField
    public int lastVersionCode;

    @DatabaseField
    public String lastApkLink;

    /**
     * Fields from here on have no DatabaseField annotation, so ORMLite never persists them. They
     * are filled only by JSON parsing and stay at Java defaults when the object is loaded from the
     * table.
     */
    public boolean showSupportButton;

    public String supportButtonText;

    public String marketDownloadButtonText;

    public String title;

    public String type;

    public String status;

    public String login_banner;

    public String select_first_banner;

    public String lastBazzarApkLink;

    /**
     * This count and the next two are read from the JSON keys rHelp, tHelp and invisibleVisit.
     * They are kept as raw Strings, so callers must parse them before doing arithmetic.
     */
    @SerializedName("rHelp")
    public String helpCoinCount;

    @SerializedName("tHelp")
    public String timeCoinCount;

    @SerializedName("invisibleVisit")
    public String invisibleVisitCoinCount;

    public boolean showChangeLog;

    public String directDownloadButtonText;

    public String[] changeLog;

    /**
     * Starts as an empty list so it can be iterated when the JSON omits the key.
     */
    public List<MainSliderPost> sliderPosts = new ArrayList();


    public String getHelpCoinCount() {
        return helpCoinCount;
    }

    public String getTimeCoinCount() {
        return timeCoinCount;
    }

    public String getInvisibleVisitCoinCount() {
        return invisibleVisitCoinCount;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getMinLiveVersionCode() {
        return minLiveVersionCode;
    }

    public void setMinLiveVersionCode(int minLiveVersionCode) {
        this.minLiveVersionCode = minLiveVersionCode;
    }

    public int getLastVersionCode() {
        return lastVersionCode;
    }

    public void setLastVersionCode(int lastVersionCode) {
        this.lastVersionCode = lastVersionCode;
    }

    public String getLastApkLink() {
        return lastApkLink;
    }

    public void setLastApkLink(String lastApkLink) {
        this.lastApkLink = lastApkLink;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Prints only the version fields and the APK link, so log output leaves out every other
        // setting.
        return "Info{" +
                "minLiveVersionCode=" + minLiveVersionCode +
                ", lastVersionCode=" + lastVersionCode +
                ", lastApkLink='" + lastApkLink + '\'' +
                '}';
    }

    /**
     * Each constant carries its wire string, and toString returns that string instead of the
     * constant name. For example, message prints as msg.
     */
    public enum MessageType {
        defaultMsg(""), message("msg");
        final public String value;

        private MessageType(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
