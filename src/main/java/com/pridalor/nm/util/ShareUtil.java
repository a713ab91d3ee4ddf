package com.pridalor.nm.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Shares a link on Facebook: in the Facebook app when installed, otherwise on its web sharer. */
public class ShareUtil {

    private static final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";

    /** quote, when not null, goes before the link. */
    public static void shareToFacebook(Context context, String url, String quote) {
        String text = quote == null ? url : quote + " " + url;
        if (AppIntentUtil.isInstalled(context, FACEBOOK_PACKAGE_NAME)) {
            AppIntentUtil.sendText(context, FACEBOOK_PACKAGE_NAME, text);
        } else {
            AppIntentUtil.start(context, new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(url))));
        }
    }
}
