/*
 * Callback for code that needs to hear that a group channel was updated.
 */
package com.pridalor.nm.listeners;

public interface OnChatListener {
    void onGroupChannelUpdated();
}
