/*
 * Serializable Gson holder for a list of UserSerializer entries, a limit flag, and a request count
 * and time left read from request_count and time_left.
 */
package ir.pellavo.model.rest;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class FriendRequestResponse implements Serializable {

    private List<UserSerializer> list;
    private boolean limited;
    @SerializedName("request_count")
    private int requestCount;
    @SerializedName("time_left")
    private int timeLeft;

    /**
     * Returns null when the JSON had no list.
     */
    public List<UserSerializer> getList() {
        return list;
    }

    public boolean isLimited() {
        return limited;
    }

    public int getRequestCount() {
        return requestCount;
    }

    public int getTimeLeft() {
        return timeLeft;
    }

}
