// Stand-in for SendBird UIKit (com.sendbird.uikit.fragments.ChannelFragment): a plain channel screen
// built in code on the in-memory SendBird stand-in. A list of the channel's messages (oldest at the
// top; ids android.R.id.list, android.R.id.edit, android.R.id.button1), an input and a send button
// that goes through the overridable sendUserMessage. There is no header.
package com.sendbird.uikit.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.SendBird;
import com.sendbird.android.UserMessage;
import com.sendbird.android.UserMessageParams;

public class ChannelFragment extends Fragment {

    private static final String KEY_CHANNEL_URL = "KEY_CHANNEL_URL";
    private static final String KEY_INPUT_HINT = "KEY_INPUT_HINT";

    private final String channelHandlerId = "CHANNEL_FRAGMENT_" + System.identityHashCode(this);
    private GroupChannel channel;
    private ArrayAdapter<String> messageAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        messageAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        ListView messageList = new ListView(context);
        messageList.setId(android.R.id.list);
        messageList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        messageList.setAdapter(messageAdapter);
        root.addView(messageList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout inputRow = new LinearLayout(context);
        EditText input = new EditText(context);
        input.setId(android.R.id.edit);
        input.setHint(requireArguments().getString(KEY_INPUT_HINT));
        inputRow.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button sendButton = new Button(context);
        sendButton.setId(android.R.id.button1);
        sendButton.setText("Send");
        sendButton.setOnClickListener(v -> {
            String text = input.getText().toString().trim();
            if (!text.isEmpty()) {
                sendUserMessage(new UserMessageParams(text));
                input.setText("");
            }
        });
        inputRow.addView(sendButton);
        root.addView(inputRow, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        GroupChannel.getChannel(requireArguments().getString(KEY_CHANNEL_URL), (groupChannel, e) -> {
            if (e != null) {
                e.printStackTrace();
                return;
            }
            channel = groupChannel;
            channel.getPreviousMessagesByTimestamp(Long.MAX_VALUE, true, 30, true, BaseChannel.MessageTypeFilter.USER, null, (messages, loadError) -> {
                if (loadError != null) {
                    loadError.printStackTrace();
                    return;
                }
                // The page comes newest first; the list shows the oldest at the top.
                for (int i = messages.size() - 1; i >= 0; i--) {
                    showMessage(messages.get(i));
                }
            });
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        SendBird.addChannelHandler(channelHandlerId, new SendBird.ChannelHandler() {
            @Override
            public void onMessageReceived(BaseChannel baseChannel, BaseMessage message) {
                if (baseChannel.getUrl().equals(requireArguments().getString(KEY_CHANNEL_URL))) {
                    showMessage(message);
                }
            }
        });
    }

    @Override
    public void onPause() {
        SendBird.removeChannelHandler(channelHandlerId);
        super.onPause();
    }

    protected void sendUserMessage(UserMessageParams params) {
        // Before the channel has loaded there is nothing to send to.
        if (channel == null) {
            return;
        }
        channel.sendUserMessage(params.getMessage(), (message, e) -> {
            if (e != null) {
                e.printStackTrace();
                return;
            }
            showMessage(message);
        });
    }

    // No control of this stand-in sends files, edits, deletes or resends, so these hooks do nothing.
    protected void sendFileMessage(Uri uri) {
    }

    protected void updateUserMessage(long messageId, UserMessageParams params) {
    }

    protected void deleteMessage(BaseMessage message) {
    }

    protected void resendMessage(BaseMessage message) {
    }

    private void showMessage(BaseMessage message) {
        messageAdapter.add(((UserMessage) message).getSender().getNickname() + ": " + message.getMessage());
    }

    public static class Builder {

        private final String channelUrl;
        private ChannelFragment customChannelFragment;
        private String inputHint;

        public Builder(String channelUrl) {
            this.channelUrl = channelUrl;
        }

        public Builder setCustomChannelFragment(ChannelFragment fragment) {
            customChannelFragment = fragment;
            return this;
        }

        public Builder setInputHint(String hint) {
            inputHint = hint;
            return this;
        }

        // The stand-in has no header, typing indicator, last-seen line or message grouping, so
        // these settings are accepted and ignored.
        public Builder setUseHeader(boolean useHeader) {
            return this;
        }

        public Builder setUseLastSeenAt(boolean useLastSeenAt) {
            return this;
        }

        public Builder setUseTypingIndicator(boolean useTypingIndicator) {
            return this;
        }

        public Builder setHeaderLeftButtonIconResId(int resId) {
            return this;
        }

        public Builder setHeaderRightButtonIconResId(int resId) {
            return this;
        }

        public Builder setUseMessageGroupUI(boolean useMessageGroupUI) {
            return this;
        }

        /** Returns the custom fragment if one was set, so its overrides and listener stay live. */
        public ChannelFragment build() {
            ChannelFragment fragment = customChannelFragment != null ? customChannelFragment : new ChannelFragment();
            Bundle args = new Bundle();
            args.putString(KEY_CHANNEL_URL, channelUrl);
            args.putString(KEY_INPUT_HINT, inputHint);
            fragment.setArguments(args);
            return fragment;
        }
    }
}
