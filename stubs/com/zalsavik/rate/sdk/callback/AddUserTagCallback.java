// Stand-in for the maker's rate analytics SDK (not served): called back after a tag is logged.
package com.zalsavik.rate.sdk.callback;

import com.zalsavik.rate.common.dto.ResponseDto;

public interface AddUserTagCallback {
    void onResponse(ResponseDto<Boolean> response);
}
