// Stand-in for SendBird's Chat SDK (com.sendbird.android): what every channel has.
package com.sendbird.android;

public class BaseChannel {

    /** The stand-in stores only user messages, so USER lets every stored message through. */
    public enum MessageTypeFilter {
        USER
    }

    private final String url;

    BaseChannel(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
