/*
 * Callback interface for a ParticipantActivation reply with success, invalidDeviceId and wrongCode
 * handlers, the same three that ActivationCallback declares.
 */
package com.zalsavik.vas3gapi.callback;

import com.zalsavik.vas3gapi.entity.ParticipantActivation;

@SuppressWarnings({"NullableProblems", "unused"})
public interface ActivationByPhoneCallback extends BaseCallBack<ParticipantActivation>{
    void success(ParticipantActivation participantActivation);

    void invalidDeviceId(ParticipantActivation participantActivation);

    void wrongCode(ParticipantActivation participantActivation);
}
