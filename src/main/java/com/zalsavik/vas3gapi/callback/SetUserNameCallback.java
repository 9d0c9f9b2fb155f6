package com.zalsavik.vas3gapi.callback;

import com.zalsavik.vas3gapi.entity.Result;

/**
 * Setting the user name adds only a success outcome to the shared failures.
 */
@SuppressWarnings({"NullableProblems", "unused"})
public interface SetUserNameCallback extends BaseCallBack<Result> {
    void success(String message, Result result);
}
