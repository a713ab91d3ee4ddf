/*
 * Exercises push handling end to end: push() feeds key/value pairs to a fresh
 * NmFirebaseMessagingService as a RemoteMessage, and the result depends on the app's state. With
 * the activity open, a dialog is kept in the static Globals.notificationDialog, whose button row
 * buttons() reads and tap() clicks. With the activity paused, a system notification is posted
 * instead, and its intent reaches handleIntent, which handle() calls directly. The ACTIONS and
 * ACTION_INFO extras decide which action buttons appear and where each one leads.
 */
package com.pridalor.nm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.service.NmFirebaseMessagingService;
import com.pridalor.nm.view.EventDetailsFragment;
import com.pridalor.nm.view.MemberDetailsFragment;
import com.pridalor.nm.view.SendFragment;
import com.pridalor.nm.view.StartupActivity;
import com.pridalor.nm.view.WebPageFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationsTest extends AppTestBase {
    /**
     * A valid ACTION_INFO payload for the event actions; the id is numeric, unlike the "x" used
     * later to test rejection.
     */
    private static final String EVENT_INFO = "{\"eventId\":\"11\"}";
    /**
     * A member payload carrying country and language, which the push dialog needs before it offers
     * a sample button.
     */
    private static final String MEMBER_INFO = "{\"memberId\":\"201\",\"sku\":\"SKU-100\",\"country\":\"US\",\"language\":\"en\"}";

    @Before
    public void noEarlierDialog() {
        // The field is static and outlives each test, so a dialog left from an earlier test would
        // otherwise make buttons() report stale labels.
        Globals.notificationDialog = null;
    }

    /**
     * Builds an ACTIONS JSON array from identifier/label pairs, for example ("A", "B") becomes
     * [{"identifier":"A","btnLblTag":"B"}]; List.toString joins entries with ", ", which is still
     * valid JSON. Arguments must come in pairs, and an odd count throws. Values are inserted
     * without escaping.
     */
    private static String actions(String... identifierAndLabel) {
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < identifierAndLabel.length; i += 2) {
            entries.add("{\"identifier\":\"" + identifierAndLabel[i] + "\",\"btnLblTag\":\"" + identifierAndLabel[i + 1] + "\"}");
        }
        return entries.toString();
    }

    /**
     * Pairs alternate key and value; a repeated key keeps its last value, and an odd count throws.
     */
    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }

    private void push(String... keysAndValues) {
        // A new service instance is built for every push, so no state carries over between pushes
        // inside the service object.
        Robolectric.setupService(NmFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(map(keysAndValues)));
        idle();
    }

    /** The notification dialog's button labels, or null when none shows. */
    private List<String> buttons() {
        Dialog dialog = Globals.notificationDialog;
        // Null means no dialog, or a dismissed one, so callers can tell "nothing shown" apart from
        // a dialog with no buttons.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        LinearLayout layout = dialog.findViewById(R.id.core_dialog_buttons);
        List<String> labels = new ArrayList<>();
        // Labels come back in child order, and the tests compare that order exactly; every child
        // is assumed to be a TextView.
        for (int i = 0; i < layout.getChildCount(); i++) {
            labels.add(((TextView) layout.getChildAt(i)).getText().toString());
        }
        return labels;
    }

    private void tap(String label) {
        // Needs a dialog to be present and throws a NullPointerException when none exists; only
        // the first button whose text matches is clicked.
        LinearLayout layout = Globals.notificationDialog.findViewById(R.id.core_dialog_buttons);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (label.contentEquals(((TextView) layout.getChildAt(i)).getText())) {
                layout.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        // Reached only when no label matches, which turns a missing button into a test failure
        // rather than a silent no-op.
        throw new AssertionError("no button " + label);
    }

    private void pushAndTap(String actions, String info, String label) {
        // Starts each round from the main view, so the fragment opened by the previous tap cannot
        // satisfy the next wait by itself.
        Lib.returnToMainView(activity);
        push("MESSAGE", "m", "ALERT_ID", "2", "ACTIONS", actions, "ACTION_INFO", info);
        tap(label);
    }

    private List<String> choice(String actions, String info) {
        // Clearing first makes a push that shows no dialog return null instead of the previous
        // dialog's labels.
        Globals.notificationDialog = null;
        push("MESSAGE", "m", "ALERT_ID", "2", "ACTIONS", actions, "ACTION_INFO", info);
        return buttons();
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void handle(String... extras) {
        Intent intent = new Intent();
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // Sets the intent on the activity as well as passing it in, so the assertion below can
        // check that handling cleared it.
        activity.setIntent(intent);
        activity.handleIntent(intent);
        idle();
        assertNull(activity.getIntent());
    }

    private void waitForAlertPage(String title) {
        // The alert page counts as loaded only when the WebView's last loadDataWithBaseURL data
        // contains the title, not merely when the fragment is on top.
        waitUntil("alert page " + title, () -> top() instanceof WebPageFragment
                && shadowOf((WebView) top().getView().findViewById(R.id.wv_web_page)).getLastLoadDataWithBaseURL() != null
                && shadowOf((WebView) top().getView().findViewById(R.id.wv_web_page)).getLastLoadDataWithBaseURL().data.contains(title));
    }

    @Test
    public void pushWhileOpenShowsDialogWhoseViewOpensTheAlert() {
        activateAndLogin();
        push("MESSAGE", "Webinar tonight", "ALERT_ID", "2");
        Dialog dialog = Globals.notificationDialog;
        assertEquals(Arrays.asList("Close", "View"), buttons());
        assertEquals("Webinar tonight", dialogText(dialog, R.id.core_dialog_msg));
        // View must dismiss the dialog and then open alert 2's page.
        tap("View");
        assertFalse(dialog.isShowing());
        waitForAlertPage("Spring launch webinar");
    }

    @Test
    public void pushDialogEventButtonsDoTheirJobs() {
        activateAndLogin();
        // The content URI that the calendar action is expected to offer: event.ics in the cache
        // directory, served through the app's FileProvider authority.
        Uri ics = FileProvider.getUriForFile(activity, activity.getString(R.string.file_provider_authority), new File(activity.getCacheDir(), "event.ics"));
        ResolveInfo calendarApp = new ResolveInfo();
        calendarApp.activityInfo = new ActivityInfo();
        calendarApp.activityInfo.packageName = "org.example.calendar";
        calendarApp.activityInfo.name = "Calendar";
        // Registers an activity for ACTION_VIEW on that URI, so the app finds a calendar app and
        // opens a chooser.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, ics), calendarApp);
        String events = actions("AddEventToCalendar", "SELECT_CALENDAR_APP_TAG", "ViewEventDetail", "LISTS_EVENTS_LBL",
                "AttendEvent", "LISTS_ATTEND_LBL", "InviteEvent", "LISTS_INVITE_LBL");

        push("MESSAGE", "m", "ALERT_ID", "2", "UNREAD_COUNT", "3", "ACTIONS", events, "ACTION_INFO", EVENT_INFO);
        // The order differs from the ACTIONS order, and View and Close come last, after all four
        // action buttons.
        assertEquals(Arrays.asList("Choose a calendar app", "Events", "Attend", "Invite", "View", "Close"), buttons());
        // UNREAD_COUNT counts the new alert itself: 3 unread gives "a new alert and 2 more".
        assertEquals("You have a new alert and 2 more unread alerts.", dialogText(Globals.notificationDialog, R.id.core_dialog_info));
        tap("Choose a calendar app");
        waitUntil("calendar chooser", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the view intent, and that inner intent must carry the .ics URI.
        assertEquals(ics, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getData());

        // Every tap dismisses the dialog, so each button is checked on a fresh push.
        pushAndTap(events, EVENT_INFO, "Events");
        waitUntil("event details", () -> top() instanceof EventDetailsFragment);
        pushAndTap(events, EVENT_INFO, "Attend");
        waitUntil("attend reply", () -> ShadowDialog.getLatestDialog().isShowing()
                && dialogText(ShadowDialog.getLatestDialog(), R.id.core_dialog_msg).startsWith("You are attending Product launch evening"));
        pushAndTap(events, EVENT_INFO, "Invite");
        waitUntil("send view", () -> top() instanceof SendFragment);
    }

    @Test
    public void pushDialogMemberButtonsDoTheirJobs() {
        activateAndLogin();
        String member = actions("SendSample", "LISTS_SAMPLES_LBL", "ShowMember", "LISTS_MEMBERS_LBL");
        pushAndTap(member, MEMBER_INFO, "Samples");
        waitUntil("send view for the sample", () -> top() instanceof SendFragment);
        pushAndTap(member, MEMBER_INFO, "Members");
        waitUntil("member details", () -> top() instanceof MemberDetailsFragment);
        // Close only dismisses the dialog, which leaves the main view on top.
        pushAndTap(member, MEMBER_INFO, "Close");
        assertNull(buttons());
        assertEquals(mainView(), top());
        // SetReminder opens a date picker instead of navigating.
        pushAndTap(actions("SetReminder", "LISTS_SET_REMINDER_LBL"), MEMBER_INFO, "Set reminder");
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pushWhileHiddenPostsNotificationThatOpensStartupActivity() {
        activateAndLogin();
        // Pausing puts the app in the background, so the push below goes to the notification shade
        // instead of a dialog.
        controller.pause();
        push("MESSAGE", "Webinar tonight", "ALERT_ID", "2", "UNREAD_COUNT", "3");
        assertNull(buttons());
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The notification uses the app's custom channel id, and the next line checks that the
        // channel was created.
        assertEquals(activity.getString(R.string.custom_notification_channel_id), notification.getChannelId());
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(StartupActivity.class.getName(), tap.getComponent().getClassName());
        // ALERT_ID stays a string while UNREAD_COUNT arrives as an int: "3" becomes 3.
        assertEquals("2", tap.getStringExtra("ALERT_ID"));
        assertEquals(3, tap.getIntExtra("UNREAD_COUNT", 0));
    }

    @Test
    public void tappedNotificationOpensItsAlertAndClearsNotifications() {
        activateAndLogin();
        // A notification posted beforehand gives the clearing check below something to remove.
        NotificationManagerCompat.from(activity).notify(1, new NotificationCompat.Builder(activity, "c")
                .setSmallIcon(android.R.drawable.stat_notify_chat).build());
        controller.pause().stop();
        // Delivering a new intent through a stop/start cycle mimics a tap on the notification.
        controller.newIntent(new Intent(activity, StartupActivity.class).putExtra("ALERT_ID", "3"));
        controller.start().resume();
        waitForAlertPage("New rank reached");
        assertNull(activity.getIntent());
        // Opening the alert must also cancel every posted notification.
        assertEquals(0, shadowOf(activity.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void buttonChoiceFollowsActionRanking() {
        activateAndLogin();
        // The info carries every field, so only the ranking decides which action button survives.
        String all = "{\"eventId\":\"11\",\"memberId\":\"201\",\"sku\":\"SKU-100\",\"country\":\"US\",\"language\":\"en\"}";
        // A reminder outranks events; the empty member slot is left out.
        assertEquals(Arrays.asList("Set reminder", "View", "Close"),
                choice(actions("AddEventToCalendar", "LISTS_ATTEND_LBL", "SetReminder", "LISTS_SET_REMINDER_LBL"), all));
        // With full info, ShowMember is shown and ViewEventDetail is not.
        assertEquals(Arrays.asList("Members", "View", "Close"),
                choice(actions("ViewEventDetail", "LISTS_EVENTS_LBL", "ShowMember", "LISTS_MEMBERS_LBL"), all));
        // A sample without country and language is dropped; the event button stays.
        assertEquals(Arrays.asList("Attend", "View", "Close"),
                choice(actions("SendSample", "LISTS_SAMPLES_LBL", "AttendEvent", "LISTS_ATTEND_LBL"), "{\"eventId\":\"11\",\"memberId\":\"201\",\"sku\":\"SKU-100\"}"));
        // A non-numeric id or an unknown identifier drops only that button.
        assertEquals(Arrays.asList("View", "Close"),
                choice(actions("AttendEvent", "LISTS_ATTEND_LBL", "Dance", "LISTS_EVENTS_LBL"), "{\"eventId\":\"x\"}"));
        // Unparsable or empty extras show no dialog at all.
        assertNull(choice("[", all));
        assertNull(choice(actions("AttendEvent", "LISTS_ATTEND_LBL"), ""));
    }

    @Test
    public void handleIntentBranches() {
        activateAndLogin();
        // Every call goes through handle(), which also asserts that the intent was cleared,
        // including for the rejected intents below.
        handle("ACTION", "ShowMember", "ACTION_INFO", "{\"memberId\":\"202\"}", "ALERT_ID", "1");
        waitUntil("member details", () -> top() instanceof MemberDetailsFragment);
        Lib.returnToMainView(activity);
        // Here country and language are optional.
        handle("ACTION", "SendSample", "ACTION_INFO", "{\"sku\":\"SKU-100\",\"memberId\":\"201\"}", "ALERT_ID", "1");
        waitUntil("send view for the sample", () -> top() instanceof SendFragment);
        Lib.returnToMainView(activity);
        // ViewMore does not navigate; it shows the push dialog built from the intent's own
        // ACTIONS.
        handle("ACTION", "ViewMore", "ACTION_INFO", EVENT_INFO, "ALERT_ID", "1", "ACTIONS", actions("AttendEvent", "LISTS_ATTEND_LBL"));
        assertEquals(Arrays.asList("Attend", "View", "Close"), buttons());
        // Dismissing here lets the final assertNull(buttons()) prove that none of the three bad
        // intents below opens a new dialog.
        Globals.notificationDialog.dismiss();
        Fragment main = top();
        // An unknown action, a non-numeric alert id and empty info each leave the screen
        // unchanged.
        handle("ACTION", "Dance", "ACTION_INFO", EVENT_INFO, "ALERT_ID", "1");
        handle("ACTION", "ViewEventDetail", "ACTION_INFO", EVENT_INFO, "ALERT_ID", "x");
        handle("ACTION", "ViewEventDetail", "ACTION_INFO", "", "ALERT_ID", "1");
        assertEquals(main, top());
        assertNull(buttons());
    }

    @Test
    public void beforeLoginPushIsIgnoredAndTapAsksToLogIn() {
        launch();
        // Before login, a push produces no dialog at all.
        push("MESSAGE", "m", "ALERT_ID", "2");
        assertNull(buttons());
        // Tapping the notification asks the user to log in and does not open the alert page.
        handle("ALERT_ID", "2");
        assertEquals("Please log in first.", dialogText(ShadowDialog.getLatestDialog(), R.id.core_dialog_msg));
        assertFalse(top() instanceof WebPageFragment);
    }

    @Test
    public void unreadAlertBadgeFollowsCount() {
        activateAndLogin();
        TextView badge = activity.findViewById(R.id.alert_bubble_bottom);
        assertEquals("3", badge.getText().toString());
        // Reading alert 2 lowers the badge from 3 to 2.
        activity.getAlert(2, true, true);
        waitUntil("count after reading", () -> "2".contentEquals(badge.getText()));
        // The number of pixels in one dp. getTextSize returns pixels, so the expected sizes are
        // scaled by it.
        float dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, activity.getResources().getDisplayMetrics());
        Globals.setUnreadAlertCount(activity, "150");
        idle();
        // Counts over 99 are capped at "99+" with a smaller 10dp text, while 42 shows as is at
        // 14dp.
        assertEquals("99+", badge.getText().toString());
        assertEquals(10 * dip, badge.getTextSize(), 0.01);
        Globals.setUnreadAlertCount(activity, "42");
        idle();
        assertEquals("42", badge.getText().toString());
        assertEquals(14 * dip, badge.getTextSize(), 0.01);
        assertEquals(View.VISIBLE, badge.getVisibility());
        Globals.setUnreadAlertCount(activity, "0");
        idle();
        // A zero count hides the badge with INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, badge.getVisibility());
    }
}
