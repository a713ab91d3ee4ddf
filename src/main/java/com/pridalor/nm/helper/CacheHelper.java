/*
 * Empties the app's cache directory by deleting each entry recursively, keeping the directory
 * itself. getInstance returns a fresh helper on each call, holding only the application context.
 */
package com.pridalor.nm.helper;

import android.content.Context;

import java.io.File;

/** The app's cached files. */
public class CacheHelper {
    private final Context context;

    private CacheHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static CacheHelper getInstance(Context context) {
        return new CacheHelper(context);
    }

    /** Deletes every file and folder in the app's cache directory. */
    public void deleteAll() {
        File[] files = context.getCacheDir().listFiles();
        if (files == null) return;
        for (File file : files) {
            delete(file);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Runs after the children are gone, because File.delete fails on a non-empty folder; for
        // plain files listFiles returned null above.
        file.delete();
    }
}
