/*
 * Tests how the app shows HTML pages: menu entries, the help button, alerts, the preloaded page,
 * full-screen broadcasts, and the links handled by WebPageFragment. The helpers reach the top
 * fragment's WebView through Robolectric's shadow. html() reads the last data loaded with a base
 * URL. link() hands a URL to the page's WebViewClient, as a tap would, and then idles. menu()
 * clicks the view tagged with the action plus "|||". Page content arrives after the click, so
 * tests wait with waitUntil before they assert.
 */
package com.pridalor.nm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.HelpViewFirstTimeUtil;
import com.pridalor.nm.util.SuccessTipsUtil;
import com.pridalor.nm.view.MediaGridFragment;
import com.pridalor.nm.view.StartupActivity;
import com.pridalor.nm.view.WebPageFragment;
import com.pridalor.nm.view.WebPagePreloadedFragment;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WebPagesTest extends AppTestBase {

    private WebView webView() {
        // Works only while the top fragment's view holds this WebView; otherwise findViewById
        // gives null.
        return top().getView().findViewById(R.id.wv_web_page);
    }

    private String html() {
        // This is null until something has been loaded as data, so waitForPage checks for that
        // before calling html().
        return shadowOf(webView()).getLastLoadDataWithBaseURL().data;
    }

    private boolean link(String url) {
        // True means the app handled the link itself; false leaves it to the WebView to load.
        boolean handled = shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), url);
        idle();
        return handled;
    }

    /** Taps the left menu entry for this action, as the user would. */
    private void menu(String action) {
        // performClick returns false when the tagged view has no click listener, which fails the
        // assert.
        assertTrue(activity.getWindow().getDecorView().findViewWithTag(action + "|||").performClick());
        idle();
    }

    private void waitForPage(String text) {
        // The && chain keeps webView() and html() from running until a page fragment with loaded
        // data is on top.
        waitUntil("page " + text, () -> top() instanceof WebPageFragment
                && shadowOf(webView()).getLastLoadDataWithBaseURL() != null && html().contains(text));
    }
    private WebPageFragment showHtml(String html) {
        WebPageFragment page = new WebPageFragment();
        Bundle args = new Bundle();
        // The page gets its HTML only through this argument, so no request is needed before html()
        // can read it.
        args.putString("webPageViewHtmlStr", html);
        page.setArguments(args);
        FragmentUtil.add(activity, page, true);
        idle();
        return page;
    }
    private Intent nextStarted() {
        // Each call consumes the intent, so consecutive calls return consecutive starts;
        // peekNextStartedActivity leaves the intent in place.
        return shadowOf(activity).getNextStartedActivity();
    }
    @Test
    public void namedPageFromMenuShowsServerHtml() {
        activateAndLogin();
        menu("htmlhelp");
        waitForPage("Tap the question mark on a screen");
        assertTrue(top().getView().findViewById(R.id.tv_web_page_back).isShown());
    }
    @Test
    public void externalPageOpensBrowser() {
        activateAndLogin();
        menu("exthtmlsite");
        // Peeking leaves the intent queued for nextStarted() below.
        waitUntil("browser", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = nextStarted();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://www.example.com/", started.getDataString());
        // An external page starts a browser instead of pushing a page fragment.
        assertFalse(top() instanceof WebPageFragment);
    }

    @Test
    public void pageActionsWithUrlSkipServerAndHonourNoBackButton() {
        activateAndLogin();
        menu("htmlnews");
        waitForPage("The spring product line is out");
        assertFalse(top().getView().findViewById(R.id.tv_web_page_back).isShown());
        // With a URL given, the page is loaded with loadUrl rather than as data, and the
        // NOBACKBUTTON option keeps the back button hidden.
        activity.menuCB("html7", "https://example.org/page", new ArrayList<>(Arrays.asList("NOBACKBUTTON")), null, null);
        idle();
        assertEquals("https://example.org/page", shadowOf(webView()).getLastLoadedUrl());
        assertFalse(top().getView().findViewById(R.id.tv_web_page_back).isShown());

        activity.menuCB("exthtml7", "https://example.org/ext", null, null, null);
        // No idle is needed before reading the intent, because an exthtml action starts the
        // browser during the menuCB call.
        assertEquals("https://example.org/ext", nextStarted().getDataString());
    }

    @Test
    public void helpButtonShowsViewHelpPageOnlyForKnownIds() {
        activateAndLogin();
        click(R.id.ButtonTouchHelp);
        waitUntil("help page", () -> top() instanceof WebPageFragment
                && shadowOf(webView()).getLastLoadDataWithBaseURL() != null);
        // Either heading is accepted, because which help page appears depends on the screen behind
        // the button.
        assertTrue(html().contains("<h3>Home screen</h3>") || html().contains("<h3>Sub app</h3>"));

        Fragment before = top();
        View unknown = new View(activity);
        // No help page exists for this id, so the top fragment must stay the same.
        unknown.setTag("7");
        activity.helpBtnCB(unknown);
        idle();
        assertEquals(before, top());
    }

    @Test
    public void alertPageIsFullScreenAndReplacesAnEarlierPage() {
        activateAndLogin();
        activity.getAlert(2, true, true);
        waitForPage("Spring launch webinar");
        assertFalse(top().getView().findViewById(R.id.rl_web_page_header).isShown());
        activity.getAlert(3, true, true);
        waitForPage("New rank reached");
        // Only one WebPageFragment is left, so the second alert replaced the first one instead of
        // stacking on it.
        long pages = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof WebPageFragment).count();
        assertEquals(1, pages);
    }

    @Test
    public void preloadedPageOpensFromItsMenuEntry() {
        // StartupActivity.webView is static and outlives a test, so it is cleared to let waitUntil
        // see this run's preload.
        StartupActivity.webView = null;
        activateAndLogin();
        waitUntil("preload", () -> StartupActivity.webView != null);
        assertTrue(shadowOf(StartupActivity.webView).getLastLoadDataWithBaseURL().data.contains("Welcome back"));
        menu("htmlhome");
        assertTrue(top() instanceof WebPagePreloadedFragment);
        // The preloaded WebView itself is moved into the fragment's content container rather than
        // rebuilt.
        assertEquals(top().getView().findViewById(R.id.content), StartupActivity.webView.getParent());
    }
    @Test
    public void preloadedPageLinksShareOpenAndClose() {
        StartupActivity.webView = null;
        activateAndLogin();
        waitUntil("preload", () -> StartupActivity.webView != null);
        assertTrue(shadowOf(StartupActivity.webView).getLastLoadDataWithBaseURL().data.contains("pridalor:GotoAction:media"));
        menu("htmlhome");
        // The started intent carries the share intent in EXTRA_INTENT, as a chooser does, and
        // "Spring%20kit" arrives as the decoded title "Spring kit".
        assertTrue(preloadedLink("pridalor:Vendoti:Title:Spring%20kit:Link:https://example.org/kit"));
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Spring kit", share.getStringExtra(Intent.EXTRA_TITLE));
        String page = host() + "nm/public/selfie.html?Id=1";
        assertTrue(preloadedLink("pridalor:ExternalBrowserUrl:" + page));
        waitUntil("browser", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(page, nextStarted().getDataString());
        // The previous link closed the page, so it is opened again before each further link.
        menu("htmlhome");
        assertTrue(preloadedLink("pridalor:Menu"));
        assertEquals(mainView(), top());
        menu("htmlhome");
        // no dialer on this device
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(preloadedLink("tel:5551234"));
        assertEquals(mainView(), top());
        menu("htmlhome");
        assertTrue(preloadedLink("pridalor:GotoAction:media"));
        assertTrue(top() instanceof MediaGridFragment);
    }
    @Test
    public void alertLinksDeleteAndClose() {
        activateAndLogin();
        List<Integer> deleted = new ArrayList<>();
        // The receiver records each alert id it is sent; -1 would mark a broadcast without the
        // MSG_ALERT_ID extra.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                deleted.add(intent.getIntExtra("MSG_ALERT_ID", -1));
            }
        }, new IntentFilter("MSG_ALERT_DELETE"));

        activity.getAlert(2, true, true);
        waitForPage("Spring launch webinar");
        assertTrue(link("pridalor:Alert:Delete:2"));
        // LocalBroadcastManager delivers on the main looper, so the idle inside link() is what
        // makes this list filled by now.
        assertEquals(Arrays.asList(2), deleted);
        // The page closes only once the type 20 request succeeded.
        waitUntil("page closed after delete", () -> !(top() instanceof WebPageFragment));
        activity.getAlert(3, true, true);
        waitForPage("New rank reached");
        // Close needs no request, so the page is already gone when link() returns.
        assertTrue(link("pridalor:Alert:Close:3"));
        assertFalse(top() instanceof WebPageFragment);
    }
    @Test
    public void pageLinksCloseDialMailAndReachSelfieListener() {
        activateAndLogin();
        Fragment main = top();
        // showHtml pushes a page on top of the main view, so closing it must bring main back.
        showHtml("<p>x</p>");
        assertTrue(link("pridalor:close"));
        assertEquals(main, top());
        showHtml("<p>x</p>");
        // mailto and tel links start activities but leave the page open, so the same page is used
        // for the later links.
        assertTrue(link("mailto:dana@example.com"));
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:dana@example.com", mail.getDataString());
        assertTrue(link("tel:5551234"));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());
        // A plain https link is not handled, so false leaves the WebView to load it.
        assertFalse(link("https://example.org/"));
        // Alert:Close without an id still closes the page.
        assertTrue(link("pridalor:Alert:Close"));
        assertEquals(main, top());

        List<String> calls = new ArrayList<>();
        for (String kind : new String[]{"Add", "Edit", "Delete"}) {
            // Each round uses a fresh page and listener; the Selfie link calls the method for its
            // kind with the text after the kind as id, then closes the page.
            showHtml("<p>selfie</p>").setSelfieMediaListener(new WebPageFragment.SelfieMediaListener() {
                public void onAddSelfie(String id) {
                    calls.add("add " + id);
                }
                public void onEditSelfie(String id) {
                    calls.add("edit " + id);
                }
                public void onDeleteSelfie(String id) {
                    calls.add("delete " + id);
                }
            });
            assertTrue(link("pridalor:Selfie:" + kind + ":s-" + kind));
            assertEquals(main, top());
        }
        // The order of the calls shows that each kind reached its own method with its own id.
        assertEquals(Arrays.asList("add s-Add", "edit s-Edit", "delete s-Delete"), calls);
    }
    @Test
    public void calendarFileOnlyForCalendarContent() throws Exception {
        // The callbacks fill results by index; n is copied because the lambda needs an effectively
        // final value.
        Object[][] results = new Object[3][];
        String[] urls = {"nm/public/generate-ics.php?Id=11", "nm/public/selfie.html?Id=1", "nm/public/generate-ics.php?Id=99"};
        for (int i = 0; i < urls.length; i++) {
            int n = i;
            new WebPageFragment.GetCalendarFileIfExists(RuntimeEnvironment.getApplication(), host() + urls[i],
                    (isCalendar, file) -> results[n] = new Object[]{isCalendar, file}).execute();
            // Each download is awaited before the next one starts, so the results cannot
            // interleave.
            waitUntil("download " + urls[i], () -> results[n] != null);
        }
        assertEquals(true, results[0][0]);
        assertTrue(new String(Files.readAllBytes(((File) results[0][1]).toPath()), "UTF-8").startsWith("BEGIN:VCALENDAR"));
        assertEquals(false, results[1][0]);
        assertNull(results[1][1]);
        assertEquals(false, results[2][0]);
        // Both the non-calendar page and the third id give false and no file.
        assertNull(results[2][1]);
    }
    @Test
    public void fullScreenHtmlPrefersTipAndMarksWhatItShows() {
        launch();
        // The same intent carries both extras to show which one wins.
        Intent both = new Intent("FULL_SCREEN_HTML").putExtra("MSG_SUCCESS_TIPS_HTML", "<p>tip</p>")
                .putExtra("MSG_FIRST_TIME_HELP_HTML", "<p>help</p>");
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(both);
        idle();
        assertEquals("<p>tip</p>", html());
        assertFalse(top().getView().findViewById(R.id.rl_web_page_header).isShown());
        // Showing the tip marks it as displayed, while the first-time help stays unseen.
        assertFalse(SuccessTipsUtil.shouldDisplayTip(activity));
        assertFalse(HelpViewFirstTimeUtil.hasSeenView(activity));
        // With the tip removed, the same broadcast now shows the help page and marks it as seen.
        both.removeExtra("MSG_SUCCESS_TIPS_HTML");
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(both);
        idle();
        assertEquals("<p>help</p>", html());
        assertTrue(HelpViewFirstTimeUtil.hasSeenView(activity));
        int screens = activity.getSupportFragmentManager().getFragments().size();
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent("FULL_SCREEN_HTML"));
        idle();
        // A broadcast with neither extra must add no fragment.
        assertEquals(screens, activity.getSupportFragmentManager().getFragments().size());
    }
}
