/*
 * Looks up LINE by its package name and hands it text; when LINE is absent, the start failure is
 * only logged.
 */
package com.pridalor.nm.util;

import android.content.Context;

/** Hands a composed message to LINE. */
public class LineChatUtil {

    public static boolean exists(Context context) {
        return AppIntentUtil.isInstalled(context, "jp.naver.line.android");
    }

    public static void sendMessage(Context context, String text) {
        AppIntentUtil.sendText(context, "jp.naver.line.android", text);
    }
}
