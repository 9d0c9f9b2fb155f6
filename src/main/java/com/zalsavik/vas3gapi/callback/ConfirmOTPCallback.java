/*
 * Callback interface for a ConfirmOTP reply; success is the only handler it adds to BaseCallBack.
 */
package com.zalsavik.vas3gapi.callback;

import com.zalsavik.vas3gapi.entity.ConfirmOTP;

public interface ConfirmOTPCallback extends BaseCallBack<ConfirmOTP> {


    void success(ConfirmOTP result);

}
