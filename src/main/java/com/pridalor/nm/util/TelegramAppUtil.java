/*
 * Checks for the Telegram app by its package name and sends text to it, through AppIntentUtil's
 * install check and text sender.
 */
package com.pridalor.nm.util;

import android.content.Context;

/** Hands a composed message to Telegram. */
public class TelegramAppUtil {

    public static boolean exists(Context context) {
        return AppIntentUtil.isInstalled(context, "org.telegram.messenger");
    }

    public static void sendMessage(Context context, String text) {
        AppIntentUtil.sendText(context, "org.telegram.messenger", text);
    }
}
