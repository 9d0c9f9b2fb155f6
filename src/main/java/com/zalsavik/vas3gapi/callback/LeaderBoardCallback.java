/*
 * Callback interface for a LeaderBoard reply with success, invalidPhoneIdentifier and
 * noLeaderBoard handlers on top of BaseCallBack.
 */
package com.zalsavik.vas3gapi.callback;

import com.zalsavik.vas3gapi.entity.LeaderBoard;

@SuppressWarnings({"NullableProblems", "unused"})
public interface LeaderBoardCallback extends BaseCallBack<LeaderBoard> {
    void success(LeaderBoard result);

    void invalidPhoneIdentifier(LeaderBoard result);

    void noLeaderBoard(LeaderBoard result);
}
