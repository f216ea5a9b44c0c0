/*
 * Reports an invite check, passing the CheckInvite reply on success and on error.
 */
package com.zalsavik.vas3gapi.callback;

import com.zalsavik.vas3gapi.entity.CheckInvite;

public interface CheckInviteCallback {
    void success(CheckInvite checkInvite);

    void error(CheckInvite checkInvite);
}
