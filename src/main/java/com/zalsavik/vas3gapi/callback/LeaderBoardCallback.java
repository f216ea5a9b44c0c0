/*
 * Reports a leaderboard request by handing the LeaderBoard reply to success or error.
 */
package com.zalsavik.vas3gapi.callback;

import com.zalsavik.vas3gapi.entity.LeaderBoard;

public interface LeaderBoardCallback {
    void success(LeaderBoard leaderBoard);

    void error(LeaderBoard leaderBoard);
}
