/*
 * Throwable that carries a failed call's HTTP status, the server's error string, a coin count and
 * a description for the user; getMessage returns that description instead of a built-in message.
 */
package ir.pellavo.service;

/**
 * What RetrofitErrorHandler makes of a failed call. Retrofit hands it on as the RetrofitError's
 * cause, where callers read the HTTP status and the server's error code back.
 */
public class RetrofitErrorModel extends Throwable {
    private int statusCode;
    private int coin;
    private String description;
    private String error;

    /**
     * All fields start at zero or null, and the setters fill them one at a time.
     */
    public RetrofitErrorModel() {
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setCoin(int coin) {
        this.coin = coin;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * The description that the handler chose for the user.
     */
    @Override
    public String getMessage() {
        // Null until setDescription is called, so getMessage can return null.
        return description;
    }
}
