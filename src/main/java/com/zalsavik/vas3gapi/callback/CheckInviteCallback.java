/*
 * Callback interface for a CheckInvite reply with success, campaignFinished and
 * invalidPhoneIdentifier handlers, added to the shared BaseCallBack ones.
 */
package com.zalsavik.vas3gapi.callback;

import com.zalsavik.vas3gapi.entity.CheckInvite;

@SuppressWarnings({"NullableProblems", "unused"})
public interface CheckInviteCallback extends BaseCallBack<CheckInvite> {
    void success(CheckInvite response);

    void campaignFinished(CheckInvite response);

    void invalidPhoneIdentifier(CheckInvite response);
}
