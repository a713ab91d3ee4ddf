package com.pridalor.nm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.SuccessTipsUtil;
import com.pridalor.nm.view.LoginFragment;
import com.pridalor.nm.view.MainViewFragment;
import com.pridalor.nm.view.StartupActivity;
import com.sendbird.android.SendBird;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Starts a fresh backend stand-in per test and drives StartupActivity as the host would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestBase {
    protected StubServer server;
    protected ActivityController<StartupActivity> controller;
    protected StartupActivity activity;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        SendBird.resetForTests();
        // FileProvider caches an earlier test's data folder as its root in a static field.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stopServer() {
        server.stop();
        // The app keeps its open error alert in a static field; a later test's alert would wait for it.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
    }

    protected String host() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    /** Creates the activity; requests go to this test's server. */
    protected StartupActivity launch() {
        controller = Robolectric.buildActivity(StartupActivity.class).setup();
        activity = controller.get();
        Branding.apiHostRelease = host();
        idle();
        return activity;
    }

    /** Runs the main looper until the condition holds (server replies arrive from other threads). */
    protected void waitUntil(String what, BooleanSupplier condition) {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets debounced clicks through (they count from the device's clock). */
    protected void advanceClock() {
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** Follows a link in the preloaded home page's WebView; true when the app handled it. */
    protected boolean preloadedLink(String url) {
        WebView webView = StartupActivity.webView;
        boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        idle();
        return handled;
    }

    protected MainViewFragment mainView() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainViewFragment) {
                return (MainViewFragment) f;
            }
        }
        return null;
    }

    protected Fragment top() {
        return FragmentUtil.getTop(activity);
    }

    protected void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected void click(int id) {
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    /** Activates with the stand-in's code, logs in as the demo user and accepts the EULA, up to the main view. */
    protected StartupActivity activateAndLogin() {
        launch();
        type(R.id.et_activation_code, "NM2024");
        click(R.id.btn_activate);
        waitUntil("login step", () -> activity.findViewById(R.id.ll_activation_login).isShown());
        type(R.id.et_activation_user, "demo");
        type(R.id.et_activation_password, "demo123");
        click(R.id.btn_activation_login);
        waitUntil("EULA", () -> top() instanceof LoginFragment && activity.findViewById(R.id.btn_login_eula_accept).isShown());
        click(R.id.btn_login_eula_accept);
        waitUntil("main view", () -> mainView() != null && mainView().getView() != null
                && mainView().getView().getVisibility() == View.VISIBLE);
        // The first login also brings the first-time help and (with the heartbeat) a tip on top: back to the main view.
        waitUntil("first-time pages", () -> top() != mainView() && !SuccessTipsUtil.shouldDisplayTip(activity));
        Lib.returnToMainView(activity);
        idle();
        return activity;
    }

    /** True when a shown view under root has exactly this text. */
    protected static boolean showsText(View root, String text) {
        if (root == null || !root.isShown()) {
            return false;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (showsText(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
