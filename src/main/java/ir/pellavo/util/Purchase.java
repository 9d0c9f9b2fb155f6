/*
 * The constructor parses the JSON once, so malformed purchase data fails there with JSONException,
 * which IabHelper turns into a bad-response result. A missing purchaseToken gives an empty token,
 * and only IabHelper, in the same package, reads it.
 */
package ir.pellavo.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: the purchase data JSON, its signature, and the token
 * from that JSON that consuming the item needs.
 */
public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mToken;

    public Purchase(String itemType, String originalJson, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = originalJson;
        mSignature = signature;
        mToken = new JSONObject(originalJson).optString("purchaseToken");
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    String getToken() {
        return mToken;
    }
}
