/*
 * Gson target for one page of a friend list or a blocked-user list, with that page's users and the
 * count and page totals.
 */
package ir.pellavo.model.rest;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of friends or blocked users.
 */
public class FriendListResponse {
    @SerializedName("total_count")
    private int totalCount;
    @SerializedName("total_page")
    private int totalPage;
    /**
     * Gson leaves this null when the body has no "data" key.
     */
    private List<UserSerializer> data;

    public int getTotalCount() {
        return totalCount;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public List<UserSerializer> getData() {
        return data;
    }
}
