/*
 * Callback interface for a Vas3gService reply: authenticated also gets a boolean flag, while
 * paymentRequired and notSubscribed take only the reply.
 */
package com.zalsavik.vas3gapi.callback;

import com.zalsavik.vas3gapi.entity.Vas3gService;

@SuppressWarnings({"NullableProblems", "unused"})
public interface AuthenticationCallback extends BaseCallBack<Vas3gService> {
    void authenticated(boolean active, Vas3gService response);

    void paymentRequired(Vas3gService response);

    void notSubscribed(Vas3gService response);
}
