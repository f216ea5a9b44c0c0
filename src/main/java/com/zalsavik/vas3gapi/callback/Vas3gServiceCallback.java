/*
 * Reports a service call; success adds a boolean flag next to the Vas3gService reply.
 */
package com.zalsavik.vas3gapi.callback;

import com.zalsavik.vas3gapi.entity.Vas3gService;

public interface Vas3gServiceCallback {
    void success(boolean flag, Vas3gService vas3gService);

    void error(Vas3gService vas3gService);
}
