/*
 * Ranking reply with a status string, the tops and nears user lists, and time_to_expire read into
 * a long.
 */
package ir.pellavo.model.rest;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class RankingResponse implements Serializable {

    public String status;
    public ArrayList<UserSerializer> tops;
    public ArrayList<UserSerializer> nears;
    @SerializedName(value = "time_to_expire")
    public long timeToExpire;


}
