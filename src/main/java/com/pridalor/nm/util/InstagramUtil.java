package com.pridalor.nm.util;

import android.content.Context;

import java.io.File;

/**
 * Temporary files for Instagram posts live in the cache folder "instagram".
 */
public class InstagramUtil {

    /** Deletes the temporary Instagram files. */
    public static void cleanUp(Context context) {
        PDFUtil.deleteAll(new File(context.getCacheDir(), "instagram"));
    }
}
