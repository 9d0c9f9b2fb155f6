/*
 * Callback interface for a Result reply with the same shape as BannerCallback: success with a
 * String, or messageNotDefined.
 */
package com.zalsavik.vas3gapi.callback;

import com.zalsavik.vas3gapi.entity.Result;

@SuppressWarnings({"NullableProblems", "unused"})
public interface MessageCallback extends BaseCallBack<Result> {
    void success(String identifierType, Result result);

    void messageNotDefined(Result result);
}
