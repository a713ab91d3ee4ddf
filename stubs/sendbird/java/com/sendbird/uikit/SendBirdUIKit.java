// Stand-in for SendBird UIKit (com.sendbird.uikit.SendBirdUIKit): connects the adapter's user to the
// in-memory SendBird stand-in. No server is reached.
package com.sendbird.uikit;

import android.content.Context;

import com.sendbird.android.SendBird;
import com.sendbird.uikit.adapter.SendBirdUIKitAdapter;
import com.sendbird.uikit.interfaces.UserInfo;

public class SendBirdUIKit {

    private static SendBirdUIKitAdapter adapter;

    public static void init(SendBirdUIKitAdapter uikitAdapter, Context context) {
        adapter = uikitAdapter;
    }

    /** Reads the adapter's user info now, so the app's current login is used. */
    public static void connect(SendBird.ConnectHandler handler) {
        UserInfo userInfo = adapter.getUserInfo();
        SendBird.connect(userInfo.getUserId(), userInfo.getNickname(), handler);
    }

    public static void updateUserInfo(String nickname, String profileUrl, SendBird.CompletionHandler handler) {
        SendBird.updateCurrentUserInfo(nickname, profileUrl, handler);
    }
}
