/*
 * Checks whether Google Voice is installed by its package name and passes it plain text through
 * ACTION_SEND; if it is not installed, only a log entry results.
 */
package com.pridalor.nm.util;

import android.content.Context;

/** Hands a composed message to Google Voice. */
public class GoogleVoiceUtil {

    public static boolean exists(Context context) {
        return AppIntentUtil.isInstalled(context, "com.google.android.apps.googlevoice");
    }

    public static void sendMessage(Context context, String text) {
        AppIntentUtil.sendText(context, "com.google.android.apps.googlevoice", text);
    }
}
