/*
 * Shows one chat channel, identified by a URL passed in the arguments. onCreate reads the URL and
 * onCreateView builds the views and fetches the GroupChannel. Once the channel arrives,
 * setChatData fills in the title, the icon and a first page of up to 30 user messages in a
 * reversed RecyclerView. Scrolling to the oldest row pages further back by timestamp, the send
 * button posts the trimmed text, and a channel handler that lives from onResume to onPause appends
 * live messages. A layout listener hides the bottom toolbar while the keyboard is open, and sends,
 * deletes and renames are reported to an OnChatListener.
 */
package com.pridalor.nm.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnChatListener;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.adapter.ChatAdapter;
import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.SendBird;
import com.sendbird.android.UserMessage;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ChatCustomFragment extends ExtFragment implements ChatSettingsFragment.ChatSettingsFragmentListener {

    /**
     * Key under which the live-message handler is registered in onResume; onPause removes the
     * handler by the same key.
     */
    private static final String CHANNEL_HANDLER_ID = "CHANNEL_HANDLER_CHAT";

    /**
     * Set in onAttach and cleared in onDestroyView; used as the context for the spinner, dialogs
     * and fragment transactions.
     */
    private FragmentActivity activity;
    /**
     * Kept in a field so onDestroyView can unregister the same listener instance that onCreateView
     * added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener treeObserver;

    /**
     * Stays null when there are no arguments and is empty when the key is missing; in both cases
     * getGroupChannel goes to onError.
     */
    private String mChannelUrl;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    /**
     * Null until the first page of messages arrives, which is why the scroll listener and the live
     * handler test it.
     */
    private ChatAdapter mChatAdapter;
    private EditText mMessageEditText;

    /**
     * Last keyboard state seen by the layout listener, so the toolbar is toggled only when the
     * state changes and not on every layout pass.
     */
    private boolean keyboardIsOpen = false;

    private OnChatListener listener;
    /**
     * Null until GroupChannel.getChannel answers; the send button ignores taps until then.
     */
    private GroupChannel groupChannel;
    private TextView tvChatTitle;
    private ImageView ivChatIcon;
    /**
     * Oldest-message timestamp of the last page requested; 0 means no page has been requested yet
     * or the last request failed.
     */
    private long lastMessageTimeStamp = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments come from newInstance; without them mChannelUrl stays null.
        Bundle bundle = getArguments();
        if (bundle != null){
            mChannelUrl = bundle.getString("channelUrl", "");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        parentView = inflater.inflate(R.layout.fragment_chat_custom, container, false);
        // The progress state and spinner stay until setChatData finishes the first page or onError
        // clears them.
        onProgress();
        Lib.ShowProgress(activity);

        StartupActivity.setFontForContainer((ViewGroup) parentView);

        StartupActivity.setAlphaToImages((ViewGroup) parentView);

        // Initialize view objects from your layout
        ImageButton sendButton = parentView.findViewById(R.id.button_chat_send);
        mMessageEditText = parentView.findViewById(R.id.edittext_chat);
        tvChatTitle = parentView.findViewById(R.id.tv_chat_title);
        ivChatIcon = parentView.findViewById(R.id.iv_chat_icon);
        ImageView ivSettingsIcon = parentView.findViewById(R.id.iv_settings_icon);

        // Set up RecyclerView with its LayoutManager
        mRecyclerView = parentView.findViewById(R.id.reycler_chat);
        // A reversed layout draws position 0 at the bottom, and messages are fetched newest first,
        // so the highest position is the oldest loaded message, which is what the scroll listener
        // checks for.
        mLayoutManager = new LinearLayoutManager(activity);
        mLayoutManager.setReverseLayout(true);
        mRecyclerView.setLayoutManager(mLayoutManager);

        ImageView ivHamburger = parentView.findViewById(R.id.hamburgerImageId);
        ImageView ivBack = parentView.findViewById(R.id.iv_back_icon);
        View rlBack = parentView.findViewById(R.id.rl_back);

        ImageViewCompat.setImageTintList(ivHamburger, ColorStateList.valueOf(Branding.appAccentColor));
        ImageViewCompat.setImageTintList(ivBack, ColorStateList.valueOf(Branding.appNavigationFontColor));

        // Starts the asynchronous chain getChannel, setChatData, first page; the views above must
        // already be found because the callbacks write into them.
        getGroupChannel();

        sendButton.setOnClickListener(v -> {
            String userInput = mMessageEditText.getText().toString().trim();
            // Blank or whitespace-only input is ignored, and so is any input until the channel has
            // arrived; the text is trimmed before sending.
            if (userInput == null || userInput.isEmpty() || groupChannel == null) return;
            onSendMessage(userInput);
            mMessageEditText.setText("");
        });

        // The settings fragment reports back through onGroupChannelDelete and onUpdateNameGroup on
        // this fragment.
        ivSettingsIcon.setOnClickListener(v -> {
            ChatSettingsFragment settingsFragment = ChatSettingsFragment.newInstance(mChannelUrl);
            settingsFragment.setListener(this);
            FragmentUtil.add(activity, settingsFragment, true);
        });

        // Load older messages once the end of the reversed list is reached
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Runs on every scroll state change while the oldest loaded row is visible;
                // loadPreviousMessages filters out repeats. mChatAdapter is only assigned once the
                // first page arrives, so nothing is loaded before that.
                if (mChatAdapter != null && mLayoutManager.findLastVisibleItemPosition() == mChatAdapter.getItemCount() -1){
                   loadPreviousMessages();
                }
            }
        });

        rlBack.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                onBackPressed();
            }
        });

        // Infers the keyboard from the part of the root view hidden below the visible frame. For
        // example, a root height of 2000 with a frame from 0 to 1200 gives 800, which is above
        // 500, so the keyboard counts as open. A frame from 0 to 1900 gives 100 and counts as
        // closed.
        treeObserver = () -> {
            // Layout passes that arrive after onDestroyView has cleared parentView do nothing.
            if(parentView != null){
                Rect r = new Rect();
                parentView.getWindowVisibleDisplayFrame(r);
                int screenHeight = parentView.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - (r.bottom - r.top);
                if (keypadHeight > 500) {
                    // keyboard is opened
                    if (!keyboardIsOpen) {
                        shouldHideBottomToolbar(true, this);

                        keyboardIsOpen = true;
                    }
                } else {
                    // keyboard is closed
                    if (keyboardIsOpen) {
                        shouldHideBottomToolbar(false, this);

                        keyboardIsOpen = false;
                    }
                }
            }

        };
        // This listener must be removed in onDestroyView, so the instance is kept in treeObserver.
        parentView.getViewTreeObserver().addOnGlobalLayoutListener(treeObserver);

        return parentView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Only a FragmentActivity host is stored; any other context leaves activity null.
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Live messages arrive only between onResume and onPause. Other channels and non-user
        // messages are dropped, matching the USER filter used for paging, and so are messages
        // before the first page has arrived (that page brings them).
        SendBird.addChannelHandler(CHANNEL_HANDLER_ID, new SendBird.ChannelHandler() {
            @Override
            public void onMessageReceived(BaseChannel baseChannel, BaseMessage baseMessage) {
                if (baseChannel.getUrl().equals(mChannelUrl)) {
                    if (baseMessage instanceof UserMessage && mChatAdapter != null){
                        mChatAdapter.appendMessage((UserMessage) baseMessage);
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        // Removed before super.onPause, so no live message is appended while the fragment is
        // paused.
        SendBird.removeChannelHandler(CHANNEL_HANDLER_ID);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Unregisters the keyboard listener while parentView still exists; callbacks that arrive
        // later see null activity and parentView.
        parentView.getViewTreeObserver().removeOnGlobalLayoutListener(treeObserver);
        activity = null;
        treeObserver = null;
        parentView = null;

        super.onDestroyView();
    }

    @Override
    public void onBackPressed(){
        // Hides the keyboard first so it does not stay open over the screen shown next.
        Lib.hideSoftKeyboard(activity, parentView);
        FragmentUtil.remove(activity);
    }

    /**
     * Stores the URL under the key that onCreate reads; a fragment created any other way has no
     * URL and shows the error dialog.
     */
    public static ChatCustomFragment newInstance(String channelUrl){
        ChatCustomFragment fragment = new ChatCustomFragment();
        Bundle bundle = new Bundle();
        bundle.putString("channelUrl", channelUrl);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Sends check for null, but onGroupChannelDelete and onUpdateNameGroup call the listener
     * directly, so it must be set before settings can be opened.
     */
    public void setListener(OnChatListener listener) {
        this.listener = listener;
    }

    //Get a GroupChannel instance from the given URL
    private void getGroupChannel() {
        // A lookup that succeeds always replaces groupChannel and reloads the screen, which is how
        // a rename refreshes the title, the icon and the first page.
        if (mChannelUrl != null && !mChannelUrl.isEmpty()){
            GroupChannel.getChannel(mChannelUrl, (groupChannel, e) -> {
                if (e != null) {
                    // Error!
                    e.printStackTrace();
                    onError();
                    return;
                }

                this.groupChannel = groupChannel;
                setChatData();
            });
        } else {
            onError();
        }

    }

    /**
     * Requires groupChannel. Starts from Long.MAX_VALUE so the newest messages come first,
     * inclusive, up to 30, user messages only.
     */
    private void setChatData(){
        tvChatTitle.setText(groupChannel.getName());

        String coverImgUrl = groupChannel.getCoverUrl();
        if (coverImgUrl != null && !coverImgUrl.isEmpty()){
            Picasso.get().load(coverImgUrl).into(ivChatIcon);
        }

        groupChannel.getPreviousMessagesByTimestamp(Long.MAX_VALUE,
                true,
                30,
                true,
                BaseChannel.MessageTypeFilter.USER,
                null,
                (previousMessages, e) -> {
                    if (e != null) {
                        e.printStackTrace();
                        onError();
                        return;
                    }

                    if (previousMessages != null){
                        // A fresh adapter replaces any earlier one, so after a rename the list
                        // restarts from the newest page.
                        mChatAdapter = new ChatAdapter((ArrayList<BaseMessage>) previousMessages);
                        mRecyclerView.setAdapter(mChatAdapter);
                        //Mark all messages in the channel as read
                        groupChannel.markAsRead();
                        Lib.RemoveProgress();
                        onReady();
                    }
        });
    }

    /**
     * Uses the adapter's oldest timestamp as the anchor and skips a repeat of the same anchor. For
     * example, with the oldest message at 1000, the first call stores 1000 and asks for 30
     * messages before it (exclusive, so the shown one is not fetched again); further scroll events
     * before the page arrives see 1000 again and do nothing.
     */
    private void loadPreviousMessages(){
        long newTimeStamp = mChatAdapter.getLastMessageTimeStamp();
        if (lastMessageTimeStamp != newTimeStamp){
            lastMessageTimeStamp = newTimeStamp;

            groupChannel.getPreviousMessagesByTimestamp(newTimeStamp,
                    false,
                    30,
                    true,
                    BaseChannel.MessageTypeFilter.USER,
                    null,
                    (previousMessages, e) -> {
                if (e != null) {
                    e.printStackTrace();
                    // Paging errors are only logged. The timestamp is forgotten, so the next
                    // scroll requests this page again.
                    lastMessageTimeStamp = 0;
                    return;
                }

                if (previousMessages != null){
                    mChatAdapter.loadPreviousMessages((ArrayList<BaseMessage>) previousMessages);
                    Lib.RemoveProgress();
                }
            });
        }
    }

    //Send message to the group channel
    private void onSendMessage(String message) {
        // The adapter shows the message only after the server confirms it; the input box was
        // already cleared by the click handler, and a failure is only logged.
        groupChannel.sendUserMessage(message, (userMessage, e) -> {
            if (e != null) {
                // Error!
                e.printStackTrace();
                return;
            }

            mChatAdapter.appendMessage(userMessage);

            // Lets the chat list reload after a successful send.
            if (listener != null){
                listener.onGroupChannelUpdated();
            }
        });
    }

    /**
     * Shared failure path: ends the progress state, removes the spinner and shows a generic error
     * alert, while the screen stays open.
     */
    private void onError(){
        onReady();
        Lib.RemoveProgress();
        Lib.ShowSimpleAlertDialog(activity, null, LocStringUtil.getString(activity, R.string.ERROR_MSG));
    }

    /**
     * Called by ChatSettingsFragment after the channel is deleted: it reloads the caller's list
     * and closes this chat.
     */
    @Override
    public void onGroupChannelDelete() {
        listener.onGroupChannelUpdated();
        onBackPressed();
    }

    /**
     * After a rename, it reloads the caller's list and fetches the channel again so the title,
     * icon and messages reload.
     */
    @Override
    public void onUpdateNameGroup() {
        listener.onGroupChannelUpdated();
        getGroupChannel();
    }
}
