/*
 * Settings screen for one group channel. It shows the name, member count, cover and a mute switch,
 * and lets the user rename the channel, mute or unmute it, leave it or open its member list.
 * onCreateView binds the views and then fetches the channel by the URL from the arguments. Only
 * after a successful fetch does setInformationChatGroup fill the views and attach every click and
 * switch handler, so until then the controls do nothing. Leaving is reported through
 * ChatSettingsFragmentListener.onGroupChannelDelete and a rename through onUpdateNameGroup.
 * Failures go through onError, which shows a generic localized alert.
 */
package com.pridalor.nm.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.sendbird.android.GroupChannel;
import com.squareup.picasso.Picasso;

public class ChatSettingsFragment extends ExtFragment{

    /**
     * Bundle key shared by newInstance and onCreate.
     */
    private static final String ARG_GROUP_CHANNEL_URL = "groupChannelUrl";

    private String channelUrl;
    /**
     * Set only in the fetch callback; every handler reads it, which is why handlers are attached
     * after the fetch.
     */
    private GroupChannel groupChannel;

    private ImageView ivChatIconSettings;
    private EditText etChangeTitle;
    private Button btnDone;
    private TextView tvNumberMember;
    private ConstraintLayout cLDeleteChatSettings;
    private View rlBack;
    private SwitchCompat scNotifications;
    private ImageView ivEditTitle;
    private View clMembersChatSettings;

    private FragmentActivity activity;
    /**
     * Set by the opener and null-checked before each use.
     */
    private ChatSettingsFragmentListener listener;

    public static ChatSettingsFragment newInstance(String groupChannelUrl){
        ChatSettingsFragment fragment = new ChatSettingsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_GROUP_CHANNEL_URL,groupChannelUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            channelUrl = getArguments().getString(ARG_GROUP_CHANNEL_URL,"");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        parentView = inflater.inflate(R.layout.fragment_chat_settings, container, false);

        onReady();

        StartupActivity.setFontForContainer((ViewGroup)parentView);
        StartupActivity.setAlphaToImages((ViewGroup)parentView);

        ivChatIconSettings = parentView.findViewById(R.id.iv_chat_icon);
        btnDone = parentView.findViewById(R.id.btn_done);
        cLDeleteChatSettings = parentView.findViewById(R.id.layout_delete_chat_settings);
        scNotifications = parentView.findViewById(R.id.switch_notification_chat_settings);
        rlBack = parentView.findViewById(R.id.rl_back_chat_settings);
        ivEditTitle = parentView.findViewById(R.id.edit_title_group_chat);
        etChangeTitle = parentView.findViewById(R.id.et_chat_title_settings);
        tvNumberMember = parentView.findViewById(R.id.tv_number_members);
        clMembersChatSettings = parentView.findViewById(R.id.r_view_group_chat_settings);

        ImageViewCompat.setImageTintList(parentView.findViewById(R.id.hamburgerImageId), ColorStateList.valueOf(Branding.appAccentColor) );

        // Called last because its success path writes into the views bound above.
        getGroupChannel();

        return parentView;
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);

        if(context instanceof FragmentActivity){
            activity = (FragmentActivity)context;
        }
    }

    @Override
    public void onBackPressed(){
        FragmentUtil.remove(activity);
    }

    /**
     * A missing or empty URL is reported as an error at once, without a request.
     */
    private void getGroupChannel(){
        if(channelUrl == null || channelUrl.isEmpty()){
            onError();
            return;
        }

        GroupChannel.getChannel(channelUrl, (groupChannel, e) -> {
            if(e != null){
                e.printStackTrace();
                onError();
                return;
            }

            this.groupChannel = groupChannel;
            setInformationChatGroup();
        });
    }

    /**
     * Runs once per successful fetch; the title field starts disabled and only the edit icon
     * enables it.
     */
    private void setInformationChatGroup(){

        etChangeTitle.setEnabled(false);
        etChangeTitle.setText(groupChannel.getName());
        // Shows the size of the member list, e.g. "3" for three members.
        tvNumberMember.setText(String.valueOf(groupChannel.getMembers().size()));
        String coverUrl = groupChannel.getCoverUrl();
        if (coverUrl != null && !coverUrl.isEmpty()) {
            Picasso.get().load(coverUrl).into(ivChatIconSettings);
        }

        // The switch is on when notifications are muted
        scNotifications.setChecked(!groupChannel.getMyPushTriggerOption().equals(GroupChannel.PushTriggerOption.ALL));

        // Asks for confirmation with OK and Cancel (no cancel action); on OK the user leaves the
        // channel. On success the listener is told, the dialog stored as the clicked view's tag is
        // cancelled and this screen is removed; on failure the dialog stays and an error alert is
        // shown.
        cLDeleteChatSettings.setOnClickListener(v -> {
            String sTitle = "";
            String sMsg = "Are you sure you want to leave the group?";
            Lib.ShowAlertDialog(getActivity(), sTitle, sMsg, LocStringUtil.getString(activity,R.string.OK_LBL_TAG), LocStringUtil.getString(activity,R.string.CANCEL_LBL2_TAG), v1 -> {
                groupChannel.leave(e -> {
                    if(e != null){
                        e.printStackTrace();
                        onError();
                        return;
                    }

                    if(listener != null){
                        listener.onGroupChannelDelete();
                    }
                    ((Dialog)v1.getTag()).cancel();
                    ChatSettingsFragment.this.onBackPressed();
                });
            },null);
        });

        rlBack.setOnClickListener(v -> onBackPressed());

        // An anonymous class rather than a lambda, so "this" inside refers to the listener itself
        // and it can reattach itself after a revert.
        scNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked maps to OFF (muted) and unchecked to ALL, the reverse of how the initial
                // state was read.
                GroupChannel.PushTriggerOption triggerOption = isChecked ? GroupChannel.PushTriggerOption.OFF : GroupChannel.PushTriggerOption.ALL;
                groupChannel.setMyPushTriggerOption(triggerOption,e -> {
                    if(e != null){
                        e.printStackTrace();
                        onError();
                        // The switch is reverted with this listener detached, so the revert sends
                        // no second request.
                        scNotifications.setOnCheckedChangeListener(null);
                        scNotifications.setChecked(!isChecked);
                        scNotifications.setOnCheckedChangeListener(this);
                    }
                });
            }
        });

        // Enters edit mode: enables the field, swaps the edit icon for Done, focuses the field and
        // shows the keyboard.
        ivEditTitle.setOnClickListener(v -> {
            etChangeTitle.setEnabled(true);
            btnDone.setVisibility(View.VISIBLE);
            ivEditTitle.setVisibility(View.GONE);
            etChangeTitle.requestFocus();
            Lib.showSoftKeyboard(activity, etChangeTitle);
        });

        // Leaves edit mode first, then stops with no request for an empty or unchanged title; e.g.
        // "Team" retyped as "Team" sends nothing and the keyboard is not hidden.
        btnDone.setOnClickListener(v -> {
            etChangeTitle.setEnabled(false);
            btnDone.setVisibility(View.GONE);
            ivEditTitle.setVisibility(View.VISIBLE);

            final String chatTitle = etChangeTitle.getText().toString();
            if(chatTitle.isEmpty() || chatTitle.equals(groupChannel.getName())){
                return;
            }

            etChangeTitle.clearFocus();
            Lib.hideSoftKeyboard(activity, etChangeTitle);

            // Only the name changes, because the current cover URL and data are passed back. On
            // failure the field reverts to the channel's name.
            groupChannel.updateChannel(chatTitle, groupChannel.getCoverUrl(), groupChannel.getData(), (channel, e) -> {
                if (e != null) {
                    e.printStackTrace();
                    etChangeTitle.setText(groupChannel.getName());
                    onError();
                } else {
                    if(listener != null){
                        listener.onUpdateNameGroup();
                    }
                }
            });
        });

        clMembersChatSettings.setOnClickListener(v -> openChatMembers());
    }

    /**
     * The members screen gets the already-fetched channel object through a setter, not through its
     * arguments.
     */
    private void openChatMembers(){
        ChatSettingsMembersFragment membersFragment = ChatSettingsMembersFragment.newInstance();
        membersFragment.setChannelGroup(groupChannel);
        FragmentUtil.add(activity, membersFragment, Boolean.TRUE);
    }

    public void setListener(ChatSettingsFragmentListener listener){
        this.listener = listener;
    }

    /**
     * Shared failure path: calls onReady, removes any progress indicator through Lib and shows the
     * localized error message.
     */
    private void onError(){
        onReady();
        Lib.RemoveProgress();
        Lib.ShowSimpleAlertDialog(activity, null, LocStringUtil.getString(activity,R.string.ERROR_MSG));
    }

    /**
     * Implemented by ChatSendBirdWrapperFragment, which forwards both events to its own listener.
     */
    public interface ChatSettingsFragmentListener{
        void onGroupChannelDelete();
        void onUpdateNameGroup();
    }

}
