/*
 * Lists SendBird group channels as rows with an unread dot, a cover image, the name, the last
 * message text and its age. setChatList copies the channels into the adapter's list and rebinds
 * every row. A tap passes the channel's URL to the listener. The cover image and the last-message
 * texts are reset on each bind, so a recycled row keeps none of a previous channel's content.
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
import com.pridalor.nm.view.StartupActivity;
import com.sendbird.android.GroupChannel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ViewHolderChat> {
    /**
     * Owned by the adapter and never reassigned, so getItemCount reads its size directly.
     */
    private final ArrayList<GroupChannel> groupChatList = new ArrayList<>();

    private final ChatListAdapterListener listener;

    public ChatListAdapter(ChatListAdapterListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ChatListAdapter.ViewHolderChat onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_chat, parent, false);
        StartupActivity.setFontForContainer((ViewGroup)view);
        StartupActivity.setAlphaToImages((ViewGroup)view);

        return new ChatListAdapter.ViewHolderChat(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderChat holder, int position) {
        try {
            GroupChannel groupChat = groupChatList.get(position);

            StartupActivity.setAlphaToImages((ViewGroup)holder.itemView);

            // The dot shows for any unread count above 0 and is otherwise INVISIBLE, which keeps
            // its space in the row.
            if (groupChat.getUnreadMessageCount() > 0) {
                holder.ivChatStatusIcon.setVisibility(View.VISIBLE);
            } else {
                holder.ivChatStatusIcon.setVisibility(View.INVISIBLE);
            }

            // With an empty cover URL, any pending load into this view is cancelled and the view
            // is cleared, so a late load for a previous channel cannot land in this row.
            if (!groupChat.getCoverUrl().isEmpty()) {
                Picasso.get().load(groupChat.getCoverUrl()).into(holder.ivChatIcon);
            } else {
                Picasso.get().cancelRequest(holder.ivChatIcon);
                holder.ivChatIcon.setImageDrawable(null);
            }

            holder.tvChatName.setText(groupChat.getName());

            // A separate try means a channel with no last message still gets its click listener.
            // Both texts are cleared first, so such a channel shows none of a recycled row's.
            holder.tvChatContent.setText("");
            holder.tvChatDate.setText("");
            try {
                // The last message text is trimmed of leading and trailing whitespace before it is
                // shown.
                holder.tvChatContent.setText(groupChat.getLastMessage().getMessage().trim());

                long date = groupChat.getLastMessage().getCreatedAt();

                // The timestamp is passed to new Date, which reads it as epoch milliseconds. A
                // value of 0 or less leaves the date text empty.
                if (date > 0) {
                    PrettyTime timeAgo = new PrettyTime();
                    holder.tvChatDate.setText(timeAgo.format(new Date(date)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The lambda captures this row's channel and sends the channel's URL, not the
            // position, to the listener.
            holder.itemView.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onChatSelected(groupChat.getUrl());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return groupChatList.size();
    }

    /**
     * Copies the given channels into the adapter's list and rebuilds every row.
     */
    public void setChatList(List<GroupChannel> list) {
        this.groupChatList.clear();
        this.groupChatList.addAll(list);
        notifyDataSetChanged();
    }

    static class ViewHolderChat extends RecyclerView.ViewHolder {
        ImageView ivChatIcon;
        ImageView ivChatStatusIcon;
        ImageView ivArrowIcon;
        TextView tvChatName;
        TextView tvChatContent;
        TextView tvChatDate;

        ViewHolderChat(@NonNull View itemView) {
            super(itemView);

            this.ivChatIcon = itemView.findViewById(R.id.iv_chat_icon);
            this.ivChatStatusIcon = itemView.findViewById(R.id.iv_icon_status);
            this.ivArrowIcon = itemView.findViewById(R.id.iv_arrow);
            this.tvChatName = itemView.findViewById(R.id.tv_chat_title);
            this.tvChatContent = itemView.findViewById(R.id.tv_chat_content);
            this.tvChatDate = itemView.findViewById(R.id.tv_chat_date);
        }
    }

    // Listener
    public interface ChatListAdapterListener {
        /**
         * Receives the URL of the tapped channel.
         */
        void onChatSelected(String groupChannelUrl);
    }
}
