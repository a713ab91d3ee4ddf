/*
 * Loads the members list with request type 105, hands it to MemberListAdapter and shows the empty
 * state when the list has no entries. Row callbacks open either the details screen or the edit
 * screen. A member id asked for before the list arrives waits in pendingMemberId, whether it came
 * from newInstance(memberId) or from displayMemberDetails, and the load callback opens it.
 * Reminder changes are applied to the loaded items, then the adapter is refreshed.
 */
package com.pridalor.nm.view;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pridalor.nm.R;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.model.message.MemberListMessage;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.adapter.MemberListAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The members list (menu action "members", type 105). A tap opens MemberDetailsFragment, the
 * row's Reminder button MemberEditFragment; newInstance(memberId) opens that member once the list
 * is loaded.
 */
public class MemberListFragment extends SimpleScreenFragment implements MemberListAdapter.MemberListAdapterListener {
    private ArrayList<MemberItem> members;
    private MemberListAdapter adapter;
    /**
     * Zero means no member is waiting to be opened, so a member id of 0 can never be pending.
     */
    private int pendingMemberId;

    public static MemberListFragment newInstance() {
        return new MemberListFragment();
    }

    public static MemberListFragment newInstance(int memberId) {
        return withArgument(new MemberListFragment(), "memberId", memberId);
    }

    @Override
    protected String getTitle() {
        return LocStringUtil.getString(activity, R.string.LISTS_MEMBERS_LBL);
    }

    @Override
    protected void onScreenCreated() {
        if (getArguments() != null) {
            // getInt gives 0 when the key is absent. Removing the key keeps a re-created view from
            // opening the same member again.
            pendingMemberId = getArguments().getInt("memberId");
            getArguments().remove("memberId");
        }
        adapter = new MemberListAdapter(this);
        recyclerView.setAdapter(adapter);
        request(MemberListMessage.create(""), 105, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject result) {
                JSONArray array = result.optJSONArray("Members");
                // A missing Members array parses as an empty list, so members is non-null after
                // the first load, and later displayMemberDetails calls open the member at once.
                members = new Gson().fromJson(array != null ? array.toString() : "[]", new TypeToken<ArrayList<MemberItem>>() {}.getType());
                adapter.setList(members);
                showEmpty(members.isEmpty());
                if (pendingMemberId != 0) {
                    displayMemberDetails(pendingMemberId);
                }
            }
        });
    }

    @Override
    public void onMember(MemberItem item, int position, MemberListAdapter.MemberActions action) {
        if (action == MemberListAdapter.MemberActions.DETAILS) {
            displayMemberDetails(item.memberId);
        } else {
            FragmentUtil.add(activity, MemberEditFragment.newInstance(item), true);
        }
    }

    /** Opens the member; before the list has come it is opened when it comes. */
    public void displayMemberDetails(int memberId) {
        // Before the load, only the latest requested id is kept; for example, calls with 7 and
        // then 9 open member 9 only.
        if (members == null) {
            pendingMemberId = memberId;
            return;
        }
        // Every loaded member with a matching id gets its own details screen, and an id not in the
        // list opens nothing.
        pendingMemberId = 0;
        for (MemberItem member : members) {
            if (member.memberId == memberId) {
                FragmentUtil.add(activity, MemberDetailsFragment.newInstance(member), true);
            }
        }
    }

    public void onMemberChangedReminder(int memberId, Calendar reminderDate) {
        if (members != null) {
            for (MemberItem member : members) {
                if (MemberListAdapter.changeReminder(member, memberId, reminderDate)) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
