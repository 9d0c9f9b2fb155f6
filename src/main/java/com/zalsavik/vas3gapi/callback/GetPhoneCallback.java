/*
 * Callback interface for a Result reply with success, which also gets a String, and invalidMsisdn.
 */
package com.zalsavik.vas3gapi.callback;

import com.zalsavik.vas3gapi.entity.Result;

@SuppressWarnings({"NullableProblems", "unused"})
public interface GetPhoneCallback extends BaseCallBack<Result> {
    void success(String identifierType, Result result);

    void invalidMsisdn(Result result);
}
