// Stand-in for SendBird's Chat SDK (com.sendbird.android): a text message sent by a user.
package com.sendbird.android;

public class UserMessage extends BaseMessage {

    private final User sender;

    UserMessage(User sender, String message, long createdAt) {
        super(message, createdAt);
        this.sender = sender;
    }

    public User getSender() {
        return sender;
    }
}
