/*
 * Callback interface for a Result reply, split into success, which also gets a String, and
 * messageNotDefined.
 */
package com.zalsavik.vas3gapi.callback;

import com.zalsavik.vas3gapi.entity.Result;

@SuppressWarnings({"NullableProblems", "unused"})
public interface BannerCallback extends BaseCallBack<Result> {
    void success(String identifierType, Result result);

    void messageNotDefined(Result result);
}
