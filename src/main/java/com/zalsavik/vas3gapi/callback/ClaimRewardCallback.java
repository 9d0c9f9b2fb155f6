/*
 * Callback interface for a Result reply with the largest set of outcomes here: success, which also
 * receives a String, plus eight specific outcome handlers on top of BaseCallBack's.
 */
package com.zalsavik.vas3gapi.callback;

import com.zalsavik.vas3gapi.entity.Result;

@SuppressWarnings({"NullableProblems", "unused"})
public interface ClaimRewardCallback extends BaseCallBack<Result> {
    void success(String identifierType, Result result);

    void invalidPhoneIdentifier(Result result);

    void invalidReward(Result result);

    void wrongCode(Result result);

    void insufficientBalance(Result result);

    void topUpFailed(Result result);

    void multipleRequest(Result result);

    void notSubscribed(Result result);

    void campaignFinished(Result result);
}
