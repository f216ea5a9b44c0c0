/*
 * Reports a force-update check: success adds a needsUpdate flag to the reply, and error passes the
 * reply alone.
 */
package com.zalsavik.vas3gapi.callback;

import com.zalsavik.vas3gapi.entity.ApplicationForceUpdate;

public interface ApplicationForceUpdateCallback {
    void success(boolean needsUpdate, ApplicationForceUpdate applicationForceUpdate);

    void error(ApplicationForceUpdate applicationForceUpdate);
}
