/*
 * Callback interface for a Result reply that adds only success, which comes with a String.
 */
package com.zalsavik.vas3gapi.callback;

import com.zalsavik.vas3gapi.entity.Result;

public interface SaveInviteCallback extends BaseCallBack<Result> {
    void success(String identifierType, Result result);
}
