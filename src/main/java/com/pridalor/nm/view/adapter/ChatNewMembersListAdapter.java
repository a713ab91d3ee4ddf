/*
 * Shows contacts for a new chat as a sectioned list: String items are alphabet headers and
 * ChatMember items are member rows. The shown list is a working view of an unfiltered copy.
 * setMemberList and addToMemberList write both lists, and filter rebuilds the shown list from the
 * copy. checkAll, onMemberSelected and onMemberUnSelected change the checked flags on member
 * objects that both lists share. Tapping a member who has the app toggles its flag, redraws its
 * row and passes the member to the listener.
 */
package com.pridalor.nm.view.adapter;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.ChatMember;
import com.pridalor.nm.view.StartupActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ChatNewMembersListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Type 0 is an alphabet header row and type 1 a member row. getItemViewType chooses between
     * them by the item's class.
     */
    private final static int VIEW_TYPE_LABEL = 0;
    private final static int VIEW_TYPE_INFO = 1;

    public interface NewChatMemberListAdapterListener {

        void onMemberSelected(ChatMember member);

    }

    private final FragmentActivity activity;
    private final NewChatMemberListAdapterListener listener;

    /**
     * Holds the shown items in display order: String entries are alphabet headers and ChatMember
     * entries are members.
     */
    private final ArrayList<Object> memberListWithAlphabet = new ArrayList<>();
    /**
     * Unfiltered list that filter restores from. setMemberList and addToMemberList keep it in step
     * with the shown list.
     */
    private final ArrayList<Object> memberListWithAlphabetCopy = new ArrayList<>();

    public ChatNewMembersListAdapter(FragmentActivity activity, NewChatMemberListAdapterListener listener){
        this.activity = activity;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Both row types get the font and image alpha when they are inflated; binding reapplies
        // only the alpha.
        if (viewType == VIEW_TYPE_LABEL) {
            ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_chat_member_alphabet, parent, false);
            StartupActivity.setFontForContainer(view);
            StartupActivity.setAlphaToImages(view);
            return new ViewHolderChatAlphabet(view);
        } else if (viewType == VIEW_TYPE_INFO) {
            ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_chat_member, parent, false);
            StartupActivity.setFontForContainer(view);
            StartupActivity.setAlphaToImages(view);
            return new ViewHolderChatMember(view);
        } else {
            return null;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The view type depends on each item's runtime class, so the order of strings and members
        // in the list decides where headers appear.
        Object item = memberListWithAlphabet.get(position);
        if (item instanceof String) {
            return VIEW_TYPE_LABEL;
        } else if (item instanceof ChatMember) {
            return VIEW_TYPE_INFO;
        } else {
            // INVALID_TYPE marks an item that is neither a header nor a member, and
            // onCreateViewHolder has no row for it.
            return RecyclerView.INVALID_TYPE;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        try {
            Object item = memberListWithAlphabet.get(position);
            StartupActivity.setAlphaToImages((ViewGroup) holder.itemView);

            // The holder and the item are both type-checked, so a holder of the wrong kind for its
            // item leaves the row unbound instead of throwing a ClassCastException.
            if (holder instanceof ViewHolderChatAlphabet && item instanceof String) {

                ViewHolderChatAlphabet viewHolderChatAlphabet = (ViewHolderChatAlphabet)holder;

                String itemAlphabet = (String)item;

                viewHolderChatAlphabet.tvName.setText(itemAlphabet);

            } else if (holder instanceof ViewHolderChatMember && item instanceof ChatMember) {

                ViewHolderChatMember viewHolderChatMember = (ViewHolderChatMember)holder;

                final ChatMember chatMember = (ChatMember)item;

                // An empty path would make Picasso throw and leave the row unbound.
                if(chatMember.getImage() != null && !chatMember.getImage().isEmpty()) {
                    Picasso.get().load(chatMember.getImage()).into(viewHolderChatMember.ivProfile);
                } else {
                    Picasso.get().cancelRequest(viewHolderChatMember.ivProfile);
                    viewHolderChatMember.ivProfile.setImageDrawable(null);
                }

                // Joins first and last name with a space. Under String.format, a null part shows
                // as the text null.
                viewHolderChatMember.tvName.setText(String.format("%s %s", chatMember.getFirstName(), chatMember.getLastName()));
                viewHolderChatMember.tvLoginId.setText(chatMember.getLoginId());

                // Only members whose hasApp flag is 1 get a white, clickable row. Any other value
                // gives a gray row that cannot be selected.
                if(chatMember.getHasApp() == 1){
                    viewHolderChatMember.itemView.setBackgroundColor(ContextCompat.getColor(activity, R.color.white));

                    // The listener captures this bind's member and position. onMemberSelected
                    // toggles the flag and redraws this row before the outside listener is told.
                    viewHolderChatMember.itemView.setOnClickListener(new OnOneClickListener() {
                        @Override
                        public void onOneClick(View v) {

                            onMemberSelected(chatMember, position);

                            if(listener != null) {
                                listener.onMemberSelected(chatMember);
                            }
                        }
                    });

                } else {
                    viewHolderChatMember.itemView.setBackgroundColor(ContextCompat.getColor(activity, R.color.ltGray1));
                    // A recycled row may still carry the click listener of a previous member
                    viewHolderChatMember.itemView.setOnClickListener(null);
                }

                // A checked flag of 1 draws the check icon tinted blue. Any other value draws the
                // unselected icon tinted light gray.
                if(chatMember.getIsChecked() == 1){
                    ImageViewCompat.setImageTintList(viewHolderChatMember.ivState, ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.blue)));
                    StartupActivity.setColorToImage(viewHolderChatMember.ivState);
                    viewHolderChatMember.ivState.setImageResource(R.drawable.ic_check_selection);
                } else {
                    ImageViewCompat.setImageTintList(viewHolderChatMember.ivState, ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.ltGray2)));
                    StartupActivity.setColorToImage(viewHolderChatMember.ivState);
                    viewHolderChatMember.ivState.setImageResource(R.drawable.ic_non_selected);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return memberListWithAlphabet.size();
    }

    /**
     * Toggles the checked flag, and any value other than 1 becomes 1. Only the row at position is
     * redrawn, so position must be where the member is currently shown.
     */
    public void onMemberSelected(ChatMember chatMember, int position){
        if(chatMember.getIsChecked() == 1) {
            chatMember.setIsChecked(0);
        } else {
            chatMember.setIsChecked(1);
        }

        notifyItemChanged(position);
    }

    /**
     * Clears the flag of the member at this position in the shown list. If the position holds a
     * header string, the cast fails and the exception is printed, so nothing changes. An
     * out-of-range position ends the same way.
     */
    public void onMemberUnSelected(int position){
        try {
            ChatMember chatMember = (ChatMember) memberListWithAlphabet.get(position);
            chatMember.setIsChecked(0);
            notifyItemChanged(position);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    static class ViewHolderChatAlphabet extends RecyclerView.ViewHolder {

        TextView tvName;

        ViewHolderChatAlphabet(View view) {
            super(view);

            tvName = view.findViewById(R.id.tv_chat_alphabet);
        }
    }

    static class ViewHolderChatMember extends RecyclerView.ViewHolder {

        ImageView ivState;
        ImageView ivProfile;

        TextView tvName;
        TextView tvLoginId;

        ViewHolderChatMember(View view) {
            super(view);

            ivState = view.findViewById(R.id.iv_chat_member_check);
            ivProfile = view.findViewById(R.id.iv_chat_member_profile);

            tvName = view.findViewById(R.id.tv_chat_member_name);
            tvLoginId = view.findViewById(R.id.tv_chat_member_login_id);
        }
    }

    /**
     * Rebuilds the shown list from the unfiltered copy. A non-empty text keeps only members whose
     * first or last name contains it, and it drops every header string: "an" keeps Anna and Ryan.
     * An empty text restores the copy together with its headers.
     */
    public void filter(String text) {
        memberListWithAlphabet.clear();

        if (text.isEmpty()) {
            memberListWithAlphabet.addAll(memberListWithAlphabetCopy);
        } else {
            // The text is lowercased once here and each name is lowercased before contains, so the
            // match ignores case.
            text = text.toLowerCase();
            for(Object obj : memberListWithAlphabetCopy){
                if (obj instanceof ChatMember) {
                    ChatMember member = (ChatMember)obj;

                    if (member.getFirstName().toLowerCase().contains(text) || member.getLastName().toLowerCase().contains(text)){
                        memberListWithAlphabet.add(obj);
                    }
                }
            }
        }

        // Notifies for the whole list because any number of rows may have appeared or gone.
        notifyDataSetChanged();
    }

    /**
     * Only the members currently shown are changed. The unfiltered copy holds the same member
     * objects, so it sees the new state and keeps its headers and hidden members.
     */
    public void checkAll(int isChecked){

        for (Object obj : memberListWithAlphabet) {
            if(obj instanceof ChatMember) {
                ChatMember chatMember = (ChatMember)obj;
                // Stores isChecked as given, so a caller passes 1 to check and 0 to clear,
                // matching how binding reads the flag.
                chatMember.setIsChecked(isChecked);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Replaces both the shown list and the copy with the same elements, which drops any filtered
     * result. A filter must be applied again after this call.
     */
    public void setMemberList(ArrayList<Object> chatMemberList){
        memberListWithAlphabet.clear();
        memberListWithAlphabet.addAll(chatMemberList);

        memberListWithAlphabetCopy.clear();
        memberListWithAlphabetCopy.addAll(chatMemberList);

        notifyDataSetChanged();
    }

    /**
     * Appends to the shown list and to the unfiltered copy, so members an active filter hides
     * stay in the copy.
     */
    public void addToMemberList(ArrayList<Object> chatMemberList){
        // Added items are shown even when they don't match the current filter text, because they
        // are appended without filtering.
        memberListWithAlphabet.addAll(chatMemberList);

        memberListWithAlphabetCopy.addAll(chatMemberList);

        notifyDataSetChanged();
    }
}
