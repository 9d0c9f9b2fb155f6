package com.zalsavik.vas3gapi.callback;

import com.zalsavik.vas3gapi.entity.Vas3gService;

/**
 * Sign-out adds only a success outcome to the shared failures.
 */
@SuppressWarnings({"NullableProblems", "unused"})
public interface SignOutCallback extends BaseCallBack<Vas3gService> {
    void success(Vas3gService response);
}
