/*
 * Gson target for the body of a failed call, holding only the server's "error_code" string.
 */
package ir.pellavo.model.rest;

import com.google.gson.annotations.SerializedName;

public class ErrorResponse {
    @SerializedName(value = "error_code")
    private String errorCode;

    public String getErrorCode() {
        return errorCode;
    }
}
