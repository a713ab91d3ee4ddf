package com.pridalor.nm.util;

import android.content.Context;

/** Localized strings, by resource id or by resource name. */
public class LocStringUtil {
    private static Context appContext;

    /** Remembers the application context for getString(String); Lib.init calls it. */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static String getString(Context context, int resId) {
        return context.getString(resId);
    }

    /** The string resource named key, or "" when there is none. */
    public static String getString(String key) {
        if (appContext == null || key == null || key.isEmpty()) return "";
        int id = appContext.getResources().getIdentifier(key, "string", appContext.getPackageName());
        return id == 0 ? "" : appContext.getString(id);
    }
}
