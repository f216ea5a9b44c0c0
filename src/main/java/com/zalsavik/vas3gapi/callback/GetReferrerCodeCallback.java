/*
 * Reports a referrer-code request: success passes the code itself as well as the whole reply.
 */
package com.zalsavik.vas3gapi.callback;

import com.zalsavik.vas3gapi.entity.ReferrerCodeResponse;

public interface GetReferrerCodeCallback {
    void success(String referrerCode, ReferrerCodeResponse referrerCodeResponse);

    void error(ReferrerCodeResponse referrerCodeResponse);
}
