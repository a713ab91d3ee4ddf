/*
 * Checks for the WeChat app by its package name and sends text to it, through AppIntentUtil's
 * install check and text sender.
 */
package com.pridalor.nm.util;

import android.content.Context;

/** Hands a composed message to WeChat. */
public class WeChatUtil {

    public static boolean exists(Context context) {
        return AppIntentUtil.isInstalled(context, "com.tencent.mm");
    }

    public static void sendMessage(Context context, String text) {
        AppIntentUtil.sendText(context, "com.tencent.mm", text);
    }
}
