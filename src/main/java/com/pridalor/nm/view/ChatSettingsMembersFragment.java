/*
 * Lists the members of a GroupChannel in a vertical RecyclerView with a custom divider and offers
 * a back control. The channel object comes only from setChannelGroup, and that call must come
 * before onCreateView, because the list is filled during view creation. Without a channel the
 * screen shows a generic error alert instead of a list. The activity from onAttach supplies the
 * layout manager, the divider and the FragmentUtil removal used by back.
 */
package com.pridalor.nm.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.adapter.ChatListMemberSettingsAdapter;
import com.pridalor.nm.view.adapter.MemberListAdapter;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.Member;

import java.util.ArrayList;

public class ChatSettingsMembersFragment extends ExtFragment implements MemberListAdapter.MemberListAdapterListener{

    private FragmentActivity activity;
    private ChatListMemberSettingsAdapter adapter;
    private View rlBack;
    /**
     * Not kept in the arguments, so an instance recreated by the system has a null channel and
     * shows the error alert.
     */
    private GroupChannel groupChannel;

    public static ChatSettingsMembersFragment newInstance(){
        return new ChatSettingsMembersFragment();
    }

    public void setChannelGroup(GroupChannel groupChannel){
        this.groupChannel = groupChannel;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        parentView = inflater.inflate(R.layout.fragment_chat_settings_members, container, false);

        onReady();

        StartupActivity.setFontForContainer((ViewGroup)parentView);
        StartupActivity.setAlphaToImages((ViewGroup)parentView);

        RecyclerView recyclerView = parentView.findViewById(R.id.rv_chat_members_settings);
        rlBack = parentView.findViewById(R.id.rl_back_chat_settings);

        ImageViewCompat.setImageTintList(parentView.findViewById(R.id.hamburgerImageId), ColorStateList.valueOf(Branding.appAccentColor) );

        // Uses the activity saved in onAttach, which runs before onCreateView.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, LinearLayout.VERTICAL);
        Drawable divider_gray_1dp = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider);
        // If the drawable cannot be loaded, the decoration keeps its default divider.
        if(divider_gray_1dp != null){
            dividerItemDecoration.setDrawable(divider_gray_1dp);
        }

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.addItemDecoration(dividerItemDecoration);
        adapter = new ChatListMemberSettingsAdapter();
        recyclerView.setAdapter(adapter);

        // Must come after the adapter is created because it inserts the member list into it; it
        // also attaches the back handler.
        setInformationChatGroup();

        return parentView;
    }

    @Override
    public void onMember(MemberItem item, int position, MemberListAdapter.MemberActions action){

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

    private void setInformationChatGroup(){

        rlBack.setOnClickListener(v -> onBackPressed());

        if(groupChannel != null){
            // The members are copied into a new ArrayList before the adapter receives them.
            ArrayList<Member> members = new ArrayList<>(groupChannel.getMembers());
            adapter.insertMemberList(members);
        }else{
            onError();
        }

    }

    /**
     * Only shows the alert; unlike the settings screen it does not call onReady or remove
     * progress.
     */
    private void onError(){
        Lib.ShowSimpleAlertDialog(activity, null, LocStringUtil.getString(activity,R.string.ERROR_MSG));
    }
}
