/*
 * Callback interface for a Result reply with success or subscriptionDoesNotExist, the same shape
 * as ConfirmOdChargingCallback.
 */
package com.zalsavik.vas3gapi.callback;

import com.zalsavik.vas3gapi.entity.Result;

public interface SendOdChargingCallback extends BaseCallBack<Result> {
    void success(Result response);

    void subscriptionDoesNotExist(Result result);
}
