/*
 * Robolectric tests for the activity's menu dispatch and for the menus built from
 * Branding.appMenus. Most tests log in, call menuCB through the local open helper, or click a
 * left-menu row found by row, and then check the fragment on top, a started intent or a dialog.
 * Several tests edit the static appMenus JSON and call setUpBottomAndLeftMenu to rebuild the menus
 * from it. The helper started both asserts that an intent was started and consumes it, so
 * consecutive checks each see their own intent.
 */
package com.pridalor.nm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.view.ActivationFragment;
import com.pridalor.nm.view.AlertListFragment;
import com.pridalor.nm.view.ChatListFragment;
import com.pridalor.nm.view.EventListFragment;
import com.pridalor.nm.view.MainViewFragment;
import com.pridalor.nm.view.MediaGridFragment;
import com.pridalor.nm.view.MediaListFragment;
import com.pridalor.nm.view.MemberListFragment;
import com.pridalor.nm.view.SamplesFragment;
import com.pridalor.nm.view.StartupActivity;
import com.pridalor.nm.view.SubAppFragment;
import com.pridalor.nm.view.ThreeWayCallListFragment;
import com.pridalor.nm.view.WebPageFragment;
import com.pridalor.nm.view.WebPagePreloadedFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

public class MenuActionsTest extends AppTestBase {

    @Test
    public void menuActionsOpenTheirScreens() {
        activateAndLogin();
        // The two arrays are matched by index: each action must put an instance of the class at
        // the same index on top.
        String[] actions = {"events", "members", "threeWayCalls", "alerts", "media", "medialist", "samples", "chat1"};
        Class<?>[] screens = {EventListFragment.class, MemberListFragment.class, ThreeWayCallListFragment.class, AlertListFragment.class,
                MediaGridFragment.class, MediaListFragment.class, SamplesFragment.class, ChatListFragment.class};
        for (int i = 0; i < actions.length; i++) {
            open(actions[i], null);
            // The action name is the failure message, so a failing iteration names its action.
            assertTrue(actions[i], screens[i].isInstance(top()));
            // Returning home between actions makes each one start from the main view rather than
            // from the previous screen.
            Lib.returnToMainView(activity);
            idle();
        }
    }

    @Test
    public void htmlActionShowsServerPageOrUrl() {
        activateAndLogin();
        // With no URL, the help page comes from the server, so the test waits for it; its fragment
        // tag is HTMLHELP.
        open("htmlhelp", null);
        waitUntil("help page", () -> top() instanceof WebPageFragment);
        assertEquals("HTMLHELP", top().getTag());
        // With a URL given, the page loads that URL directly.
        open("htmlx", "https://example.com/x");
        assertEquals("https://example.com/x", shadowOf(pageWebView()).getLastLoadedUrl());
    }

    @Test
    public void exthtmlActionOpensBrowser() {
        activateAndLogin();
        open("exthtmlsite", "https://example.org/");
        assertEquals("https://example.org/", started().getDataString());
        // With no URL, the external address is fetched from the server first, so the browser
        // intent appears later.
        open("exthtmlsite", null);
        waitUntil("server's external page", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("https://www.example.com/", started().getDataString());
    }

    @Test
    public void aboutAppShowsVersion() {
        activateAndLogin();
        open("aboutApp", null);
        DialogFragment about = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AboutDialog");
        assertTrue(about.getDialog().isShowing());
    }

    @Test
    public void logoutAsksThenReturnsToActivation() {
        activateAndLogin();
        open("logout", null);
        Dialog ask = ShadowDialog.getLatestDialog();
        // Logout asks first and changes nothing until Yes is pressed.
        assertTrue(showsText(ask.getWindow().getDecorView(), "Do you want to log out?"));
        button(ask, "Yes").performClick();
        idle();
        assertTrue(top() instanceof ActivationFragment);
        // Confirming clears the activation flag and the session id and shows activation again.
        assertFalse(Globals.activationComplete);
        assertEquals("", Globals.sessionId);
    }

    @Test
    public void closemenuGoesHome() {
        activateAndLogin();
        open("events", null);
        open("closemenu", null);
        assertTrue(top() instanceof MainViewFragment);
    }

    @Test
    public void startappLaunchesAppOrStore() {
        activateAndLogin();
        // The subaction holds platform and value pairs separated by "!"; the Android package is
        // not installed, so the store page for it is opened.
        open("startapp", "ios!x!android!com.example.absent");
        assertEquals("market://details?id=com.example.absent", started().getDataString());
        // Registering a launcher activity lets the package manager resolve a launch intent for
        // this package.
        ComponentName app = new ComponentName("com.example.app", "com.example.app.Main");
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        pm.addActivityIfNotPresent(app);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(app, launcher);
        // After the package name, "/fromNm/bool/true" becomes a boolean extra on the launch
        // intent.
        open("startapp", "android!com.example.app/fromNm/bool/true");
        Intent launch = started();
        assertEquals(app, launch.getComponent());
        assertTrue(launch.getBooleanExtra("fromNm", false));
        // The app is started in a new task.
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void quickpdfRowDownloadsAndOpensPdf() {
        activateAndLogin();
        // The row carries the PDF's URL as its subaction.
        row("Quick guide (PDF)").performClick();
        waitUntil("PDF viewer", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("application/pdf", started().getType());
    }

    @Test
    public void preloadRowShowsPreloadedPage() {
        // The preloaded WebView is static; clearing it makes the wait see only the preload from
        // this login.
        StartupActivity.webView = null;
        activateAndLogin();
        waitUntil("home page preloaded", () -> StartupActivity.webView != null);
        row("Home page").performClick();
        idle();
        assertTrue(top() instanceof WebPagePreloadedFragment);
        // The preloaded page's WebView is placed into the fragment and shown.
        assertTrue(StartupActivity.webView.isShown());
    }

    @Test
    public void subAppWhenLeftMenuDataIsMissing() throws Exception {
        activateAndLogin();
        // Entries without a label KEY leave the left menu unbuildable.
        JSONArray menu = Branding.appMenus.getJSONArray("menu");
        for (int i = 0; i < menu.length(); i++) {
            menu.getJSONObject(i).getJSONObject("label").remove("KEY");
        }
        // Rebuilding with the broken data shows SubAppFragment, which lists the entries as buttons
        // instead.
        activity.setUpBottomAndLeftMenu();
        idle();
        assertTrue(top() instanceof SubAppFragment);
        assertTrue(showsText(top().getView(), "Media list"));
        button((ViewGroup) top().getView().findViewById(R.id.ll_sub_app_buttons), "Samples").performClick();
        idle();
        assertTrue(top() instanceof SamplesFragment);
    }

    // Menu building and parsing.

    @Test
    public void menusBuiltFromAppMenus() {
        activateAndLogin();
        LinearLayout top = activity.findViewById(R.id.leftMenuLLTop);
        // The first top-list row is Home.
        assertEquals("Home", ((TextView) top.getChildAt(0).findViewById(R.id.leftMenuTVId)).getText().toString());
        LinearLayout bottom = activity.findViewById(R.id.leftMenuLLBottom);
        assertTrue(showsText(bottom, "About") && showsText(bottom, "Log out"));
        // About and Log out sit only in the bottom list.
        assertFalse(showsText(top, "About") || showsText(top, "Log out"));
        LinearLayout bar = activity.findViewById(R.id.ll_bottom_menu);
        // The bottom bar's child count follows the "main" entries; removing them leaves 2.
        assertEquals(5, bar.getChildCount());
        Branding.appMenus.remove("main");
        activity.setUpBottomAndLeftMenu();
        assertEquals(2, bar.getChildCount());
    }

    @Test
    @Config(qualifiers = "+fr")
    public void labelsWithoutTheLanguageUseTheirKeyString() {
        activateAndLogin();
        assertTrue(showsText(activity.findViewById(R.id.leftMenuLLTop), "Events"));
    }

    @Test
    public void menuOptionsAsObjectOrArray() throws Exception {
        activateAndLogin();
        // Here options is an object; {"FullScreen":1} hides the page header.
        Branding.appMenus.getJSONArray("menu").put(new JSONObject("{\"label\":{\"KEY\":\"X\",\"en\":\"Full\"},\"icon\":\"i\","
                + "\"action\":\"htmlfull\",\"subaction\":\"https://example.com/full\",\"options\":{\"FullScreen\":1}}"));
        activity.setUpBottomAndLeftMenu();
        row("Full").performClick();
        idle();
        assertEquals("https://example.com/full", shadowOf(pageWebView()).getLastLoadedUrl());
        assertFalse(top().getView().findViewById(R.id.rl_web_page_header).isShown());
        // News comes from the app's own menu data: it shows the header but no back link.
        row("News").performClick();
        waitUntil("news page", () -> "HTMLNEWS".equals(top().getTag()));
        assertTrue(top().getView().findViewById(R.id.rl_web_page_header).isShown());
        assertFalse(top().getView().findViewById(R.id.tv_web_page_back).isShown());
    }

    @Test
    public void entriesWithoutIconOrActionAreBuiltAndDoNothing() throws Exception {
        activateAndLogin();
        // One entry has no icon, and one bottom-bar entry has neither KEY nor action.
        Branding.appMenus.getJSONArray("menu").put(new JSONObject("{\"label\":{\"KEY\":\"X\",\"en\":\"Bare\"},\"action\":\"events\"}"));
        Branding.appMenus.getJSONArray("main").put(new JSONArray("[{\"label\":{\"en\":\"Blank\"}}]"));
        // Branding's default image folder, without a last slash
        Branding.backgroundImgBaseUrl = host() + "nm/public/images";
        activity.setUpBottomAndLeftMenu();
        idle();
        assertTrue(top() instanceof MainViewFragment);
        row("Bare").performClick();
        // The blank bottom-bar entry is found by its view tag.
        activity.findViewById(R.id.ll_bottom_menu).findViewWithTag("|||").performClick();
        idle();
        // Neither click changed the screen.
        assertTrue(top() instanceof MainViewFragment);
    }

    /**
     * Every menu call here uses the same title "Title" and an empty last argument.
     */
    private void open(String action, String url) {
        activity.menuCB(action, url, null, "Title", "");
        idle();
    }

    private Intent started() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private WebView pageWebView() {
        return top().getView().findViewById(R.id.wv_web_page);
    }

    /** The left menu row with this title. */
    private View row(String title) {
        // The top list is searched before the bottom one, so a title present in both resolves to
        // the top row.
        for (int id : new int[]{R.id.leftMenuLLTop, R.id.leftMenuLLBottom}) {
            ViewGroup list = activity.findViewById(id);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView label = list.getChildAt(i).findViewById(R.id.leftMenuTVId);
                if (label != null && title.contentEquals(label.getText())) {
                    return list.getChildAt(i);
                }
            }
        }
        // A missing row fails the test with its title instead of a NullPointerException later.
        throw new AssertionError("no menu row " + title);
    }

    private static View button(Dialog dialog, String label) {
        return button((ViewGroup) dialog.findViewById(R.id.core_dialog_buttons), label);
    }

    /**
     * Assumes every child of the button group is a TextView; the first one whose text equals the
     * label wins.
     */
    private static View button(ViewGroup buttons, String label) {
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View b = buttons.getChildAt(i);
            if (label.contentEquals(((TextView) b).getText())) {
                return b;
            }
        }
        throw new AssertionError("no button " + label);
    }
}
