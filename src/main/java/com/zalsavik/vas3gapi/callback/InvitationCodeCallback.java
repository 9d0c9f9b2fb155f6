/*
 * Callback interface for a Result reply: success, which also gets a String, or notSubscribed.
 */
package com.zalsavik.vas3gapi.callback;

import com.zalsavik.vas3gapi.entity.Result;

@SuppressWarnings({"NullableProblems", "unused"})
public interface InvitationCodeCallback extends BaseCallBack<Result> {
    void success(String identifierType, Result result);

    void notSubscribed(Result result);
}
