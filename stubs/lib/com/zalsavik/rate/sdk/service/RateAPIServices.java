// Stand-in for the maker's analytics ("rate") SDK, which no registry serves. It is a plain
// analytics service: it sends nothing anywhere and answers each callback at once.
package com.zalsavik.rate.sdk.service;

import android.content.Context;

import com.zalsavik.rate.common.dto.ResponseDto;
import com.zalsavik.rate.sdk.callback.AddUserTagCallback;
import com.zalsavik.rate.sdk.callback.VisitCallback;

public class RateAPIServices {

    public static void initialize(Context context, String appVersionCode, String event) {
    }

    public static void visitAsync(Context context, String action, String payload, VisitCallback callback) {
        callback.onResponse(new ResponseDto<Boolean>());
    }

    public static void addUserTagAsync(Context context, String tag, String value, AddUserTagCallback callback) {
        callback.onResponse(new ResponseDto<Boolean>());
    }
}
