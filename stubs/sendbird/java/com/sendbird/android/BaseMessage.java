// Stand-in for SendBird's Chat SDK (com.sendbird.android): a stored message.
package com.sendbird.android;

public class BaseMessage {

    private final String message;
    private final long createdAt;

    BaseMessage(String message, long createdAt) {
        this.message = message;
        this.createdAt = createdAt;
    }

    public String getMessage() {
        return message;
    }

    public long getCreatedAt() {
        return createdAt;
    }
}
