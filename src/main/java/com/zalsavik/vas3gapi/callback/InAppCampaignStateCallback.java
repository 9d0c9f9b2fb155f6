/*
 * Callback interface for a Result reply with three state handlers, campaignOpen, campaignFinished
 * and invitationFinished, and no success handler.
 */
package com.zalsavik.vas3gapi.callback;

import com.zalsavik.vas3gapi.entity.Result;

@SuppressWarnings({"NullableProblems", "unused"})
public interface InAppCampaignStateCallback extends BaseCallBack<Result> {
    void campaignOpen(Result participantCampaignState);

    void campaignFinished(Result participantCampaignState);

    void invitationFinished(Result participantCampaignState);
}
