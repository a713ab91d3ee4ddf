// Stand-in for SendBird UIKit (com.sendbird.uikit.interfaces.UserInfo): who the app connects as.
package com.sendbird.uikit.interfaces;

public interface UserInfo {

    String getUserId();

    String getNickname();

    String getProfileUrl();
}
