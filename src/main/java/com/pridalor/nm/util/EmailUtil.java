package com.pridalor.nm.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens an e-mail app with the address, subject and text filled in. */
public class EmailUtil {

    public static void sendMessageOther(Context context, String address, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        AppIntentUtil.start(context, intent);
    }
}
