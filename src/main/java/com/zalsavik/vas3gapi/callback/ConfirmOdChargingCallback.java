/*
 * Callback interface for a Result reply that adds success and subscriptionDoesNotExist to
 * BaseCallBack.
 */
package com.zalsavik.vas3gapi.callback;

import com.zalsavik.vas3gapi.entity.Result;

public interface ConfirmOdChargingCallback extends BaseCallBack<Result> {
    void success(Result identifierType);

    void subscriptionDoesNotExist(Result result);
}
