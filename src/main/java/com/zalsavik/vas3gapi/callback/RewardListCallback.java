/*
 * Callback interface for a RewardList reply that adds success and campaignFinished to the
 * BaseCallBack handlers.
 */
package com.zalsavik.vas3gapi.callback;

import com.zalsavik.vas3gapi.entity.RewardList;

@SuppressWarnings({"NullableProblems", "unused"})
public interface RewardListCallback extends BaseCallBack<RewardList> {
    void success(RewardList response);

    void campaignFinished(RewardList response);
}
