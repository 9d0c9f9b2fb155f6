/*
 * Immutable once made. isSuccess is true only for code 0, and toString joins message and code, for
 * example "IabResult: Success. (response 0)".
 */
package ir.pellavo.util;

/**
 * The outcome of a billing call: the store's response code (0 is success; IabHelper's negative
 * codes are its own errors) and a message that tells what happened.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
