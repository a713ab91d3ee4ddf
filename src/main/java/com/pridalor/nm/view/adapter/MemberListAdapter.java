package com.pridalor.nm.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.StartupActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Member rows: name, rank and reminder, and a Reminder button. A tap reports DETAILS, the button
 * REMINDER.
 */
public class MemberListAdapter extends RecyclerView.Adapter<MemberListAdapter.ViewHolderMember> {
    private final MemberListAdapterListener listener;
    private final ArrayList<MemberItem> list = new ArrayList<>();

    public MemberListAdapter(MemberListAdapterListener listener) {
        this.listener = listener;
    }

    public void setList(ArrayList<MemberItem> newList) {
        list.clear();
        list.addAll(newList);
        notifyDataSetChanged();
    }

    public static String getName(MemberItem member) {
        return ((member.firstName != null ? member.firstName : "") + " " + (member.lastName != null ? member.lastName : "")).trim();
    }

    /** The member's rank and level, then the reminder, one a line. */
    public static String getText(Context context, MemberItem member) {
        String reminder = member.reminderDate != null
                ? LocStringUtil.getString(context, R.string.LISTS_REMINDER_LBL) + ": " + member.reminderDate
                : LocStringUtil.getString(context, R.string.LISTS_NO_REMINDER_LBL);
        return (member.rank != null ? member.rank + ", " : "") + LocStringUtil.getString(context, R.string.LISTS_LEVEL_LBL) + " " + member.level + "\n" + reminder;
    }

    /**
     * Stores the new reminder date in the member (in the form the server sends) when it is this
     * member's. A null date (a reminder picker closed without a choice) changes nothing.
     */
    public static boolean changeReminder(MemberItem member, int memberId, Calendar reminderDate) {
        if (member.memberId != memberId || reminderDate == null) {
            return false;
        }
        member.reminderDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(reminderDate.getTime());
        return true;
    }

    @NonNull
    @Override
    public ViewHolderMember onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_member_list, parent, false);
        StartupActivity.setFontForContainer((ViewGroup) view);
        return new ViewHolderMember(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderMember holder, int position) {
        MemberItem member = list.get(position);
        holder.nameTV.setText(getName(member));
        holder.textTV.setText(getText(holder.itemView.getContext(), member));
        holder.itemView.setOnClickListener(v -> listener.onMember(member, holder.getAdapterPosition(), MemberActions.DETAILS));
        holder.reminderBtn.setOnClickListener(v -> listener.onMember(member, holder.getAdapterPosition(), MemberActions.REMINDER));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolderMember extends RecyclerView.ViewHolder {
        TextView nameTV;
        TextView textTV;
        View reminderBtn;

        ViewHolderMember(@NonNull View itemView) {
            super(itemView);
            nameTV = itemView.findViewById(R.id.tv_member_name);
            textTV = itemView.findViewById(R.id.tv_member_text);
            reminderBtn = itemView.findViewById(R.id.btn_member_reminder);
        }
    }

    public interface MemberListAdapterListener {
        void onMember(MemberItem item, int position, MemberActions action);
    }

    public enum MemberActions {
        DETAILS,
        REMINDER
    }
}
