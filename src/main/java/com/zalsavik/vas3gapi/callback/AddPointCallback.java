/*
 * Callback interface for a Result reply: success also receives a String, and five more outcome
 * handlers are added to the BaseCallBack ones.
 */
package com.zalsavik.vas3gapi.callback;

import com.zalsavik.vas3gapi.entity.Result;

@SuppressWarnings({"NullableProblems", "unused"})
public interface AddPointCallback extends BaseCallBack<Result>{
    void success(String identifierType, Result result);

    void invalidPhoneIdentifier(Result result);

    void campaignFinished(Result result);

    void insufficientFund(Result result);

    void multipleRequest(Result result);

    void notSubscribed(Result result);
}
