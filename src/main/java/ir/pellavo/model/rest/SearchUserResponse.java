/*
 * One page of user-search results: data holds the users on this page, while totalCount, pageNumber
 * and totalPageCount describe the whole result so a caller can tell whether another page exists.
 * The remaining fields carry search settings from the server: advance-search availability, whether
 * other locations were searched, a time left, the radius and a result type string. Every field has
 * a setter, so code can also assemble a page itself.
 */
package ir.pellavo.model.rest;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchUserResponse {
    @SerializedName("total_count")
    private int totalCount;
    @SerializedName("page_number")
    private int pageNumber;
    /**
     * total_page maps to totalPageCount; pageNumber is taken as sent, so whether numbering starts
     * at 0 or 1 is set by the server.
     */
    @SerializedName("total_page")
    private int totalPageCount;
    /**
     * Null if the reply lacks a data key.
     */
    private List<SearchUserSerializer> data;
    @SerializedName("has_advance_search")
    private boolean hasAdvanceSearch;
    @SerializedName("search_other_locations")
    private boolean searchInOtherLocation;
    @SerializedName("time_left")
    private int timeLeft;
    @SerializedName("search_radius")
    private int searchRadius;
    @SerializedName("result_type")
    private String resultType;

    public void setData(List<SearchUserSerializer> data) {
        this.data = data;
    }

    public void setHasAdvanceSearch(boolean hasAdvanceSearch) {
        this.hasAdvanceSearch = hasAdvanceSearch;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setResultType(String resultType) {
        this.resultType = resultType;
    }

    public void setSearchInOtherLocation(boolean searchInOtherLocation) {
        this.searchInOtherLocation = searchInOtherLocation;
    }

    public void setSearchRadius(int searchRadius) {
        this.searchRadius = searchRadius;
    }

    public void setTimeLeft(int timeLeft) {
        this.timeLeft = timeLeft;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setTotalPageCount(int totalPageCount) {
        this.totalPageCount = totalPageCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public int getTotalPageCount() {
        return totalPageCount;
    }

    public List<SearchUserSerializer> getData() {
        return data;
    }

    public boolean isHasAdvanceSearch() {
        return hasAdvanceSearch;
    }

    public boolean isSearchInOtherLocation() {
        return searchInOtherLocation;
    }

    public int getTimeLeft() {
        return timeLeft;
    }

    public int getSearchRadius() {
        return searchRadius;
    }

    public String getResultType() {
        return resultType;
    }
}
