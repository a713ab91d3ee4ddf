// Stand-in for SendBird's Chat SDK (com.sendbird.android): the error every handler receives.
package com.sendbird.android;

public class SendBirdException extends Exception {

    public SendBirdException(String message) {
        super(message);
    }
}
