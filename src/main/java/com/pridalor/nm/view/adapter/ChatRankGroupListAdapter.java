/*
 * Lists chat rank groups; each row is titled with the rank text and its rep count and shows the
 * first rep's picture. A tap passes the group to the listener. setChatList fills both the shown
 * list and an unfiltered copy, and filter rebuilds the shown list only from that copy. setChatList
 * must therefore run first for filtering to show anything.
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
import com.pridalor.nm.model.ChatRankGroup;
import com.pridalor.nm.view.StartupActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ChatRankGroupListAdapter extends RecyclerView.Adapter<ChatRankGroupListAdapter.ViewHolderChat> {

    public interface ChatRankGroupListAdapterListener {
        void onChatRankGroupSelected(ChatRankGroup chatRankGroup);
    }

    private final ArrayList<ChatRankGroup> groupChatList = new ArrayList<>();
    /**
     * Unfiltered copy of the last setChatList input. filter only reads it and never changes it.
     */
    private final ArrayList<ChatRankGroup> groupChatListCopy = new ArrayList<>();

    private final ChatRankGroupListAdapterListener listener;

    public ChatRankGroupListAdapter(ChatRankGroupListAdapterListener listener){
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolderChat onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_chat_rank_group, parent, false);
        StartupActivity.setFontForContainer(view);
        StartupActivity.setAlphaToImages(view);
        return new ViewHolderChat(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderChat holder, int position) {
        try {
            ChatRankGroup chatGroup = groupChatList.get(position);
            StartupActivity.setAlphaToImages((ViewGroup) holder.itemView);

            // Builds a title such as "Gold (3)" for a rank whose text is Gold and which has three
            // reps.
            String repSize = String.valueOf(chatGroup.getReps().size());
            String groupTitle = chatGroup.getRank().getText() + " (" + repSize + ")";

            // The icon comes from the first rep, so each group needs at least one rep. Otherwise
            // the catch below prints the exception and the title and click listener stay unset. A
            // rep without an image clears the icon.
            String repIconPath = chatGroup.getReps().get(0).getImage();
            if(repIconPath != null && !repIconPath.isEmpty()) {
                Picasso.get().load(repIconPath).into(holder.ivChatIcon);
            } else {
                Picasso.get().cancelRequest(holder.ivChatIcon);
                holder.ivChatIcon.setImageDrawable(null);
            }

            holder.tvChatName.setText(groupTitle);

            // The lambda captures this row's group, and each bind replaces the listener a recycled
            // row carried.
            holder.itemView.setOnClickListener(v -> {
                if(listener != null) {
                    listener.onChatRankGroupSelected(chatGroup);
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return groupChatList.size();
    }

    static class ViewHolderChat extends RecyclerView.ViewHolder {

        ImageView ivChatIcon;
        ImageView ivArrowIcon;
        TextView tvChatName;

        ViewHolderChat(View view) {
            super(view);

            ivChatIcon = view.findViewById(R.id.iv_chat_group_icon);
            ivArrowIcon = view.findViewById(R.id.iv_arrow);
            tvChatName = view.findViewById(R.id.tv_chat_group_title);
        }
    }

    /**
     * Copies the elements into both lists. The adapter owns its two list objects, while the group
     * objects are shared with the caller.
     */
    public void setChatList(List<ChatRankGroup> chatList){
        groupChatList.clear();
        groupChatList.addAll(chatList);

        groupChatListCopy.clear();
        groupChatListCopy.addAll(chatList);

        notifyDataSetChanged();
    }

    /**
     * Matches on the rank text alone and ignores case: "go" keeps "Gold" and "Gold Elite" but
     * drops "Silver". An empty text restores every group from the copy.
     */
    public void filter(String text) {
        groupChatList.clear();

        if (text.isEmpty()) {
            groupChatList.addAll(groupChatListCopy);
        } else {
            text = text.toLowerCase();
            // Iterates the copy, so matching groups keep their original order.
            for(ChatRankGroup object : groupChatListCopy){
                if (object.getRank().getText().toLowerCase().contains(text)){
                    groupChatList.add(object);
                }
            }
        }

        notifyDataSetChanged();
    }
}
