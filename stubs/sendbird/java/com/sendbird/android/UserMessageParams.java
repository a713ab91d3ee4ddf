// Stand-in for SendBird's Chat SDK (com.sendbird.android): the text of a message about to be sent.
package com.sendbird.android;

public class UserMessageParams {

    private final String message;

    public UserMessageParams(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
