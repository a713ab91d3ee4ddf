package com.pridalor.nm.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Hands a composed message to WhatsApp, opening the chat with the given phone number. */
public class WhatsAppUtil {

    private static final String PACKAGE_NAME = "com.whatsapp";

    public static boolean exists(Context context) {
        return AppIntentUtil.isInstalled(context, PACKAGE_NAME);
    }

    /** WhatsApp wants the number as digits only, in international form. */
    public static void sendMessage(Context context, String text, String phone) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone="
                + phone.replaceAll("[^0-9]", "") + "&text=" + Uri.encode(text)));
        intent.setPackage(PACKAGE_NAME);
        AppIntentUtil.start(context, intent);
    }
}
