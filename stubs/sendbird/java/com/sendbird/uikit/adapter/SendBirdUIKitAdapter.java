// Stand-in for SendBird UIKit (com.sendbird.uikit.adapter.SendBirdUIKitAdapter): what the app hands
// to SendBirdUIKit.init.
package com.sendbird.uikit.adapter;

import com.sendbird.uikit.interfaces.UserInfo;

public interface SendBirdUIKitAdapter {

    String getAppId();

    String getAccessToken();

    UserInfo getUserInfo();
}
