/*
 * Report body with the reported user's id, a report type and a description, each bound to its JSON
 * key by @SerializedName.
 */
package ir.pellavo.model.rest;

import com.google.gson.annotations.SerializedName;

public class UserReport {

    @SerializedName(value = "reported_user")
    public String id;
    @SerializedName(value = "report_type")
    public String type;
    @SerializedName(value = "description")
    public String description;
}
