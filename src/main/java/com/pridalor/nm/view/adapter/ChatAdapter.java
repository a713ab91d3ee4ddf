/*
 * Shows a chat channel's messages as sent or received bubbles, choosing the layout for each row by
 * comparing the message's sender id with the SendBird current user's id. The adapter keeps its own
 * message list: appendMessage inserts at index 0, loadPreviousMessages adds to the end, and both
 * rebind every row. getLastMessageTimeStamp reads the creation time at the end of the list. Every
 * message is cast to UserMessage in both getItemViewType and onBindViewHolder, so the list is
 * expected to hold only that type.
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
import com.pridalor.nm.libs.Lib;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.SendBird;
import com.sendbird.android.UserMessage;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int VIEW_TYPE_MESSAGE_SENT = 1;
    private static final int VIEW_TYPE_MESSAGE_RECEIVED = 2;

    /**
     * New messages go in at index 0; a batch from loadPreviousMessages goes after the existing
     * entries.
     */
    private final ArrayList<BaseMessage> mMessageList = new ArrayList<>();

    /**
     * Copies the initial messages, so later changes to the caller's list do not change the rows.
     */
    public ChatAdapter(ArrayList<BaseMessage> preMessages) {
        mMessageList.clear();
        mMessageList.addAll(preMessages);
    }

    public void loadPreviousMessages(ArrayList<BaseMessage> messages) {
        // Insert the previous message list into mMessageList.
        mMessageList.addAll(messages);

        // Refresh the RecyclerView.
        notifyDataSetChanged();
    }

    /**
     * Returns the createdAt of the entry at the end of the list, where loadPreviousMessages adds;
     * 0 when the list is empty.
     */
    public long getLastMessageTimeStamp() {
        long timeStamp = 0;
        if (mMessageList.size() > 0) {
            BaseMessage last = mMessageList.get(mMessageList.size() - 1);
            timeStamp = last.getCreatedAt();
        }

        return timeStamp;
    }

    /**
     * Inserting at 0 shifts every position, so all rows are rebound rather than one.
     */
    public void appendMessage(UserMessage message) {
        // Insert the input message into mMessageList.
        mMessageList.add(0, message);

        // Refresh the RecyclerView.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Calls getUserId on the result of SendBird.getCurrentUser, so a current user has to exist
        // whenever rows are laid out.
        if (((UserMessage) mMessageList.get(position)).getSender().getUserId().equals(SendBird.getCurrentUser().getUserId())) {
            // If the current user is the sender of the message
            return VIEW_TYPE_MESSAGE_SENT;
        } else {
            // If some other user sent the message
            return VIEW_TYPE_MESSAGE_RECEIVED;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each view type gets its own layout and holder class; onBindViewHolder casts the holder
        // using the same type value.
        if (viewType == VIEW_TYPE_MESSAGE_SENT) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_sent, parent, false);
            return new SentMessageHolder(view);
        } else if (viewType == VIEW_TYPE_MESSAGE_RECEIVED) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_received, parent, false);
            return new ReceivedMessageHolder(view);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        UserMessage message = (UserMessage) mMessageList.get(position);

        // The holder's own view type, fixed when it was created, chooses the bind; the last case
        // needs no break.
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_MESSAGE_SENT:
                ((SentMessageHolder) holder).bind(message);
                break;
            case VIEW_TYPE_MESSAGE_RECEIVED:
                ((ReceivedMessageHolder) holder).bind(message);
        }
    }

    @Override
    public int getItemCount() {
        return mMessageList.size();
    }

    // recycler view
    private static class SentMessageHolder extends RecyclerView.ViewHolder {
        TextView messageText;
        TextView timeText;

        SentMessageHolder(View itemView) {
            super(itemView);

            messageText = itemView.findViewById(R.id.text_message_body);
            timeText = itemView.findViewById(R.id.text_message_time);
        }

        /**
         * Sent rows show only the body and the time, with Lib.formatTime turning createdAt into
         * the displayed text.
         */
        void bind(UserMessage message) {
            messageText.setText(message.getMessage());

            // Format the stored timestamp into a readable String using method.
            timeText.setText(Lib.formatTime(message.getCreatedAt()));
        }
    }

    private static class ReceivedMessageHolder extends RecyclerView.ViewHolder {
        TextView messageText;
        TextView timeText;
        TextView nameText;
        ImageView profileImage;

        ReceivedMessageHolder(View itemView) {
            super(itemView);

            messageText = itemView.findViewById(R.id.text_message_body);
            timeText = itemView.findViewById(R.id.text_message_time);
            nameText = itemView.findViewById(R.id.text_message_name);
            profileImage = itemView.findViewById(R.id.image_message_profile);
        }

        /**
         * Received rows add the sender's nickname and profile picture to the body and time.
         */
        void bind(UserMessage message) {
            messageText.setText(message.getMessage());
            nameText.setText(message.getSender().getNickname());

            // Format the stored timestamp into a readable String using method.
            timeText.setText(Lib.formatTime(message.getCreatedAt()));

            String profileURL = message.getSender().getProfileUrl();
            // Picasso is only called with a non-empty profile URL. Otherwise the image is cleared,
            // so a recycled holder shows no other sender's picture.
            if (profileURL != null && !profileURL.isEmpty()) {
                Picasso.get().load(message.getSender().getProfileUrl()).into(profileImage);
            } else {
                Picasso.get().cancelRequest(profileImage);
                profileImage.setImageDrawable(null);
            }
        }
    }
}
