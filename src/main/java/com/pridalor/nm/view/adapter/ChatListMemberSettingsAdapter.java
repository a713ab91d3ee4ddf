/*
 * Shows a list of Sendbird members, and each row shows the member's nickname and profile image in
 * the rank-group row layout. The list is filled only through insertMemberList, which replaces all
 * of its contents and redraws every row.
 */
package com.pridalor.nm.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.sendbird.android.Member;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ChatListMemberSettingsAdapter extends RecyclerView.Adapter<ChatListMemberSettingsAdapter.MembersHolder> {

    private final ArrayList<Member> memberList = new ArrayList<>();

    /**
     * Copies the given elements into the adapter's own list, so later additions or removals in the
     * caller's list are not shown until this is called again. An empty list empties the view.
     */
    public void insertMemberList(ArrayList<Member> list){
        memberList.clear();
        memberList.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public ChatListMemberSettingsAdapter.MembersHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses one layout, so viewType is ignored. attachToRoot is false because
        // RecyclerView attaches the row itself.
        return new MembersHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_chat_rank_group, parent, false));
    }

    @Override
    public void onBindViewHolder(ChatListMemberSettingsAdapter.MembersHolder holder, int position) {
        Member user = memberList.get(position);

        holder.tvChatGroupTitle.setText(user.getNickname());

        // Picasso is only asked to load when the URL is non-null and non-empty. Otherwise the icon
        // is cleared, so a recycled row shows no earlier member's picture.
        if(user.getPlainProfileImageUrl() != null && !user.getPlainProfileImageUrl().isEmpty()){
            Picasso.get().load(user.getPlainProfileImageUrl()).into(holder.ivChatGroupIcon);
        } else {
            Picasso.get().cancelRequest(holder.ivChatGroupIcon);
            holder.ivChatGroupIcon.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        return memberList.size();
    }

    /**
     * Looks up the icon and title views once per inflated row, so binding does no view lookups.
     */
    static class MembersHolder extends RecyclerView.ViewHolder {

        ImageView ivChatGroupIcon;
        TextView tvChatGroupTitle;

        public MembersHolder(View itemView) {
            super(itemView);

            ivChatGroupIcon = itemView.findViewById(R.id.iv_chat_group_icon);
            tvChatGroupTitle = itemView.findViewById(R.id.tv_chat_group_title);
        }
    }
}
