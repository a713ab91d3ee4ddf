/*
 * Shows one member's text, taken from the fragment's arguments, with a Set reminder action that
 * passes the member id to StartupActivity.setMemberReminder. When a new date comes back through
 * onMemberChangedReminder, the text is redrawn.
 */
package com.pridalor.nm.view;

import com.pridalor.nm.R;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.view.adapter.MemberListAdapter;

import java.util.Calendar;

/**
 * Edits a member's reminder: Set reminder runs StartupActivity's reminder path (date picker, then
 * type 106), which reports the new date to onMemberChangedReminder.
 */
public class MemberEditFragment extends SimpleScreenFragment {
    private MemberItem member;

    public static MemberEditFragment newInstance(MemberItem member) {
        return withArgument(new MemberEditFragment(), "member", member);
    }

    @Override
    protected String getTitle() {
        return MemberListAdapter.getName(member);
    }

    @Override
    protected void onScreenCreated() {
        member = (MemberItem) getArguments().getSerializable("member");
        // The cast requires the hosting activity to be a StartupActivity.
        addAction(R.string.LISTS_SET_REMINDER_LBL, v -> ((StartupActivity) activity).setMemberReminder(member.memberId));
        showText(MemberListAdapter.getText(activity, member));
    }

    public void onMemberChangedReminder(int memberId, Calendar reminderDate) {
        // The text is redrawn only when changeReminder returns true for this member and date.
        if (MemberListAdapter.changeReminder(member, memberId, reminderDate)) {
            showText(MemberListAdapter.getText(activity, member));
        }
    }
}
