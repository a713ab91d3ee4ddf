package com.pridalor.nm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.slider.Slider;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.ChatMember;
import com.pridalor.nm.model.ChatRankGroup;
import com.pridalor.nm.model.rest.response.Rank;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.HelpViewFirstTimeUtil;
import com.pridalor.nm.util.SuccessTipsUtil;
import com.pridalor.nm.view.ChatCustomFragment;
import com.pridalor.nm.view.ChatListFragment;
import com.pridalor.nm.view.ChatSendBirdWrapperFragment;
import com.pridalor.nm.view.ChatSettingsFragment;
import com.pridalor.nm.view.ChatSettingsMembersFragment;
import com.pridalor.nm.view.adapter.ChatAdapter;
import com.pridalor.nm.view.adapter.ChatListMemberSettingsAdapter;
import com.pridalor.nm.view.adapter.ChatNewMembersListAdapter;
import com.pridalor.nm.view.adapter.ChatRankGroupListAdapter;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.Member;
import com.sendbird.android.SendBird;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Chat list, new chat, conversation, settings, members and the UIKit wrapper, on the SendBird stand-in. */
public class ChatFlowTest extends AppTestBase {
    private static final String ALEX = "sendbird_group_channel_alex_dana";

    @Test
    public void listShowsOwnChannelsAndSearchesByName() {
        openChatList();
        View list = top().getView();
        assertTrue(showsText(list, "Launch team"));
        assertFalse(showsText(list, "Blair and Alex"));
        type(R.id.et_search_list, "launch");
        click(R.id.btn_right);
        waitUntil("search result", () -> !showsText(list, "Alex Rivera"));
        assertTrue(showsText(list, "Launch team"));
    }

    @Test
    public void newChatWithOneMemberOpensNewChannel() {
        openNewChat();
        tap(find("Bea Stone"));
        tap(sheet(R.id.tv_next));
        waitUntil("new chat", () -> top() instanceof ChatCustomFragment && showsText(top().getView(), "Bea Stone"));
        assertEquals(Arrays.asList("u101", "u202"), memberIds(channel(top().getArguments().getString("channelUrl"))));
    }

    @Test
    public void conversationShowsSendsAndReceives() {
        View chat = openChat("Alex Rivera");
        assertTrue(showsText(chat, "Are you coming to the launch evening?"));
        type(R.id.edittext_chat, "On my way");
        click(R.id.button_chat_send);
        waitUntil("sent", () -> showsText(chat, "On my way"));
        assertEquals("", ((EditText) chat.findViewById(R.id.edittext_chat)).getText().toString());
        SendBird.postMessageAsOtherUser(ALEX, "u102", "Parking is free");
        waitUntil("received", () -> showsText(chat, "Parking is free"));
    }

    @Test
    public void settingsRenameMuteAndLeave() {
        View chat = openSettings("Launch team");
        View settings = top().getView();
        assertTrue(showsText(settings, "3"));
        click(R.id.edit_title_group_chat);
        type(R.id.et_chat_title_settings, "Launch crew");
        click(R.id.btn_done);
        waitUntil("new title", () -> "Launch crew".contentEquals(((TextView) chat.findViewById(R.id.tv_chat_title)).getText()));
        String url = top().getArguments().getString("groupChannelUrl");
        assertEquals("Launch crew", channel(url).getName());

        settings.findViewById(R.id.switch_notification_chat_settings).performClick();
        idle();
        assertEquals(GroupChannel.PushTriggerOption.OFF, channel(url).getMyPushTriggerOption());

        click(R.id.layout_delete_chat_settings);
        tap(find("OK"));
        waitUntil("back at the list", () -> top() instanceof ChatListFragment && !showsText(top().getView(), "Launch crew"));
        assertFalse(memberIds(channel(url)).contains("u101"));
    }

    @Test
    public void muteToggleFailingOfflineRevertsOnce() {
        openSettings("Launch team");
        SwitchCompat mute = top().getView().findViewById(R.id.switch_notification_chat_settings);
        SendBird.disconnect(() -> { });
        mute.performClick();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 100 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
        assertTrue(looper.isIdle());
        assertFalse(mute.isChecked());
    }

    @Test
    public void settingsListsChannelMembers() {
        openSettings("Launch team");
        click(R.id.r_view_group_chat_settings);
        assertTrue(top() instanceof ChatSettingsMembersFragment);
        View members = top().getView();
        waitUntil("members", () -> showsText(members, "Bea Stone") && showsText(members, "Carl Nguyen"));
        assertTrue(showsText(members, Globals.userName));
    }

    @Test
    public void wrapperShowsChannelAndRelaysSends() {
        openChatList();
        ChatSendBirdWrapperFragment wrapper = ChatSendBirdWrapperFragment.newInstance(ALEX);
        int[] updates = {0};
        wrapper.setListener(() -> updates[0]++);
        FragmentUtil.add(activity, wrapper, true);
        View view = wrapper.getView();
        waitUntil("channel", () -> showsText(view, "Alex Rivera") && showsText(view, "Alex Rivera: Great, see you there!"));
        assertTrue(((TextView) view.findViewById(R.id.tv_chat_last_seen)).getText().toString().startsWith("Last seen "));
        ((EditText) view.findViewById(android.R.id.edit)).setText("See you");
        view.findViewById(android.R.id.button1).performClick();
        waitUntil("sent", () -> showsText(view, Globals.userName + ": See you"));
        assertEquals(1, updates[0]);
    }

    @Test
    public void memberListPagesToTheLastPageOnceAndSearchesByName() {
        openNewChat();
        RecyclerView rv = (RecyclerView) item(find("Bea Stone")).getParent();
        assertEquals("A", ((TextView) rv.getChildAt(0).findViewById(R.id.tv_chat_alphabet)).getText().toString());
        // 12 members of 5 per page, each under its own letter
        for (int count : new int[]{20, 24, 24}) {
            rv.smoothScrollBy(0, 5000);
            advanceClock();
            waitUntil("page", () -> rv.getAdapter().getItemCount() == count);
        }
        ((EditText) sheet(R.id.et_search_list)).setText("ra");
        idle();
        assertEquals(2, rv.getAdapter().getItemCount());
        assertNotNull(find("Ivo Kral"));
    }

    @Test
    public void rankPickerPagesEachMemberOnce() {
        RecyclerView rv = pageAssociates();
        idle();
        assertEquals(12, rv.getAdapter().getItemCount());
    }

    @Test
    public void rankAfterPagingAnotherOpensFromItsFirstPage() {
        pageAssociates();
        advanceClock();
        tap(sheet(R.id.tv_cancel_label));
        tap(find("Gold (3)"));
        waitUntil("Gold picker", () -> find("Lars Holm") != null);
    }

    @Test
    public void reopenedRankShowsItsPicksOnceAndUntickTakes() {
        filterAssociatesAndGold();
        tap(find("Gold (3)"));
        waitUntil("Gold picker", () -> find("Lars Holm") != null);
        assertEquals("(3 selected)", selectedInPicker());
        tap(sheet(R.id.tv_next));
        advanceClock();
        tap(find("Gold (3)"));
        waitUntil("Gold picker again", () -> find("Lars Holm") != null);
        assertEquals("(3 selected)", selectedInPicker());
        tap(find("Hana Sato"));
        assertEquals("(2 selected)", selectedInPicker());
        tap(sheet(R.id.iv_member_check_all));
        assertEquals("(3 selected)", selectedInPicker());
    }

    @Test
    public void rankChipOpensItsOwnRanksMembers() {
        filterAssociatesAndGold();
        tap(find("Gold (3)"));
        waitUntil("Gold picker", () -> find("Lars Holm") != null);
        tap(sheet(R.id.tv_next));
        advanceClock();
        tap(find("Associate (6)"));
        waitUntil("Associate picker", () -> find("Jade Fox") != null);
        tap(sheet(R.id.tv_next));
        advanceClock();
        tap(find("Gold"));
        waitUntil("Gold picker from its chip", () -> find("Lars Holm") != null);
        assertNull(find(sheet(R.id.rv_chat_members), "Bea Stone"));
        assertEquals("(3 selected)", selectedInPicker());
    }

    @Test
    public void filterSheetKeepsAppliedRanksAndLevelAfterPickerDone() {
        filterAssociatesAndGold();
        tap(find("Gold (3)"));
        waitUntil("Gold picker", () -> find("Lars Holm") != null);
        tap(sheet(R.id.tv_next));
        advanceClock();
        tap(find("Filter"));
        assertTrue(((CheckBox) find("Gold")).isChecked());
        find("Associate").performClick();
        tap(sheet(R.id.btn_apply));
        // still level 4: the three Gold members
        waitUntil("Gold alone", () -> find("Gold (3)") != null && find("Associate (6)") == null);
    }

    @Test
    public void resetFilterReloadsMembersFromTheFirstPage() {
        openNewChat();
        RecyclerView rv = (RecyclerView) sheet(R.id.rv_chat_members);
        rv.smoothScrollBy(0, 5000);
        advanceClock();
        waitUntil("page 2", () -> rv.getAdapter().getItemCount() == 20);
        tap(find("Filter"));
        find("Gold").performClick();
        ((Slider) sheet(R.id.slider_level)).setValue(4);
        tap(sheet(R.id.btn_apply));
        waitUntil("Gold group", () -> find("Gold (3)") != null);
        tap(find("Filter"));
        tap(sheet(R.id.btn_reset_filters));
        tap(sheet(R.id.btn_apply));
        waitUntil("first page again", () -> sheet(R.id.rv_chat_members) != rv && find(sheet(R.id.rv_chat_members), "Alex Rivera") != null);
    }

    @Test
    public void rankAndLevelFilterBuildsGroupsJoinedWithIndividualPicks() {
        openNewChat();
        tap(find("Bea Stone"));
        advanceClock();
        tap(find("Filter"));
        find("Gold").performClick();
        find("Silver").performClick();
        ((Slider) sheet(R.id.slider_level)).setValue(2);
        tap(sheet(R.id.btn_apply));
        // level 2 leaves Alex and Hana of Gold, Carl of Silver
        waitUntil("rank groups", () -> find("Gold (2)") != null && find("Silver (1)") != null);
        EditText search = (EditText) sheet(R.id.et_search_list);
        search.setText("gol");
        idle();
        assertNull(find("Silver (1)"));
        tap(find("Gold (2)"));
        waitUntil("rank picker", () -> find("(2 selected)") != null && find("Hana Sato") != null);
        tap(sheet(R.id.tv_next));
        assertNotNull(find("(3 selected)"));
        advanceClock();
        tap(sheet(R.id.tv_next));
        tap(sheet(R.id.tv_create));
        assertNotNull(find("Group Name is required"));
        tap(find("OK"));
        ((EditText) sheet(R.id.et_chat_name)).setText("Gold team");
        advanceClock();
        tap(sheet(R.id.tv_create));
        waitUntil("group chat", () -> top() instanceof ChatCustomFragment && showsText(top().getView(), "Gold team"));
        assertEquals(Arrays.asList("u101", "u202", "u102", "u208"), memberIds(channel(top().getArguments().getString("channelUrl"))));
    }

    @Test
    public void oneToOneChatWithExistingPartnerReusesChannel() {
        openNewChat();
        tap(find("Alex Rivera"));
        tap(sheet(R.id.tv_next));
        waitUntil("existing chat", () -> top() instanceof ChatCustomFragment && showsText(top().getView(), "Great, see you there!"));
        assertEquals(ALEX, top().getArguments().getString("channelUrl"));
    }

    @Test
    public void olderMessagesPageInOnceUntilHistoryStarts() {
        openChatList();
        for (int i = 1; i <= 65; i++) {
            SendBird.postMessageAsOtherUser(ALEX, "u102", "m" + i);
        }
        View chat = openChat("Alex Rivera");
        RecyclerView rv = chat.findViewById(R.id.reycler_chat);
        assertTrue(showsText(chat, "m65"));
        // 68 messages: pages of 30, 30 and 8, then nothing more
        for (int count : new int[]{30, 60, 68, 68}) {
            waitUntil("page", () -> rv.getAdapter().getItemCount() == count);
            rv.scrollToPosition(count - 1);
            idle();
            // a fling stopped at once: two scroll state changes while the oldest row shows
            rv.smoothScrollBy(0, -1);
            rv.stopScroll();
        }
        idle();
        assertEquals(68, rv.getAdapter().getItemCount());
        assertEquals(1717139000000L, ((ChatAdapter) rv.getAdapter()).getLastMessageTimeStamp());
    }

    @Test
    public void chatThatFailedToLoadTakesScrollAndSend() {
        openChatList();
        SendBird.disconnect(() -> { });
        View chat = openChatWithoutWaiting("Alex Rivera");
        idle();
        RecyclerView rv = chat.findViewById(R.id.reycler_chat);
        rv.smoothScrollBy(0, -1);
        rv.stopScroll();
        type(R.id.edittext_chat, "Hello");
        click(R.id.button_chat_send);
        assertEquals("Hello", ((EditText) chat.findViewById(R.id.edittext_chat)).getText().toString());
    }

    @Test
    public void messageArrivingBeforeTheFirstPageShows() {
        openChatList();
        View chat = openChatWithoutWaiting("Alex Rivera");
        SendBird.postMessageAsOtherUser(ALEX, "u102", "Just now");
        waitUntil("first page", () -> showsText(chat, "Just now"));
    }

    @Test
    public void unreadMarkFollowsOthersMessagesAndOpening() {
        openChatList();
        assertEquals(View.VISIBLE, unreadMark("Alex Rivera"));
        openChat("Alex Rivera");
        type(R.id.edittext_chat, "Thanks");
        click(R.id.button_chat_send);
        click(R.id.rl_back);
        assertTrue(top() instanceof ChatListFragment);
        assertEquals(View.INVISIBLE, unreadMark("Alex Rivera"));
        assertEquals(View.VISIBLE, unreadMark("Launch team"));
        SendBird.postMessageAsOtherUser(ALEX, "u102", "Still there?");
        click(R.id.btn_left);
        assertEquals(View.VISIBLE, unreadMark("Alex Rivera"));
    }

    @Test
    public void channelWithoutMessagesShowsNoOtherChannelsLastMessage() {
        openChatList();
        GroupChannel.createChannelWithUserIds(Arrays.asList("u203"), false, "Quiet room", "", "", null, (c, e) -> { });
        type(R.id.et_search_list, "quiet");
        click(R.id.btn_right);
        // the only result takes the top row, which showed Alex Rivera's last message
        waitUntil("search result", () -> showsText(top().getView(), "Quiet room"));
        View row = listRow("Quiet room");
        assertEquals("", ((TextView) row.findViewById(R.id.tv_chat_content)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.tv_chat_date)).getText().toString());
    }

    @Test
    public void checkAllWhileSearchingKeepsTheHiddenMembers() {
        filterAssociatesAndGold();
        tap(find("Associate (6)"));
        waitUntil("Associate picker", () -> find("Jade Fox") != null);
        EditText search = (EditText) sheet(R.id.et_search_list);
        search.setText("fox");
        idle();
        tap(sheet(R.id.iv_member_check_all));
        search.setText("");
        idle();
        assertEquals(10, ((RecyclerView) sheet(R.id.rv_chat_members)).getAdapter().getItemCount());
    }

    @Test
    public void pageLoadedWhileSearchingKeepsTheHiddenMembers() {
        openNewChat();
        RecyclerView rv = (RecyclerView) item(find("Bea Stone")).getParent();
        EditText search = (EditText) sheet(R.id.et_search_list);
        search.setText("ra"); // Alex Rivera of page 1
        idle();
        rv.smoothScrollBy(0, 5000);
        advanceClock();
        waitUntil("page 2", () -> rv.getAdapter().getItemCount() == 11);
        search.setText("");
        idle();
        assertEquals(20, rv.getAdapter().getItemCount());
    }

    /** Rows bound again, as on scrolling, to an entry without a picture: nothing of the earlier entry stays. */
    @Test
    public void reboundRowsKeepNoEarlierPictureOrEntry() {
        openChatList();
        String picture = host() + "nm/public/images/member_201.png";
        SendBird.updateCurrentUserInfo(null, picture, e -> { });
        ChatListMemberSettingsAdapter settingsMembers = new ChatListMemberSettingsAdapter();
        settingsMembers.insertMemberList(new ArrayList<>(channel("sendbird_group_channel_launch_team").getMembers()));
        View row = rebind(settingsMembers, 1, R.id.iv_chat_group_icon);
        assertNull(((ImageView) row.findViewById(R.id.iv_chat_group_icon)).getDrawable());

        ChatMember alex = new ChatMember("Alex", "Rivera", "u102", picture, 1, 1, "3");
        ChatMember bea = new ChatMember("Bea", "Stone", "u202", null, 1, 1, "1");
        ChatNewMembersListAdapter members = new ChatNewMembersListAdapter(activity, m -> { });
        members.setMemberList(new ArrayList<>(Arrays.asList(alex, bea, new ChatMember("Carl", "Nguyen", "u203", "", 1, 2, "2"))));
        String[] names = {"Alex Rivera", "Bea Stone", "Carl Nguyen"};
        for (int position = 1; position <= 2; position++) {
            row = rebind(members, position, R.id.iv_chat_member_profile);
            assertNull(((ImageView) row.findViewById(R.id.iv_chat_member_profile)).getDrawable());
            assertEquals(names[position], ((TextView) row.findViewById(R.id.tv_chat_member_name)).getText().toString());
        }

        List<ChatRankGroup> picked = new ArrayList<>();
        ChatRankGroupListAdapter groups = new ChatRankGroupListAdapter(picked::add);
        ChatRankGroup associates = new ChatRankGroup(new Rank(1, "Associate"), new ArrayList<>(Arrays.asList(bea)));
        groups.setChatList(Arrays.asList(new ChatRankGroup(new Rank(3, "Gold"), new ArrayList<>(Arrays.asList(alex))), associates));
        row = rebind(groups, 1, R.id.iv_chat_group_icon);
        assertNull(((ImageView) row.findViewById(R.id.iv_chat_group_icon)).getDrawable());
        assertEquals("Associate (1)", ((TextView) row.findViewById(R.id.tv_chat_group_title)).getText().toString());
        row.performClick();
        assertEquals(Arrays.asList(associates), picked);
    }

    /** Binds a new row to position 0 until its picture shows, then to the given position. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private View rebind(RecyclerView.Adapter adapter, int position, int pictureId) {
        RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(activity), adapter.getItemViewType(0));
        ImageView picture = row.itemView.findViewById(pictureId);
        adapter.bindViewHolder(row, 0);
        waitUntil("picture", () -> {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            return picture.getDrawable() != null;
        });
        adapter.bindViewHolder(row, position);
        return row.itemView;
    }

    private void openChatList() {
        activateAndLogin();
        // the tip (heartbeat reply) may come after the first-time help: both go before the chat list
        waitUntil("tip and help", () -> HelpViewFirstTimeUtil.hasSeenView(activity) && !SuccessTipsUtil.shouldDisplayTip(activity));
        Lib.returnToMainView(activity);
        activity.menuCB("chat1", "", null, "Chat", "");
        waitUntil("chat list", () -> top() instanceof ChatListFragment && showsText(top().getView(), "Alex Rivera"));
    }

    private void openNewChat() {
        openChatList();
        click(R.id.add_chat);
        waitUntil("members", () -> find("Bea Stone") != null);
    }

    /** Filters by Associate and Gold at every level: six Associates fill more than a page of 5, three Gold fit one. */
    private void filterAssociatesAndGold() {
        openNewChat();
        tap(find("Filter"));
        find("Associate").performClick();
        find("Gold").performClick();
        ((Slider) sheet(R.id.slider_level)).setValue(4);
        tap(sheet(R.id.btn_apply));
        waitUntil("rank groups", () -> find("Associate (6)") != null && find("Gold (3)") != null);
    }

    /** Opens the Associate picker (page 1: five members under five letters) and pages in the sixth. */
    private RecyclerView pageAssociates() {
        filterAssociatesAndGold();
        tap(find("Associate (6)"));
        waitUntil("Associate picker", () -> find("Jade Fox") != null);
        RecyclerView rv = (RecyclerView) sheet(R.id.rv_chat_members);
        assertEquals(10, rv.getAdapter().getItemCount());
        rv.smoothScrollBy(0, 5000);
        advanceClock();
        waitUntil("page 2", () -> find("Kim Lee") != null);
        return rv;
    }

    private static String selectedInPicker() {
        return ((TextView) sheet(R.id.tv_count_selected)).getText().toString();
    }

    private View openChat(String name) {
        if (!(top() instanceof ChatListFragment)) {
            openChatList();
        }
        tap(listRow(name));
        assertTrue(top() instanceof ChatCustomFragment);
        View chat = top().getView();
        waitUntil("messages", () -> ((RecyclerView) chat.findViewById(R.id.reycler_chat)).getAdapter() != null);
        return chat;
    }

    /** Taps the chat's row and returns its screen before the channel and its first page arrive. */
    private View openChatWithoutWaiting(String name) {
        View v = find(top().getView().findViewById(R.id.rv_chats), name);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        assertTrue(top() instanceof ChatCustomFragment);
        return top().getView();
    }

    private View openSettings(String name) {
        View chat = openChat(name);
        click(R.id.iv_settings_icon);
        assertTrue(top() instanceof ChatSettingsFragment);
        waitUntil("settings", () -> showsText(top().getView(), name));
        return chat;
    }

    private int unreadMark(String name) {
        idle();
        return listRow(name).findViewById(R.id.iv_icon_status).getVisibility();
    }

    private View listRow(String name) {
        return item(find(top().getView().findViewById(R.id.rv_chats), name));
    }

    /** The list row holding this view. */
    private static View item(View v) {
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Clicks the view or the nearest ancestor that takes clicks. */
    private void tap(View v) {
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
    }

    private GroupChannel channel(String url) {
        GroupChannel[] found = new GroupChannel[1];
        GroupChannel.getChannel(url, (c, e) -> found[0] = c);
        idle();
        return found[0];
    }

    private static List<String> memberIds(GroupChannel channel) {
        List<String> ids = new ArrayList<>();
        for (Member m : channel.getMembers()) {
            ids.add(m.getUserId());
        }
        return ids;
    }

    /** The shown views of the open dialogs, newest first. */
    private static List<View> dialogs() {
        List<View> roots = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                roots.add(0, d.getWindow().getDecorView());
            }
        }
        return roots;
    }

    private static View sheet(int id) {
        for (View root : dialogs()) {
            View v = root.findViewById(id);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private static View find(String text) {
        for (View root : dialogs()) {
            View v = find(root, text);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }
}
