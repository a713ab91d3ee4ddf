/*
 * Shows one member, read from the fragment's arguments, as text and offers a Reminder action that
 * pushes MemberEditFragment for the same member. Reminder changes reported through
 * onMemberChangedReminder refresh the text.
 */
package com.pridalor.nm.view;

import com.pridalor.nm.R;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.view.adapter.MemberListAdapter;

import java.util.Calendar;

/**
 * One member: rank, level, phone, e-mail and reminder, with Reminder opening MemberEditFragment.
 */
public class MemberDetailsFragment extends SimpleScreenFragment {
    private MemberItem member;

    public static MemberDetailsFragment newInstance(MemberItem member) {
        return withArgument(new MemberDetailsFragment(), "member", member);
    }

    @Override
    protected String getTitle() {
        return MemberListAdapter.getName(member);
    }

    @Override
    protected void onScreenCreated() {
        member = (MemberItem) getArguments().getSerializable("member");
        addAction(R.string.LISTS_REMINDER_LBL, v -> FragmentUtil.add(activity, MemberEditFragment.newInstance(member), true));
        showMember();
    }

    private void showMember() {
        // A null phone or e-mail becomes an empty string, so the text never reads "null"; the
        // empty lines stay in place either way.
        showText(MemberListAdapter.getText(activity, member) + "\n\n" + (member.phone != null ? member.phone : "") + "\n" + (member.email != null ? member.email : ""));
    }

    public void onMemberChangedReminder(int memberId, Calendar reminderDate) {
        // The text is rebuilt only when changeReminder returns true.
        if (MemberListAdapter.changeReminder(member, memberId, reminderDate)) {
            showMember();
        }
    }
}
