/*
 * Extends the UIKit ChannelFragment so that every send, file send, edit, delete and resend also
 * tells an optional listener that the channel changed. The listener is called right after the
 * operation is handed to the UIKit, without waiting for its result.
 */
package com.pridalor.nm.view;

import android.net.Uri;

import com.sendbird.android.BaseMessage;
import com.sendbird.android.UserMessageParams;
import com.sendbird.uikit.fragments.ChannelFragment;

public class ChatSendBirdFragment extends ChannelFragment {

    /**
     * Optional; each override checks it for null before calling it.
     */
    private ChatFragmentListener listener;

    public void setListener(ChatFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    protected void sendUserMessage(UserMessageParams params) {
        super.sendUserMessage(params);
        if (listener != null){
            listener.onGroupChannelUpdated();
        }
    }

    @Override
    protected void sendFileMessage(Uri uri) {
        super.sendFileMessage(uri);
        if (listener != null){
            listener.onGroupChannelUpdated();
        }
    }

    @Override
    protected void updateUserMessage(long messageId, UserMessageParams params) {
        super.updateUserMessage(messageId, params);
        if (listener != null){
            listener.onGroupChannelUpdated();
        }
    }

    @Override
    protected void deleteMessage(BaseMessage message) {
        super.deleteMessage(message);
        if (listener != null){
            listener.onGroupChannelUpdated();
        }
    }

    @Override
    protected void resendMessage(BaseMessage message) {
        super.resendMessage(message);
        if (listener != null){
            listener.onGroupChannelUpdated();
        }
    }

    @Override
    public void onDestroy() {
        // Drops the listener when the fragment is destroyed, so no callback reaches it afterwards.
        listener = null;
        super.onDestroy();
    }

    /**
     * Single callback used by all five overrides.
     */
    public interface ChatFragmentListener{
        void onGroupChannelUpdated();
    }
}
