package com.pridalor.nm.util;

import android.content.Context;

/** Remembers that the first-time help page has been shown, so it is shown only once. */
public class HelpViewFirstTimeUtil {

    private static final String KEY_FIRST_TIME_HELP_SEEN = "FirstTimeHelpSeen";

    public static boolean hasSeenView(Context context) {
        return context.getSharedPreferences("Preferences", Context.MODE_PRIVATE).getBoolean(KEY_FIRST_TIME_HELP_SEEN, false);
    }

    public static void setViewAsSeen(Context context) {
        context.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_FIRST_TIME_HELP_SEEN, true).apply();
    }
}
