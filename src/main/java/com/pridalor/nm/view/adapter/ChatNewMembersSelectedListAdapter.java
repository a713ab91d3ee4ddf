/*
 * Shows the members chosen so far for a new chat as removable rows, each with a picture and full
 * name. setMemberList sets the whole list. Tapping a row's close icon removes that member from
 * this list and then reports it through the listener, so the caller can clear the member's
 * selection elsewhere.
 */
package com.pridalor.nm.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.ChatMember;
import com.pridalor.nm.view.StartupActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ChatNewMembersSelectedListAdapter extends RecyclerView.Adapter<ChatNewMembersSelectedListAdapter.ViewHolderSelectedChatMember> {

    public interface ChatNewMembersSelectedListAdapterListener {
        void onMemberUnSelected(ChatMember member);
    }

    private FragmentActivity activity;
    private ArrayList<ChatMember> membersSelected = new ArrayList<>();

    private ChatNewMembersSelectedListAdapterListener listener;

    public ChatNewMembersSelectedListAdapter(FragmentActivity activity, ChatNewMembersSelectedListAdapterListener listener){
        this.activity = activity;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolderSelectedChatMember onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_chat_member_selected, parent, false);
        StartupActivity.setFontForContainer(view);
        StartupActivity.setAlphaToImages(view);
        return new ViewHolderSelectedChatMember(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderSelectedChatMember holder, int position) {
        try {
            // Any exception while binding is printed, and the row is left as far as binding got.
            ChatMember chatMember = membersSelected.get(position);
            StartupActivity.setAlphaToImages((ViewGroup) holder.itemView);

            if(chatMember.getImage() != null && !chatMember.getImage().isEmpty()) {
                Picasso.get().load(chatMember.getImage()).into(holder.ivMemberIcon);
            } else {
                Picasso.get().cancelRequest(holder.ivMemberIcon);
                holder.ivMemberIcon.setImageDrawable(null);
            }

            holder.tvMemberName.setText(String.format("%s %s", chatMember.getFirstName(), chatMember.getLastName()));
            // The close listener captures the position at bind time. onRemoveMember rebinds later
            // rows so that this value stays current.
            holder.ivClose.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    onRemoveMember(chatMember, position);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onRemoveMember(ChatMember chatMember, int position){
        // Removes by index, not by object, so position must match the member's current place in
        // the list.
        membersSelected.remove(position);
        notifyItemRemoved(position);
        // Rebinds the rows from the removed index onward, so each close listener captures its
        // shifted position. For example, removing index 1 of 4 rebinds the member that was at
        // index 2 as index 1.
        notifyItemRangeChanged(position, getItemCount());

        // The listener is told after the list has changed, so the member is already gone from this
        // adapter when it runs.
        if(listener != null){
            listener.onMemberUnSelected(chatMember);
        }
    }

    @Override
    public int getItemCount() {
        return membersSelected != null ? membersSelected.size() : 0;
    }

    static class ViewHolderSelectedChatMember extends RecyclerView.ViewHolder {

        TextView tvMemberName;
        ImageView ivClose, ivMemberIcon;
        ViewHolderSelectedChatMember(View view) {
            super(view);

            tvMemberName = view.findViewById(R.id.tv_chat_member_name);
            ivClose = view.findViewById(R.id.iv_close);
            ivMemberIcon = view.findViewById(R.id.iv_chat_member_profile);
        }
    }

    /**
     * Replaces the selected list with a copy of the given elements and redraws all rows.
     */
    public void setMemberList(ArrayList<ChatMember> chatMemberList){
        membersSelected.clear();
        membersSelected.addAll(chatMemberList);

        notifyDataSetChanged();
    }
}
