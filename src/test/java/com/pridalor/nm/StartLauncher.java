/*
 * Drives StartupActivity under Robolectric as one JUnit test that ./start runs. settle() drains
 * the main looper between steps, so the work each click posts runs before the next field is
 * filled. enter() types a value and clicks a button. printTexts() walks the visible view tree
 * before the decor view is drawn into a bitmap and saved as a PNG.
 */
package com.pridalor.nm;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pridalor.nm.view.StartupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Does the host's part of starting the app (run by ./start): shows StartupActivity, optionally signs in with the
 * activation code, user and password given to ./start, prints the screen's texts and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartLauncher {

    @Test
    public void start() throws Exception {
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // Setup alone can leave posted startup work queued, so the looper is drained before any
        // field is looked up.
        settle();
        // ./start CODE USER PASSWORD: type them into the activation screen as a user would.
        String code = System.getProperty("nm.code", "");
        // A missing nm.code property gives the empty default, which skips sign-in and captures the
        // first screen as it starts.
        if (!code.isEmpty()) {
            enter(activity, R.id.et_activation_code, code, R.id.btn_activate);
            ((EditText) activity.findViewById(R.id.et_activation_user)).setText(System.getProperty("nm.user", ""));
            enter(activity, R.id.et_activation_password, System.getProperty("nm.password", ""), R.id.btn_activation_login);
            View accept = activity.findViewById(R.id.btn_login_eula_accept);
            // The EULA button may be missing from the current layout or hidden, so it is clicked
            // only when it is on screen.
            if (accept != null && accept.isShown()) {
                accept.performClick();
                settle();
            }
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("---- screen texts ----");
        printTexts(root);
        // The size comes from the laid-out decor view; with w360dp-h640dp at xhdpi (2 px per dp)
        // that is 720 x 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- screenshot: target/screen.png ----");
    }

    private void enter(StartupActivity activity, int field, String text, int button) throws InterruptedException {
        ((EditText) activity.findViewById(field)).setText(text);
        activity.findViewById(button).performClick();
        settle();
    }

    private void settle() throws InterruptedException {
        // Thirty rounds of idle plus a 100 ms sleep give work on other threads about 3 seconds to
        // post its results; the last idle runs anything posted during the final sleep.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void printTexts(View v) {
        // INVISIBLE and GONE both stop the walk, so texts inside hidden containers are never
        // printed.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; EditText is a TextView, so the contents of input fields are
        // printed too.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
