// Stand-in for the maker's analytics ("rate") SDK, which no registry serves.
package com.zalsavik.rate.sdk.callback;

import com.zalsavik.rate.common.dto.ResponseDto;

public interface AddUserTagCallback {
    void onResponse(ResponseDto<Boolean> responseDto);
}
