/*
 * Generic handler set that every callback interface here extends; three handlers take the typed
 * reply, while connectionFailed and nullResponse take none.
 */
package com.zalsavik.vas3gapi.callback;

@SuppressWarnings({"NullableProblems", "unused", "EmptyMethod"})
public interface BaseCallBack<T> {
    void unExpectedError(String code, T response);

    void unknownService(T response);

    void permissionDenied(T response);

    void connectionFailed();

    void nullResponse();
}
