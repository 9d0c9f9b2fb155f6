/*
 * Callback interface for a Vas3gService reply that adds success and notSubscribed to the
 * BaseCallBack handlers.
 */
package com.zalsavik.vas3gapi.callback;

import com.zalsavik.vas3gapi.entity.Vas3gService;

@SuppressWarnings({"NullableProblems", "unused"})
public interface UnsubscribeCallback extends BaseCallBack<Vas3gService> {
    void success(Vas3gService response);

    void notSubscribed(Vas3gService response);
}
