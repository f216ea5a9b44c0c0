// Stand-in for the maker's rate analytics SDK (not served): called back after a visit is logged.
package com.zalsavik.rate.sdk.callback;

import com.zalsavik.rate.common.dto.ResponseDto;

public interface VisitCallback {
    void onResponse(ResponseDto<Boolean> response);
}
