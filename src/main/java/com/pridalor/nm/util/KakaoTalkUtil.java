/*
 * Detects KakaoTalk by package name and sends it text; a missing app is logged, not thrown.
 */
package com.pridalor.nm.util;

import android.content.Context;

/** Hands a composed message to KakaoTalk. */
public class KakaoTalkUtil {

    public static boolean exists(Context context) {
        return AppIntentUtil.isInstalled(context, "com.kakao.talk");
    }

    public static void sendMessage(Context context, String text) {
        AppIntentUtil.sendText(context, "com.kakao.talk", text);
    }
}
