/*
 * Lists chat rank groups as rows showing the first rep's image, the rank's text and a mirrored
 * share icon. setChatRankGroupList copies the given groups into the adapter's own list and rebinds
 * all rows. A tap on a row passes that row's group to the listener through
 * onChatRankGroupSelected.
 */
package com.pridalor.nm.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.ChatRankGroup;
import com.pridalor.nm.view.StartupActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ChatCategorySelectedListAdapter extends RecyclerView.Adapter<ChatCategorySelectedListAdapter.ViewHolderSelectedChatMember> {
    private ChatChatRankGroupSelectedListener listener;

    /**
     * Owned by the adapter and changed only through setChatRankGroupList.
     */
    private ArrayList<ChatRankGroup> rankGroups = new ArrayList<>();

    public ChatCategorySelectedListAdapter(ChatChatRankGroupSelectedListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolderSelectedChatMember onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_chat_member_selected, parent, false);
        StartupActivity.setFontForContainer((ViewGroup)view);
        StartupActivity.setAlphaToImages((ViewGroup)view);

        return new ViewHolderSelectedChatMember(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderSelectedChatMember holder, int position) {
        // The outer try prints and swallows any other failure in the bind, such as a missing rank.
        try {
            ChatRankGroup rankGroup = rankGroups.get(position);

            StartupActivity.setAlphaToImages((ViewGroup)holder.itemView);

            // This inner try means a group with no reps, or a failing image load, does not abort
            // the bind. The name and click listener are still set. The icon is cleared first, so
            // such a group shows no recycled row's image.
            Picasso.get().cancelRequest(holder.ivMemberIcon);
            holder.ivMemberIcon.setImageDrawable(null);
            try {
                if (rankGroup.getReps().get(0).getImage() != null) {
                    Picasso.get().load(rankGroup.getReps().get(0).getImage()).into(holder.ivMemberIcon);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The row label comes from the group's rank text.
            holder.tvMemberName.setText(rankGroup.getRank().getText());

            // The share icon is mirrored horizontally by a scale of -1; both the image and the
            // scale are set on every bind.
            holder.ivClose.setImageResource(R.drawable.ic_share_chat);
            holder.ivClose.setScaleX(-1);

            // OnOneClickListener is used in place of a plain click listener, and the callback uses
            // the group captured for this row.
            holder.itemView.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    onChatRankGroupSelected(rankGroup);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards to the listener only when one was given; with a null listener, taps do nothing.
     */
    private void onChatRankGroupSelected(ChatRankGroup rankGroup) {
        if (listener != null) {
            listener.onChatRankGroupSelected(rankGroup);
        }
    }

    @Override
    public int getItemCount() {
        return rankGroups != null ? rankGroups.size() : 0;
    }

    /**
     * Copies the groups into the adapter's own list; the caller's list itself is not kept.
     */
    public void setChatRankGroupList(ArrayList<ChatRankGroup> chatRankGroupArrayList) {
        this.rankGroups.clear();
        this.rankGroups.addAll(chatRankGroupArrayList);

        notifyDataSetChanged();
    }

    static class ViewHolderSelectedChatMember extends RecyclerView.ViewHolder {
        TextView tvMemberName;
        ImageView ivClose;
        ImageView ivMemberIcon;

        ViewHolderSelectedChatMember(@NonNull View itemView) {
            super(itemView);

            tvMemberName = itemView.findViewById(R.id.tv_chat_member_name);
            ivClose = itemView.findViewById(R.id.iv_close);
            ivMemberIcon = itemView.findViewById(R.id.iv_chat_member_profile);
        }
    }

    /**
     * Receives the group whose row was tapped.
     */
    public interface ChatChatRankGroupSelectedListener {
        void onChatRankGroupSelected(ChatRankGroup rankGroup);
    }
}
