/*
 * Reports a reward-list request; campaignFinished is a third outcome next to success and error.
 */
package com.zalsavik.vas3gapi.callback;

import com.zalsavik.vas3gapi.entity.RewardList;

public interface RewardListCallback {
    void success(RewardList rewardList);

    void campaignFinished(RewardList rewardList);

    void error(RewardList rewardList);
}
