/*
 * Reports the confirm-charging call, passing its Result whether it succeeded or failed.
 */
package com.zalsavik.vas3gapi.callback;

import com.zalsavik.vas3gapi.entity.Result;

public interface ConfirmOdChargingCallback {
    void success(Result result);

    void error(Result result);
}
