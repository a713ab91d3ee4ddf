// Stand-in for SendBird's Chat SDK (com.sendbird.android): a channel member. The stand-in keeps one
// Member per user, shared by all channels.
package com.sendbird.android;

public class Member extends User {

    private final long lastSeenAt;

    Member(String userId, String nickname, String profileUrl, long lastSeenAt) {
        super(userId, nickname, profileUrl);
        this.lastSeenAt = lastSeenAt;
    }

    public String getPlainProfileImageUrl() {
        return profileUrl;
    }

    /** Epoch ms of the user's last visit; 0 when unknown. */
    public long getLastSeenAt() {
        return lastSeenAt;
    }
}
