package com.pridalor.nm.util;

import android.content.Context;

/**
 * Paces success tips: a tip is due when none has been shown in the last day. The html itself comes
 * in a reply's SuccessTip and is shown full screen through FULL_SCREEN_HTML.
 */
public class SuccessTipsUtil {

    private static final String KEY_LAST_TIP_SHOWN = "SuccessTipLastShownMs";
    private static final long TIP_INTERVAL_MS = 24 * 60 * 60 * 1000L;

    public static boolean shouldDisplayTip(Context context) {
        long lastShown = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE).getLong(KEY_LAST_TIP_SHOWN, 0);
        return System.currentTimeMillis() - lastShown >= TIP_INTERVAL_MS;
    }

    public static void tipHasBeenDisplayed(Context context) {
        context.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit()
                .putLong(KEY_LAST_TIP_SHOWN, System.currentTimeMillis()).apply();
    }
}
