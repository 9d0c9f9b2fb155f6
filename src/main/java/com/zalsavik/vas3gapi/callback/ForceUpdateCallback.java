/*
 * Callback interface whose only added handler, success, gets a boolean together with the
 * ForceUpdate reply.
 */
package com.zalsavik.vas3gapi.callback;

import com.zalsavik.vas3gapi.entity.ForceUpdate;

@SuppressWarnings({"NullableProblems", "unused"})
public interface ForceUpdateCallback extends BaseCallBack<ForceUpdate> {
    void success(boolean identifierType, ForceUpdate forceUpdate);
}
