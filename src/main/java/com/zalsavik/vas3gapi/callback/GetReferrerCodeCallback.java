/*
 * Callback for a ReferrerCodeResponse; BranchModule caches the String passed to success as the
 * invite code.
 */
package com.zalsavik.vas3gapi.callback;

import com.zalsavik.vas3gapi.entity.ReferrerCodeResponse;

public interface GetReferrerCodeCallback extends BaseCallBack<ReferrerCodeResponse>{

    void success(String response, ReferrerCodeResponse referrerCodeResponse);
}
