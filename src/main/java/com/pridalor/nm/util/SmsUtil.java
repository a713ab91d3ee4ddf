package com.pridalor.nm.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens the phone's messaging app with the recipient and the text filled in. */
public class SmsUtil {

    public static void sendSmsMsg(Context context, String phone, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(phone)));
        intent.putExtra("sms_body", text);
        AppIntentUtil.start(context, intent);
    }
}
