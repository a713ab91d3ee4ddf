/*
 * Checks whether the Messenger app is installed by its package name and sends text to it; if the
 * app is missing, the failure is only logged.
 */
package com.pridalor.nm.util;

import android.content.Context;

/** Hands a composed message to Facebook Messenger. */
public class FacebookMessengerUtil {

    public static boolean exists(Context context) {
        return AppIntentUtil.isInstalled(context, "com.facebook.orca");
    }

    public static void sendMessage(Context context, String text) {
        AppIntentUtil.sendText(context, "com.facebook.orca", text);
    }
}
