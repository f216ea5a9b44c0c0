/*
 * Reports an activation with the parsed ParticipantActivation, on success and on error alike.
 */
package com.zalsavik.vas3gapi.callback;

import com.zalsavik.vas3gapi.entity.ParticipantActivation;

public interface ParticipantActivationCallback {
    void success(ParticipantActivation participantActivation);

    void error(ParticipantActivation participantActivation);
}
