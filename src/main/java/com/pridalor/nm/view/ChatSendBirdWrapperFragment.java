/*
 * Shows one SendBird group channel through the UIKit ChannelFragment, under a custom header with
 * the channel title, the cover image and, for two-member channels, the other member's last-seen
 * time. onCreate reads the channel URL from the arguments, and onCreateView needs it to build the
 * child ChannelFragment. That child has the library header turned off and a ChatSendBirdFragment
 * plugged in as its custom fragment. The same view setup then fetches the GroupChannel
 * asynchronously to fill the header. The settings button opens ChatSettingsFragment with this
 * fragment as its listener, and rename, delete and chat-fragment updates are all passed to the
 * OnChatListener as onGroupChannelUpdated. Back removes the child channel fragment, then asks
 * FragmentUtil to remove this screen from the activity.
 */
package com.pridalor.nm.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnChatListener;
import com.pridalor.nm.util.FragmentUtil;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.Member;
import com.sendbird.uikit.fragments.ChannelFragment;
import com.squareup.picasso.Picasso;

import java.util.Date;

import org.ocpsoft.prettytime.PrettyTime;

public class ChatSendBirdWrapperFragment extends ExtFragment implements ChatSendBirdFragment.ChatFragmentListener, ChatSettingsFragment.ChatSettingsFragmentListener{

    /**
     * Read from the arguments in onCreate and used to build the child ChannelFragment, open
     * settings and fetch the channel; cleared in onDestroyView.
     */
    private String mChannelUrl;

    private TextView tvChatTitle;
    private TextView tvLastSeen;
    private ImageView ivChatIcon;

    /**
     * Set in onAttach only when the host is a FragmentActivity; it is passed unchecked to Lib and
     * FragmentUtil.
     */
    private FragmentActivity activity;
    /**
     * Null until the getChannel callback succeeds.
     */
    private GroupChannel groupChannel;
    /**
     * Optional receiver of channel changes; every forwarding method checks it for null.
     */
    private OnChatListener listener;

    /**
     * Stores the URL under "channelUrl"; onCreate reads it back with "" as default, so a missing
     * key gives an empty URL and getGroupChannel then skips the fetch.
     */
    public static ChatSendBirdWrapperFragment newInstance(String channelUrl){
        ChatSendBirdWrapperFragment fragment = new ChatSendBirdWrapperFragment();
        Bundle args = new Bundle();
        args.putString("channelUrl",channelUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            mChannelUrl = getArguments().getString("channelUrl","");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);

        parentView = inflater.inflate(R.layout.fragment_wrapper_sendbird_chat, container, false);
        StartupActivity.setFontForContainer((ViewGroup)parentView);
        StartupActivity.setAlphaToImages((ViewGroup)parentView);
        ImageViewCompat.setImageTintList(parentView.findViewById(R.id.hamburgerImageId), ColorStateList.valueOf(Branding.appAccentColor) );

        tvChatTitle = parentView.findViewById(R.id.tv_chat_title);
        tvLastSeen = parentView.findViewById(R.id.tv_chat_last_seen);
        ivChatIcon = parentView.findViewById(R.id.iv_chat_icon);
        View backView = parentView.findViewById(R.id.rl_back);
        View settingsView = parentView.findViewById(R.id.rl_settings);
        // Hidden until the fetch finds a two-member channel whose other member has a positive
        // last-seen time.
        tvLastSeen.setVisibility(View.GONE);

        settingsView.setOnClickListener(v -> showCustomChannelSettingsFragment(mChannelUrl));
        backView.setOnClickListener(v -> onBackPressed());

        // Plugged into the builder as the custom channel fragment; its update callbacks come back
        // here through setListener(this).
        ChatSendBirdFragment customChannelFragment = new ChatSendBirdFragment();
        customChannelFragment.setListener(this);

        // The library header is switched off because this layout supplies its own title, back and
        // settings controls.
        ChannelFragment channelFragment = new ChannelFragment.Builder(mChannelUrl)
                .setCustomChannelFragment(customChannelFragment)
                .setUseHeader(false)
                .setUseLastSeenAt(true)
                .setUseTypingIndicator(true)
                .setHeaderLeftButtonIconResId(R.drawable.arrow)
                .setHeaderRightButtonIconResId(R.drawable.ic_settings)
                .setInputHint(getString(R.string.sb_text_channel_input_text_hint))
                .setUseMessageGroupUI(false)
                .build();

        // Added to frame_layout, which is the container id onBackPressed later uses to find and
        // remove it.
        getChildFragmentManager()
                .beginTransaction()
                .add(R.id.frame_layout, channelFragment, ChannelFragment.class.getCanonicalName())
                .commit();

        // Runs after the views are bound because its callback writes into tvChatTitle, ivChatIcon
        // and tvLastSeen.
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
    public void onDestroyView(){

        // With listener cleared, channel callbacks that arrive later forward nothing.
        activity = null;
        mChannelUrl = null;
        listener = null;
        parentView = null;

        super.onDestroyView();
    }

    /**
     * Hides the keyboard, removes the child channel fragment if one is in frame_layout, then
     * removes this screen through FragmentUtil; onGroupChannelDelete also ends here.
     */
    @Override
    public void onBackPressed(){
        Lib.hideSoftKeyboard(activity, parentView);
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment channelFragment = getChildFragmentManager().findFragmentById(R.id.frame_layout);

        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (channelFragment != null) {
            ft.remove(channelFragment);
        }
        // Committed even when nothing was removed, which commits an empty transaction.
        ft.commit();

        FragmentUtil.remove(activity);
    }

    private void showCustomChannelSettingsFragment(String channelUrl) {
        // This fragment is registered as listener, so leaving and renaming in settings arrive at
        // onGroupChannelDelete and onUpdateNameGroup below.
        ChatSettingsFragment customChannelSettingsFragment = ChatSettingsFragment.newInstance(channelUrl);
        customChannelSettingsFragment.setListener(this);

        FragmentUtil.add(activity, customChannelSettingsFragment, Boolean.TRUE);
    }

    public void setListener(OnChatListener listener){
        this.listener = listener;
    }

    /**
     * Called by ChatSendBirdFragment; passed straight on.
     */
    @Override
    public void onGroupChannelUpdated(){
        if(listener != null){
            listener.onGroupChannelUpdated();
        }
    }

    @Override
    public void onGroupChannelDelete(){
        if(listener != null){
            listener.onGroupChannelUpdated();
        }

        onBackPressed();
    }

    @Override
    public void onUpdateNameGroup(){
        if(listener != null){
            listener.onGroupChannelUpdated();
        }
    }

    /**
     * Does nothing for a null or empty URL; a failed fetch only prints the stack trace and leaves
     * the header unfilled.
     */
    private void getGroupChannel(){
        if(mChannelUrl == null || mChannelUrl.isEmpty()){
            return;
        }

        GroupChannel.getChannel(mChannelUrl, (groupChannel, e) -> {
            if(e != null){
                e.printStackTrace();
                return;
            }

            this.groupChannel = groupChannel;
            tvChatTitle.setText(groupChannel.getName());
            String coverUrl = this.groupChannel.getCoverUrl();
            // With no cover URL the layout's own image stays in place.
            if (coverUrl != null && !coverUrl.isEmpty()) {
                Picasso.get().load(coverUrl).into(ivChatIcon);
            }

            // In a one-to-one chat, show when the other participant was last seen
            Member otherMember = null;
            // Only an exactly-two-member channel is treated as one-to-one. The other person is the
            // member whose id differs from Globals.loginId. Larger groups leave otherMember null.
            if(this.groupChannel.getMembers().size() == 2){
                for(Member member : this.groupChannel.getMembers()){
                    if(!member.getUserId().equals(Globals.loginId)){
                        otherMember = member;
                        break;
                    }
                }
            }

            if(otherMember != null) {
                // The value goes straight into new Date, so it is taken as epoch milliseconds; 0
                // keeps the line hidden, while a time one hour back reads like "Last seen 1 hour
                // ago".
                long lastSeen = otherMember.getLastSeenAt();
                if (lastSeen > 0) {
                    String timeSeenString = "Last seen " + new PrettyTime().format(new Date(lastSeen));
                    tvLastSeen.setText(timeSeenString);
                    tvLastSeen.setVisibility(View.VISIBLE);
                }
            }
        });


    }

}
