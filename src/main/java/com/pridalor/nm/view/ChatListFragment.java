/*
 * Lists the user's group channels and opens a picked one in ChatCustomFragment. The first onResume
 * connects through SendBirdUIKit, sets the nickname from Globals.userName and then runs a channel
 * query that includes empty channels. Later reloads come from onGroupChannelUpdated, from
 * cancelling a search and from creating a chat. A search bar filters channels by name, and a
 * layout listener shows a search toolbar and hides the bottom toolbar while the keyboard is open.
 * New chats go through NewChatFlowHelper, which returns the invited user ids and a title through
 * onSelectedReps.
 */
package com.pridalor.nm.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.helper.NewChatFlowHelper;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnChatListener;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.adapter.ChatListAdapter;
import com.pridalor.nm.view.custom.CustomEditText;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.GroupChannelListQuery;
import com.sendbird.android.SendBird;
import com.sendbird.uikit.SendBirdUIKit;

import java.util.List;

public class ChatListFragment extends ExtFragment implements ChatListAdapter.ChatListAdapterListener, OnChatListener, NewChatFlowHelper.NewChatFlowHelperListener {

    /**
     * Set in onAttach and cleared in onDestroyView; used for colors, the spinner, dialogs, the
     * keyboard and fragment transactions.
     */
    private FragmentActivity activity;
    private ViewTreeObserver.OnGlobalLayoutListener treeObserver;
    /**
     * True from onCreateView until the first onResume, so the connect and load chain runs once per
     * view and not on every return to this screen.
     */
    private boolean firstOnResume;

    private RecyclerView rvChats;
    /**
     * Takes this fragment as its listener; a tapped row arrives in onChatSelected.
     */
    private ChatListAdapter chatListAdapter;
    /**
     * Shown instead of the list when a query returns no channels.
     */
    private View emptyChats;

    /**
     * Last keyboard state seen by the layout listener, so the toolbars change only when the state
     * changes.
     */
    private boolean keyboardIsOpen = false;
    /**
     * At most one flow is kept: starting a new chat stops the previous helper, and onDestroyView
     * stops the current one.
     */
    private NewChatFlowHelper newChatFlowHelper;

    public static ChatListFragment newInstance(){
        return new ChatListFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        parentView = inflater.inflate(R.layout.fragment_list_chat, container, false);
        // The progress state and spinner stay until a query result or onErrorResponse clears them.
        onProgress();
        Lib.ShowProgress(activity);

        StartupActivity.setFontForContainer((ViewGroup) parentView);

        StartupActivity.setAlphaToImages((ViewGroup) parentView);
        //set flag to check if its the first on resume, so the api will not be called additonally
        firstOnResume = true;

        TextView tvTitle = parentView.findViewById(R.id.tv_title);
        emptyChats = parentView.findViewById(R.id.empty_view);
        rvChats = parentView.findViewById(R.id.rv_chats);
        View addChatView = parentView.findViewById(R.id.add_chat);
        ImageView hamburgerImageView = parentView.findViewById(R.id.hamburgerImageId);

        //EDITTEXT SEARCH
        View searchView = parentView.findViewById(R.id.view_search);
        View nonSearchView = parentView.findViewById(R.id.view_non_search);
        View rlSearchView = parentView.findViewById(R.id.rl_search_view);
        ImageView imgIconSearch = parentView.findViewById(R.id.img_icon_search);
        ImageView imgSearchCheck = parentView.findViewById(R.id.img_icon_search_check);
        com.pridalor.nm.view.custom.CustomEditText etSearch = parentView.findViewById(R.id.et_search_list);

        ImageViewCompat.setImageTintList(hamburgerImageView, ColorStateList.valueOf(Branding.appAccentColor));

        // Needs activity from onAttach, because the colors are resolved through it.
        ImageViewCompat.setImageTintList(imgIconSearch, ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.ltGray6)));
        ImageViewCompat.setImageTintList(imgSearchCheck, ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.ltGray6)));

        tvTitle.setTextColor(Branding.appAccentColor);

        tvTitle.setText(LocStringUtil.getString(activity, R.string.CHATS_TAG));

        etSearch.setHint(LocStringUtil.getString(activity, R.string.LBL_SEARCH));

        etSearch.setTextColor(Color.BLACK);

        rvChats.setHasFixedSize(true);
        rvChats.setLayoutManager(new LinearLayoutManager(activity));
        chatListAdapter = new ChatListAdapter(this);
        rvChats.setAdapter(chatListAdapter);

        // Starts a NewChatFlowHelper; its result comes back in onSelectedReps.
        addChatView.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                startNewChatProcess();
            }
        });

        // The keyboard's search action runs the same search as the right toolbar button; other
        // editor actions are left to the default handling.
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch(etSearch.getText().toString().trim());
                return true;
            }
            return false;
        });

        // Shows the clear icon only while the field has text; clearing the field hides it again
        // through this same watcher.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (etSearch.length() > 0)
                    imgSearchCheck.setVisibility(View.VISIBLE);
                else
                    imgSearchCheck.setVisibility(View.GONE);
            }
        });

        // Only clears the text; the list keeps the last search result until a new search or a
        // cancel.
        imgSearchCheck.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                etSearch.setText("");
            }
        });

        // Swaps in the search field, focuses it and forces the keyboard up; the layout listener
        // then shows the search toolbar.
        rlSearchView.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                searchView.setVisibility(View.VISIBLE);
                nonSearchView.setVisibility(View.GONE);
                etSearch.requestFocus();
                etSearch.setFocusableInTouchMode(true);
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(etSearch, InputMethodManager.SHOW_FORCED);
                }
            }
        });

        Button btnCancelSearch = parentView.findViewById(R.id.btn_left);
        // Cancel hides the keyboard, clears the text, reloads the unfiltered list and brings back
        // the title bar.
        btnCancelSearch.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                cancelSearch(etSearch);
                searchView.setVisibility(View.INVISIBLE);
                nonSearchView.setVisibility(View.VISIBLE);
            }
        });

        Button btnPerformSearch = parentView.findViewById(R.id.btn_right);
        btnPerformSearch.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                performSearch(etSearch.getText().toString().trim());
            }
        });

        // Uses the same keyboard check as ChatCustomFragment (more than 500 hidden pixels means
        // open), but also shows rl_search_toolbar while the keyboard is open and hides it again
        // when it closes.
        treeObserver = () -> {
            // Layout passes after onDestroyView has cleared parentView are ignored.
            if(parentView != null) {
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

                        LinearLayout searchToolbar = parentView.findViewById(R.id.rl_search_toolbar);
                        searchToolbar.setVisibility(View.VISIBLE);

                        keyboardIsOpen = true;
                    }
                } else {
                    // keyboard is closed
                    if (keyboardIsOpen) {
                        LinearLayout searchToolbar = parentView.findViewById(R.id.rl_search_toolbar);
                        searchToolbar.setVisibility(View.GONE);

                        shouldHideBottomToolbar(false, this);

                        keyboardIsOpen = false;
                    }
                }
            }

        };
        parentView.getViewTreeObserver().addOnGlobalLayoutListener(treeObserver);

        return parentView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Toolbar images are tinted again on every resume, not only the first.
        StartupActivity.setColorToImages(parentView.findViewById(R.id.toolbar));

        // Only the first resume after onCreateView connects and loads; later resumes depend on
        // onGroupChannelUpdated for fresh data.
        if (firstOnResume){
            firstOnResume = false;
            Lib.ShowProgress(activity);
            setUpChat();
        }
    }

    @Override
    public void onDestroyView() {
        // Stops any running new-chat flow before the activity it was built with is cleared.
        if (newChatFlowHelper != null){
            newChatFlowHelper.onStop();
        }
        // Unregisters the keyboard listener while parentView still exists.
        parentView.getViewTreeObserver().removeOnGlobalLayoutListener(treeObserver);
        activity = null;
        parentView = null;
        treeObserver = null;
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Reads the fragment's current resources rather than newConfig; a definite day or night
        // value reapplies tint and alpha, while an undefined night mode does nothing.
        int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        if (nightMode == Configuration.UI_MODE_NIGHT_YES || nightMode == Configuration.UI_MODE_NIGHT_NO){
            handleDarkMode();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        FragmentUtil.remove(activity);
    }

    @Override
    public void onChatSelected(String channelUrl) {
        // Opens the chat on top of the list and registers this fragment, so sends, deletes and
        // renames there reload this list.
        ChatCustomFragment chatFragment = ChatCustomFragment.newInstance(channelUrl);
        chatFragment.setListener(this);
        FragmentUtil.add(activity, chatFragment, true);
    }

    /**
     * Reloads the whole unfiltered list, so any active search filter is dropped.
     */
    @Override
    public void onGroupChannelUpdated() {
        getChatsList();
    }

    /**
     * One invitee creates a distinct channel, so the server returns the existing one-to-one
     * channel with that user if there is one; two or more invitees create a new channel each time.
     */
    @Override
    public void onSelectedReps(List<String> invitedUserIds, String title) {
        //create a new group channel and invite the provided user ids
        addChat(invitedUserIds, title, invitedUserIds.size() == 1);
    }

    /**
     * Connect, then set the nickname, then load: each step starts only in the success callback of
     * the step before, and any failure ends in onErrorResponse without loading the list.
     */
    private void setUpChat(){
        SendBirdUIKit.connect((user, e) -> {
            if (e != null) {
                onErrorResponse();
            } else {
                SendBirdUIKit.updateUserInfo(Globals.userName, null, e1 -> {
                    if (e1 != null){
                        onErrorResponse();
                    } else {
                        getChatsList();
                    }
                });
            }
        });
    }

    private void getChatsList(){
        // Turns on auto-accept of channel invitations; this call and the query below both start
        // without waiting, and an error here is only logged.
        SendBird.setChannelInvitationPreference(true, (e) -> {
            if (e != null){
                e.printStackTrace();
            }
        });

        // Only the first page returned by next() is shown; no further pages are requested.
        GroupChannelListQuery groupChannelListQuery = GroupChannel.createMyGroupChannelListQuery();

        // Includes channels with no messages, so a newly created chat is listed before anything is
        // sent in it.
        groupChannelListQuery.setIncludeEmpty(true);

        groupChannelListQuery.next((groupChannels, e) -> {
            if (e == null) {
                // An empty result shows the empty view and hides the list, leaving the adapter's
                // old contents in place.
                if (groupChannels.isEmpty()){
                    emptyChats.setVisibility(View.VISIBLE);
                    rvChats.setVisibility(View.GONE);
                } else {
                    emptyChats.setVisibility(View.GONE);
                    rvChats.setVisibility(View.VISIBLE);
                    chatListAdapter.setChatList(groupChannels);
                }
                Lib.RemoveProgress();
                onReady();
            } else {
                // Handle error.
                onErrorResponse();
            }
        });
    }

    /**
     * Blank input does nothing: no spinner and no query. Otherwise it works like getChatsList with
     * a name filter; for example, "team" matches every channel whose name contains it. The
     * keyboard is hidden at once, not when the result arrives.
     */
    private void performSearch(String chatName){
        if (chatName != null && !chatName.trim().isEmpty()){
            Lib.ShowProgress(activity);

            GroupChannelListQuery groupChannelListQuery = GroupChannel.createMyGroupChannelListQuery();

            groupChannelListQuery.setIncludeEmpty(true);
            groupChannelListQuery.setChannelNameContainsFilter(chatName);

            groupChannelListQuery.next((groupChannels, e) -> {
                if (e == null) {
                    if (groupChannels.isEmpty()){
                        emptyChats.setVisibility(View.VISIBLE);
                        rvChats.setVisibility(View.GONE);
                    } else {
                        emptyChats.setVisibility(View.GONE);
                        rvChats.setVisibility(View.VISIBLE);
                        chatListAdapter.setChatList(groupChannels);
                    }
                    Lib.RemoveProgress();
                    onReady();
                } else {
                    // Handle error.
                    onErrorResponse();
                }
            });
            Lib.hideSoftKeyboard(activity, parentView);
        }
    }

    /**
     * Takes the field as a parameter because it is a local of onCreateView; the clear icon hides
     * through the text watcher when the text is emptied.
     */
    private void cancelSearch(CustomEditText etSearch){
        Lib.hideSoftKeyboard(activity, etSearch);
        etSearch.setText("");
        getChatsList();
    }

    /**
     * Stops the previous helper so only one new-chat flow is active at a time.
     */
    private void startNewChatProcess(){
        if (newChatFlowHelper != null){
            newChatFlowHelper.onStop();
        }
        newChatFlowHelper = new NewChatFlowHelper(activity, this);
        newChatFlowHelper.onStart();
    }

    private void addChat(List<String> userIds, String title, boolean isDistinct){
        // On success the list reload and the opening of the new channel both start at once, so the
        // chat can open before the reload finishes.
        GroupChannel.createChannelWithUserIds(userIds, isDistinct, title, null, null, null, (channel, e) -> {
            if (e == null) {
                getChatsList();
                onChatSelected(channel.getUrl());
            } else {
                // Show error messages
                onErrorResponse();
            }
        });
    }

    /**
     * Shared failure path for connect, nickname update, queries and channel creation; the OK
     * button cancels the dialog stored in the view's tag.
     */
    private void onErrorResponse(){
        Lib.RemoveProgress();
        onReady();
        Lib.ShowAlertDialog(activity, null, LocStringUtil.getString(activity, R.string.ERROR_MSG),
                LocStringUtil.getString(activity, R.string.OK_LBL_TAG), view -> ((Dialog) view.getTag()).cancel());
    }

    /**
     * Reapplies the toolbar tint and the image alpha after a night-mode change.
     */
    private void handleDarkMode(){
        StartupActivity.setColorToImages(parentView.findViewById(R.id.toolbar));

        //ALPHA FOR IMAGE
        StartupActivity.setAlphaToImages((ViewGroup) parentView);
    }
}
