/*
 * One report type as an id and title pair.
 */
package ir.pellavo.model.rest;

import com.google.gson.annotations.SerializedName;

public class ReportTypes {

    @SerializedName(value = "id")
    public int id;
    @SerializedName(value = "title")
    public String title;
}
