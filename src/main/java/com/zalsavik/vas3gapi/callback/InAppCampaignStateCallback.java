/*
 * Has one method for each campaign state the reply can report, plus error, and each of them
 * receives the Result.
 */
package com.zalsavik.vas3gapi.callback;

import com.zalsavik.vas3gapi.entity.Result;

public interface InAppCampaignStateCallback {
    void campaignOpen(Result result);

    void invitationFinished(Result result);

    void campaignFinished(Result result);

    void error(Result result);
}
