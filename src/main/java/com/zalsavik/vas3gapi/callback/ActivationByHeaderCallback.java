/*
 * Callback interface for a ParticipantActivation reply; success and invalidDeviceId are added to
 * the generic handlers inherited from BaseCallBack.
 */
package com.zalsavik.vas3gapi.callback;

import com.zalsavik.vas3gapi.entity.ParticipantActivation;

@SuppressWarnings({"NullableProblems", "unused"})
public interface ActivationByHeaderCallback extends BaseCallBack<ParticipantActivation> {
    void success(ParticipantActivation participantActivation);

    void invalidDeviceId(ParticipantActivation participantActivation);
}
