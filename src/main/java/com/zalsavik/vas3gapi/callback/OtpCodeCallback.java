/*
 * Callback interface for a Result reply: success with a String, multipleRequest or
 * subscribedBefore.
 */
package com.zalsavik.vas3gapi.callback;

import com.zalsavik.vas3gapi.entity.Result;

@SuppressWarnings({"NullableProblems", "unused"})
public interface OtpCodeCallback extends BaseCallBack<Result> {
    void success(String identifierType, Result result);

    void multipleRequest(Result result);

    void subscribedBefore(Result result);
}
