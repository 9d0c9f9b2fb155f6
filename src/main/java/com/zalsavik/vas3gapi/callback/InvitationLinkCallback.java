/*
 * Callback interface for a Result reply: success with an extra String, plus notSubscribed and
 * messageNotDefined handlers.
 */
package com.zalsavik.vas3gapi.callback;

import com.zalsavik.vas3gapi.entity.Result;

@SuppressWarnings({"NullableProblems", "unused"})
public interface InvitationLinkCallback extends BaseCallBack<Result> {
    void success(String identifierType, Result result);

    void notSubscribed(Result result);

    void messageNotDefined(Result result);
}
