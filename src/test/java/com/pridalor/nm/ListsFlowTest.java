/*
 * Robolectric tests that drive the app's list screens (alerts, events, members, samples, three-way
 * calls) and its send view through the activity, then check row counts, dialog messages and the
 * intents the app starts. Most tests first call activateAndLogin or launch from AppTestBase and
 * then open a screen through menuCB. Private helpers lay out the top fragment's list so its rows
 * exist, click a shown view by its exact text, find the newest showing dialog that holds a given
 * view, and take the next started activity. Globals.firstTimeSendSms is static state shared across
 * tests, so tests that send SMS set it first.
 */
package com.pridalor.nm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.model.AlertItem;
import com.pridalor.nm.model.ChatMember;
import com.pridalor.nm.model.InvitationItem;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.model.Person;
import com.pridalor.nm.model.SendViews;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.view.AlertListFragment;
import com.pridalor.nm.view.EventDetailsFragment;
import com.pridalor.nm.view.EventListFragment;
import com.pridalor.nm.view.MemberDetailsFragment;
import com.pridalor.nm.view.MemberEditFragment;
import com.pridalor.nm.view.SamplesFragment;
import com.pridalor.nm.view.SendFragment;
import com.pridalor.nm.view.WebPageFragment;
import com.pridalor.nm.view.adapter.AlertListAdapter;
import com.pridalor.nm.view.adapter.ChatNewMembersListAdapter;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ListsFlowTest extends AppTestBase {

    /** The top screen's list, laid out. */
    private RecyclerView list() {
        // A RecyclerView creates no view holders until it is measured and laid out, so without
        // this findViewHolderForAdapterPosition would return null; the 720 by 2000 size only has
        // to fit the rows the tests touch.
        RecyclerView rv = top().getView().findViewById(R.id.rv_screen_list);
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 2000);
        return rv;
    }

    /**
     * Returns -1 while no adapter is attached, so a waitUntil on rows() == n keeps polling instead
     * of mistaking an unloaded list for an empty one.
     */
    private int rows() {
        RecyclerView.Adapter<?> a = list().getAdapter();
        return a == null ? -1 : a.getItemCount();
    }

    /**
     * Throws a NullPointerException if row i has no laid-out view holder, for example when it
     * falls below the 2000-pixel height.
     */
    private void tapRow(int i) {
        list().findViewHolderForAdapterPosition(i).itemView.performClick();
        idle();
    }

    /** Clicks the shown view under root with exactly this text. */
    private boolean clickText(View root, String text) {
        if (root == null || !root.isShown()) return false;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            advanceClock();
            root.performClick();
            idle();
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (clickText(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private void tap(String text) {
        assertTrue(text, clickText(top().getView(), text));
    }

    /** The latest shown dialog holding this view. */
    private Dialog dialog(int viewId) {
        // Walks from the newest dialog back to the oldest and skips any that are no longer
        // showing, so a cancelled dialog never shadows a newer one; returns null when none match.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(viewId) != null) return shown.get(i);
        }
        return null;
    }

    private String dialogText() {
        // Returns an empty string rather than null when no message dialog is showing, so
        // startsWith and contains checks inside waitUntil just keep polling.
        Dialog d = dialog(R.id.core_dialog_msg);
        return d == null ? "" : ((TextView) d.findViewById(R.id.core_dialog_msg)).getText().toString();
    }

    /** Waits for the chat app sheet and presses its start button. */
    private void startChatApp() {
        // The sheet is looked up again after the clock moves, because the first lookup only serves
        // the wait condition.
        waitUntil("chat sheet", () -> dialog(R.id.send_to_chat_start_btn) != null);
        advanceClock();
        dialog(R.id.send_to_chat_start_btn).findViewById(R.id.send_to_chat_start_btn).performClick();
    }

    private Intent started(String what) {
        // getNextStartedActivity removes the intent it returns, so the next call waits for a later
        // launch rather than seeing this one again.
        waitUntil(what, () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private void open(String action, int rows) {
        // Opens the screen for the action through the same callback the menu uses, then waits for
        // the exact row count, which also proves the server reply has been bound.
        activity.menuCB(action, null, null, "List", null);
        idle();
        waitUntil(action, () -> rows() == rows);
    }

    @Test
    public void alertListOpensDeletesAndFilters() {
        activateAndLogin();
        // Three alerts load; the steps below go from three rows to two after Delete, to one under
        // the read filter, and to zero after the broadcast.
        open("alerts", 3);
        tapRow(0); // alert 1, which the server then counts as read
        assertTrue(top() instanceof WebPageFragment);
        WebView web = top().getView().findViewById(R.id.wv_web_page);
        waitUntil("alert page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        activity.onBackPressed();
        idle();
        assertTrue(top() instanceof AlertListFragment);

        // A long press on the third row brings up the actions that include Delete.
        list().findViewHolderForAdapterPosition(2).itemView.performLongClick();
        tap("Delete");
        waitUntil("deleted", () -> rows() == 2);

        tap("Filter");
        // The filter options are the first child of the action scroll view; check(3) selects the
        // radio button whose view id is 3, which leaves one row.
        RadioGroup group = (RadioGroup) ((ViewGroup) activity.findViewById(R.id.ns_action_scroll)).getChildAt(0);
        group.check(3);
        click(R.id.btn_apply);
        waitUntil("read alerts", () -> rows() == 1);

        // Deleting alert 1 by broadcast, with no tap on the list, removes the one row the read
        // filter still shows.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("MSG_ALERT_DELETE").putExtra("MSG_ALERT_ID", 1));
        idle();
        assertEquals(0, rows());
    }

    /** One row bound as the more-alerts entry, then an alert, then the entry again (recycled on scrolling). */
    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void recycledAlertRowShowsAndReportsOnlyItsOwnEntry() {
        launch();
        List<Integer> reported = new ArrayList<>();
        // The listener records every position it receives, so any click that reaches it shows up
        // in reported.
        AlertListAdapter adapter = new AlertListAdapter(activity, (alert, position, gesture) -> reported.add(position));
        AlertItem more = new AlertItem();
        more.moreAlertsItem = true;
        adapter.setList(new ArrayList<>(Arrays.asList(new AlertItem(), more)));
        // The raw type lets the test call createViewHolder and bindViewHolder with the holder it
        // made itself, as a recycling RecyclerView would.
        RecyclerView.Adapter rows = adapter;
        FrameLayout parent = new FrameLayout(activity);
        RecyclerView.ViewHolder row = rows.createViewHolder(parent, 0);
        parent.addView(row.itemView);
        rows.bindViewHolder(row, 1);
        // Binding the plain alert after the more-alerts entry checks that the more text set by the
        // earlier binding gets hidden again.
        rows.bindViewHolder(row, 0);
        assertEquals(View.GONE, row.itemView.findViewById(R.id.alertListMoreTV).getVisibility());
        // Rebinding to the more-alerts entry must also drop the click handling the alert binding
        // set up, so neither gesture below should be reported.
        rows.bindViewHolder(row, 1);
        row.itemView.performClick();
        row.itemView.performLongClick();
        assertEquals(0, reported.size());
    }

    @Test
    public void eventDetailsAttendFlipsState() {
        activateAndLogin();
        open("events", 3);
        tapRow(0);
        assertTrue(top() instanceof EventDetailsFragment);
        tap("Attend");
        // The attend reply names the event, and the button then reads "Not attending".
        waitUntil("attend reply", () -> dialogText().startsWith("You are attending Product launch evening"));
        assertTrue(showsText(top().getView(), "Not attending"));
    }

    @Test
    public void calendarFileOpensInCalendarApp() throws Exception {
        activateAndLogin();
        // The file sits in the cache directory so FileProvider can build a content URI for it
        // under the app's authority.
        File file = new File(activity.getCacheDir(), "event.ics");
        Uri uri = FileProvider.getUriForFile(activity, activity.getString(R.string.file_provider_authority), file);
        ResolveInfo calendar = new ResolveInfo();
        calendar.activityInfo = new android.content.pm.ActivityInfo();
        calendar.activityInfo.packageName = "com.example.calendar";
        calendar.activityInfo.name = "Calendar";
        // Registers a calendar app for the VIEW intent on that URI so the package manager has a
        // target for it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, uri), calendar);
        activity.addEventToCalendar(12);
        Intent chooser = started("calendar chooser");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the VIEW intent, and the inner intent carries the FileProvider URI
        // instead of a file path.
        assertEquals(uri, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("Training Saturday"));
    }

    /** Events list, first event, Invite: the send view with the person entered. */
    private void inviteFromEvent() {
        // Opens the events list only when it is not already on top; the wait below still runs
        // because a list reopened by the app may still be loading.
        if (!(top() instanceof EventListFragment)) open("events", 3);
        waitUntil("events", () -> rows() == 3);
        tapRow(0);
        tap("Invite");
        waitUntil("send view", () -> top() instanceof SendFragment);
        type(R.id.et_send_first_name, "Pat");
        type(R.id.et_send_phone, "+15550009999");
        type(R.id.et_send_email, "pat@example.com");
        ((CheckBox) activity.findViewById(R.id.cb_send_consent)).setChecked(true);
    }

    @Test
    public void inviteBySmsAsksFirstTimeOnce() {
        activateAndLogin();
        // Forces the first-time SMS prompt, since an earlier test may have cleared this static
        // flag.
        Globals.firstTimeSendSms = true;
        inviteFromEvent();
        tap("SMS");
        waitUntil("first-time prompt", () -> dialogText().contains("messaging app will open"));
        assertTrue(clickText(dialog(R.id.core_dialog_buttons).findViewById(R.id.core_dialog_buttons), activity.getString(R.string.YES_LBL_TAG)));
        Intent sms = started("sms");
        // Uri.encode turns the leading plus into %2B, so the SMS URI holds the encoded number.
        assertEquals("smsto:" + Uri.encode("+15550009999"), sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").startsWith("Hi Pat, join me at Product launch evening"));
        // Accepting the prompt clears the flag, so the second invite below goes straight to the
        // messaging app.
        assertFalse(Globals.firstTimeSendSms);

        inviteFromEvent(); // the reply's finishing action has reopened the events list
        tap("SMS");
        assertEquals("smsto:" + Uri.encode("+15550009999"), started("second sms").getDataString());
        assertFalse(dialogText().contains("messaging app will open"));
    }

    @Test
    public void inviteByEmailAndChatApp() {
        activateAndLogin();
        inviteFromEvent();
        tap("E-mail");
        Intent mail = started("e-mail");
        // The recipient travels in EXTRA_EMAIL, so the mailto URI itself stays bare.
        assertEquals("mailto:", mail.getDataString());
        assertEquals("pat@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Join me at Product launch evening", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // The WhatsApp option is only expected once its package is installed.
        installApp("com.whatsapp");
        inviteFromEvent();
        tap("WhatsApp");
        startChatApp();
        Intent chat = started("whatsapp");
        assertEquals("com.whatsapp", chat.getPackage());
        // The WhatsApp link drops the plus from the phone number and encodes the space in the text
        // as %20.
        assertTrue(chat.getDataString().startsWith("https://api.whatsapp.com/send?phone=15550009999&text=Hi%20Pat"));
    }

    private void installApp(String packageName) {
        // Registers a bare package with the shadow package manager so the app finds it installed
        // when it queries.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void memberDetailsAndReminder() {
        activateAndLogin();
        open("members", 12);
        tapRow(0);
        assertTrue(top() instanceof MemberDetailsFragment);
        assertTrue(showsText(top().getView(), "Alex Rivera"));
        tap("Reminder");
        tap("Set reminder");
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("reminder reply", () -> dialogText().startsWith("You will be reminded about Alex Rivera"));
        assertTrue(top() instanceof MemberEditFragment);
        // The greedy pattern keeps the text after the last " on " up to the final period, so "You
        // will be reminded about Alex Rivera on X." gives "X".
        String date = dialogText().replaceAll(".* on (.*)\\.$", "$1");
        assertTrue(((TextView) top().getView().findViewById(R.id.tv_screen_text)).getText().toString().endsWith("Reminder: " + date));
    }

    @Test
    public void samplesSendThroughShare() {
        activateAndLogin();
        // Clears the first-time flag so SMS starts the messaging app with no prompt.
        Globals.firstTimeSendSms = false;
        open("samples", 3);
        tapRow(0);
        assertTrue(top() instanceof SendFragment);
        // The first sample's send view shows the person entry section.
        assertTrue(top().getView().findViewById(R.id.ll_send_entry).isShown());

        FragmentUtil.add(activity, SamplesFragment.newInstance("SKU-200", "202", "US", "en-US"), true);
        // A sample opened with its own parameters goes to a send view without the entry section,
        // and its SMS goes to that sample's recipient.
        waitUntil("send view for the sample", () -> top() instanceof SendFragment && !top().getView().findViewById(R.id.ll_send_entry).isShown());
        tap("SMS");
        Intent sms = started("sms");
        assertEquals("smsto:" + Uri.encode("+15550100202"), sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").startsWith("Hi Bea, a Tea sampler sample is on its way to you."));
    }

    @Test
    public void threeWayCallsList() {
        activateAndLogin();
        open("threeWayCalls", 2);
        assertTrue(showsText(list(), "Call with Bea Stone"));
    }

    @Test
    public void shareMediaToChatApp() {
        activateAndLogin();
        installApp("org.telegram.messenger");
        MemberItem member = new MemberItem();
        member.memberId = 203;
        member.firstName = "Carl";
        boolean[] closed = {false};
        // The last argument is a callback; the test records in closed that it has run.
        activity.onShare("video", "en-US", null, member, false, new JSONObject(), true, false, () -> closed[0] = true);
        idle();
        assertTrue(showsText(top().getView(), "To: Carl"));
        tap("Telegram");
        startChatApp();
        // The callback has already run once the chat app is started, before the intent is checked.
        assertTrue(closed[0]);
        Intent chat = started("telegram");
        assertEquals("org.telegram.messenger", chat.getPackage());
        assertTrue(chat.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hi Carl"));
    }

    private void refused(String message) {
        // Cancelling the dialog after the check stops the next dialogText call from reading this
        // old message.
        assertEquals(message, dialogText());
        dialog(R.id.core_dialog_msg).cancel();
        idle();
    }

    @Test
    public void sendViewChecksPersonAndConsentAndTakesPickedContact() throws Exception {
        launch();
        List<HashMap<String, Object>> sent = new ArrayList<>();
        ArrayList<SendViews> views = new ArrayList<>();
        views.add(new SendViews("prospect_entry_view", null));
        views.add(new SendViews("prospect_confirmation_view", new JSONObject()));
        views.add(new SendViews("send_method_view", null));
        // The first confirmation view has no showProspectConsent key, so the consent box stays
        // hidden and a name with a phone is enough to send.
        SendFragment.show(activity, "Invite", views, true, true, (info, f) -> sent.add(info));
        idle();
        assertFalse(activity.findViewById(R.id.cb_send_consent).isShown());
        type(R.id.et_send_first_name, "Pat");
        type(R.id.et_send_phone, "+15550009999");
        tap("SMS"); // no consent asked: accepted, and the view closes
        assertEquals(1, sent.size());
        assertFalse(top() instanceof SendFragment);

        // With showProspectConsent set, the consent box is shown and sending needs both a person
        // and consent.
        views.set(1, new SendViews("prospect_confirmation_view", new JSONObject().put("showProspectConsent", true)));
        SendFragment.show(activity, "Invite", views, true, false, (info, f) -> sent.add(info));
        idle();
        String enterPerson = activity.getString(R.string.LISTS_ENTER_PERSON_MSG);
        tap("SMS");
        refused(enterPerson);
        type(R.id.et_send_first_name, "Pat");
        tap("SMS");
        // A first name alone is still refused as no person entered.
        refused(enterPerson);
        type(R.id.et_send_email, "pat@example.com");
        tap("SMS");
        // With a first name and an e-mail, the person check passes and only the missing consent
        // blocks sending.
        refused(activity.getString(R.string.LISTS_CONSENT_NEEDED_MSG));
        // None of the refused attempts reached the send callback.
        assertEquals(1, sent.size());

        Person person = new Person();
        person.firstName = "Ann";
        person.lastName = "Lee";
        person.phone = "+15550001111";
        person.email = "ann@example.com";
        // A Person broadcast on the "12345" action fills the entry fields, and the values reach
        // the invitation item.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("12345").putExtra("Person", person));
        idle();
        ((CheckBox) activity.findViewById(R.id.cb_send_consent)).setChecked(true);
        tap("Telegram");
        HashMap<String, Object> info = sent.get(1);
        // Telegram's method tag is 10, the same number sendMethodAppNames maps to "Telegram".
        assertEquals(10, info.get("methodApp"));
        InvitationItem invitation = (InvitationItem) info.get("invitationItem");
        assertEquals("Ann Lee +15550001111 ann@example.com true", invitation.firstName + " " + invitation.lastName + " "
                + invitation.phone + " " + invitation.email + " " + invitation.consent);
    }

    @Test
    public void sendMethodAppNames() {
        Context c = RuntimeEnvironment.getApplication();
        // Tags 2 and 11 have no app name and give an empty string, while 3, 7 and 10 are named.
        assertEquals("", SendFragment.getStringFromSendToMethodTag(c, 2));
        assertEquals("WhatsApp", SendFragment.getStringFromSendToMethodTag(c, 3));
        assertEquals("chat app", SendFragment.getStringFromSendToMethodTag(c, 7));
        assertEquals("Telegram", SendFragment.getStringFromSendToMethodTag(c, 10));
        assertEquals("", SendFragment.getStringFromSendToMethodTag(c, 11));
    }

    @Test
    public void newChatMemberSearchFilter() {
        // Filtering needs no context, so null works here.
        ChatNewMembersListAdapter adapter = new ChatNewMembersListAdapter(null, m -> { });
        // The list mixes String letter headers with members, five entries in all.
        adapter.setMemberList(new ArrayList<>(Arrays.asList("A", new ChatMember("Anna", "Berg", "u1", null, 1, 1, ""),
                "D", new ChatMember("Dan", "Cole", "u2", null, 1, 1, ""), new ChatMember("Eve", "Stone", "u3", null, 1, 1, ""))));
        adapter.filter("AN"); // either name, any case; no letter headers
        // Only Anna and Dan contain "an"; the headers are dropped.
        assertEquals(2, adapter.getItemCount());
        adapter.filter("stone");
        // Only Eve matches, through her last name.
        assertEquals(1, adapter.getItemCount());
        adapter.filter("");
        // An empty filter brings back all five entries, headers included.
        assertEquals(5, adapter.getItemCount());
    }
}
