/*
 * Drives StartupActivity through the session lifecycle: activation code, user and password login,
 * EULA acceptance, and the main view with its menus. The tests then move Globals date fields to
 * check the rules applied on the next relaunch() (a fresh onCreate) or resume() (a pause then
 * resume). These fields are the 30-day login limit, the once-a-day auto login, the hourly server
 * log and the daily tip. Branding-driven dark mode and the update offer are covered as well.
 * activate(), toEula() and signIn() must run in that order, since each one waits for the screen
 * the next one needs.
 */
package com.pridalor.nm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.view.ActivationFragment;
import com.pridalor.nm.view.LoginFragment;
import com.pridalor.nm.view.MainViewFragment;
import com.pridalor.nm.view.StartupActivity;
import com.pridalor.nm.view.WebPageFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

public class SessionFlowTest extends AppTestBase {

    @After
    public void lightAgain() {
        // Branding's fields outlive the test and onCreate reads this one before loading them.
        Branding.isDarkModeEnabled = false;
    }

    @Test
    public void startShowsActivation() {
        launch();
        assertTrue(top() instanceof ActivationFragment);
        assertTrue(activity.findViewById(R.id.et_activation_code).isShown());
    }

    @Test
    public void activationAndLoginReachMainViewWithServerMenus() {
        activateAndLogin();
        assertTrue(top() instanceof MainViewFragment);
        assertTrue(Globals.activationComplete);
        // A completed login leaves a non-empty session id.
        assertTrue(Globals.sessionId.length() > 0);
        LinearLayout bottom = activity.findViewById(R.id.ll_bottom_menu);
        LinearLayout left = activity.findViewById(R.id.leftMenuLLTop);
        // After login, both the bottom menu and the left menu hold at least one item.
        assertTrue(bottom.getChildCount() > 0);
        assertTrue(left.getChildCount() > 0);
    }

    @Test
    public void eulaMustBeAcceptedBeforeMainView() {
        toEula();
        // The EULA page is showing and the main view does not exist until accept is tapped.
        assertTrue(showsText(top().getView(), "I have read and accept the terms of use"));
        assertNull(mainView());
        click(R.id.btn_login_eula_accept);
        waitUntil("main view", this::mainShown);
        // The EULA data is cleared once it has been accepted.
        assertNull(Globals.eulaDict);
    }

    @Test
    public void savedSessionLogsInAgainOnNextStart() {
        activateAndLogin();
        relaunch();
        waitUntil("main view", this::mainShown);
        // The relaunch logged in again by itself, and it recorded the time within the last day.
        assertTrue(Globals.autoLoggedDate.after(hoursFromNow(-24)));
    }

    @Test
    public void passedLoginLimitLogsOut() {
        activateAndLogin();
        // Setting the limit an hour in the past makes the next start end the session.
        Globals.setAutoLoginUntilDate(activity, hoursFromNow(-1));
        relaunch();
        assertTrue(showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Please log in again every 30 days."));
        assertTrue(top() instanceof ActivationFragment);
        assertTrue(activity.findViewById(R.id.et_activation_code).isShown());
        assertFalse(Globals.activationComplete);
        assertEquals("", Globals.sessionId);
        // A logout clears the activation flag, the session id and the limit.
        assertNull(Globals.autoLoginUntilDate);
    }

    @Test
    public void resumeSendsHourlyServerLog() {
        activateAndLogin();
        noLoginLimit();
        // Under noLoginLimit the hourly log has not run yet, so the resume below is what sets it.
        assertNull(Globals.hourlyServerLogTime);
        resume();
        waitUntil("hourly log", () -> Globals.hourlyServerLogTime != null);
    }

    @Test
    public void wrongPasswordReturnsToActivation() {
        activate();
        signIn("wrong");
        waitUntil("login refused", () -> !Globals.activationComplete);
        assertTrue(showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Something went wrong. Please try again."));
        assertTrue(top() instanceof ActivationFragment);
        assertEquals("", Globals.sessionId);
        // After a refused login, tapping login returns to the code entry field.
        click(R.id.btn_activation_login);
        assertTrue(activity.findViewById(R.id.et_activation_code).isShown());
    }

    @Test
    public void emptyActivationCodeIsRefused() {
        launch();
        // Tapping activate with an empty code field must show a prompt and not activate.
        click(R.id.btn_activate);
        assertTrue(showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Please enter your activation code."));
        assertFalse(Globals.activationComplete);
        assertTrue(activity.findViewById(R.id.et_activation_code).isShown());
    }

    @Test
    @Config(qualifiers = "+night")
    public void brandedDarkModeAtNight() throws Exception {
        // Dark mode is branded on at 50%, and the test runs with the night qualifier.
        Branding.saveBranding(RuntimeEnvironment.getApplication(), new JSONObject().put("isDarkModeEnabled", true).put("darkModePercentage", 50));
        launch();
        assertTrue(Globals.isDarkModeEnabled);
        TypedValue light = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.isLightTheme, light, true);
        // A data value of 0 for isLightTheme means a dark theme was applied.
        assertEquals(0, light.data);
        // The left menu is darkened by the branded percentage: 50 becomes a factor of 0.5f.
        assertEquals(Lib.darkerColor(Branding.appMainViewLeftMenuColor, 0.5f), leftMenuColor());
    }

    // Rules and branches.

    @Test
    public void darkModeNeedsBrandingAndNight() throws Exception {
        // Branding enables dark mode, but without night mode it stays off.
        Branding.saveBranding(RuntimeEnvironment.getApplication(), new JSONObject().put("isDarkModeEnabled", true));
        launch();
        assertFalse(Globals.isDarkModeEnabled);
        assertEquals(Branding.appMainViewLeftMenuColor, leftMenuColor());
        Branding.saveBranding(activity, new JSONObject().put("isDarkModeEnabled", false));
        // Now night mode is set but branding disables dark mode, so it is still off after the
        // relaunch.
        RuntimeEnvironment.setQualifiers("+night");
        relaunch();
        assertFalse(Globals.isDarkModeEnabled);
        assertEquals(Branding.appMainViewLeftMenuColor, leftMenuColor());
    }

    @Test
    public void exitIntentClosesBeforeSessionWork() {
        Intent exit = new Intent(RuntimeEnvironment.getApplication(), StartupActivity.class).putExtra("EXIT", true);
        // The EXIT extra finishes the activity during setup itself.
        assertTrue(Robolectric.buildActivity(StartupActivity.class, exit).setup().get().isFinishing());
    }

    @Test
    public void autoLoginWithinLimitRunsOncePerDay() {
        activateAndLogin();
        // An auto login already recorded today means the relaunch below skips the login, so the
        // stale session is never sent and the main view stays.
        Globals.setAutoLoggedDate(activity, Calendar.getInstance());
        // A login with this session fails and falls back to activation.
        Globals.setSessionId(activity, "stale");
        relaunch();
        waitUntil("main view without a login", this::mainShown);
        // Moving the recorded login back a day forces a login with the stale session, which fails
        // and returns to activation.
        Globals.setAutoLoggedDate(activity, hoursFromNow(-24));
        relaunch();
        waitUntil("failed auto login", () -> top() instanceof ActivationFragment);
    }

    @Test
    public void autoLoginWithoutLimitDailyAndOnLanguageChange() {
        activateAndLogin();
        noLoginLimit();
        // An auto-login date that has passed makes resume log in, and it moves the date to about a
        // day ahead, later than now plus 23 hours.
        Globals.setAutoLoginDate(activity, hoursFromNow(-1));
        resume();
        assertTrue(Globals.autoLoginDate.after(hoursFromNow(23)));
        waitUntil("auto login", () -> !activity.isLoading);
        noLoginLimit();
        // A changed stored language forces a login even though the date was just moved ahead; the
        // stale session makes that login fail.
        Globals.setStoredLan(activity, "fr-FR");
        Globals.setSessionId(activity, "stale");
        resume();
        waitUntil("login after a language change", () -> top() instanceof ActivationFragment);
    }

    @Test
    public void hourlyLogWaitsAFullHour() {
        activateAndLogin();
        noLoginLimit();
        // Here 59 minutes ago is still inside the hour, so resume must not send the log.
        Calendar last = hoursFromNow(0);
        last.add(Calendar.MINUTE, -59);
        Globals.hourlyServerLogTime = last;
        resume();
        quiet();
        // This checks object identity, because a sent log stores a new Calendar in the field.
        assertSame(last, Globals.hourlyServerLogTime);
        // This changes the same object Globals holds, making it 61 minutes old, so the next resume
        // sends the log and replaces it.
        last.add(Calendar.MINUTE, -2);
        resume();
        waitUntil("hourly log", () -> Globals.hourlyServerLogTime != last);
    }

    @Test
    public void firstTimeHelpAndTipShownOnce() {
        toEula();
        click(R.id.btn_login_eula_accept);
        // The first accept opens two pages, the help page and the tip page.
        waitUntil("help and tip", () -> pages() == 2);
        Lib.returnToMainView(activity);
        relaunch();
        waitUntil("main view", this::mainShown);
        quiet();
        assertEquals(0, pages());
        // Backdating the last tip by 25 hours makes one tip due again; commit() writes before
        // shouldDisplayATip reads.
        activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit().putLong("SuccessTipLastShownMs", hoursFromNow(-25).getTimeInMillis()).commit();
        activity.shouldDisplayATip();
        waitUntil("tip a day later", () -> pages() == 1);
    }

    @Test
    public void updateOfferedOnlyForNewerVersion() {
        launch();
        Globals.setGoogleAppStoreUrl(activity, "https://play.google.com/store/apps/details?id=com.pridalor.nm");
        int shown = ShadowDialog.getShownDialogs().size();
        // None of these may show a dialog. The later "7.10" case is expected to count as newer
        // than "7.2.x", which holds only if version parts are compared as numbers rather than as
        // text.
        for (String notNewer : new String[]{BuildConfig.VERSION_NAME, "7.2.9", "7.2"}) {
            Globals.setAppVersion(activity, notNewer);
            Globals.checkForUpdate(activity);
        }
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        Globals.setAppVersion(activity, "7.10");
        Globals.checkForUpdate(activity);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        LinearLayout buttons = offer.findViewById(R.id.core_dialog_buttons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if ("Update".contentEquals(((TextView) buttons.getChildAt(i)).getText())) {
                buttons.getChildAt(i).performClick();
            }
        }
        Intent store = shadowOf(activity).getNextStartedActivity();
        // Update opens the stored store URL.
        assertEquals(Globals.googleAppStoreUrl, store.getDataString());
    }

    private void activate() {
        launch();
        // This activation code leads to the user and password step that the wait below checks for.
        type(R.id.et_activation_code, "NM2024");
        click(R.id.btn_activate);
        waitUntil("login step", () -> activity.findViewById(R.id.ll_activation_login).isShown());
    }

    private void toEula() {
        activate();
        // The demo user with this password reaches the EULA, while any other password is refused.
        signIn("demo123");
        waitUntil("EULA", () -> top() instanceof LoginFragment && activity.findViewById(R.id.btn_login_eula_accept).isShown());
    }

    private void signIn(String password) {
        type(R.id.et_activation_user, "demo");
        type(R.id.et_activation_password, password);
        click(R.id.btn_activation_login);
    }

    private void relaunch() {
        // The activity is destroyed so that launch() runs onCreate again and reads the persisted
        // state.
        controller.pause().stop().destroy();
        launch();
    }

    private void resume() {
        // A pause and resume triggers the checks that run on resume.
        controller.pause().resume();
        idle();
    }

    // The demo user's login sets a 30-day limit; without one, the daily and hourly rules apply.
    private void noLoginLimit() {
        Globals.setAutoLoginUntilDate(activity, null);
        // The auto-login date is pushed a day ahead, so a resume does not log in until a test
        // moves it back.
        Globals.setAutoLoginDate(activity, hoursFromNow(24));
    }

    private boolean mainShown() {
        // Each check guards the next, so a missing fragment or a view that has not been created
        // yet gives false instead of throwing.
        return mainView() != null && mainView().getView() != null && mainView().getView().isShown();
    }

    private int pages() {
        int n = 0;
        // Counts the open WebPageFragments, which is how help and tip pages are detected.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof WebPageFragment) {
                n++;
            }
        }
        return n;
    }

    private int leftMenuColor() {
        // Assumes the menu's background is a ColorDrawable; any other drawable makes the cast
        // throw.
        return ((ColorDrawable) activity.findViewById(R.id.cl_menu).getBackground()).getColor();
    }

    /** Lets a reply that should not come have time to arrive. */
    private void quiet() {
        // 100 rounds of idling and 10 ms sleeps give about a second for an unexpected reply to
        // arrive.
        for (int i = 0; i < 100; i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static Calendar hoursFromNow(int hours) {
        Calendar c = Calendar.getInstance();
        // Negative hours move back in time, and Calendar.add rolls the change over day boundaries.
        c.add(Calendar.HOUR_OF_DAY, hours);
        return c;
    }
}
