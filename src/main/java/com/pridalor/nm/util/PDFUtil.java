/*
 * Downloads a named PDF into the app cache on a worker thread, then reports percent progress and
 * finally a FileProvider uri to a listener on the main thread. showPdfViaIntent hands such a uri
 * to a viewer with read permission. cleanUp and InstagramUtil empty cache folders through
 * deleteAll.
 */
package com.pridalor.nm.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.libs.Lib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * PDFs of the media grid. The files stand in S3: they are fetched over HTTP from the backend's
 * public folder (Branding.apiHostRelease + Branding.apiDistro + "/public/" + file name) into the
 * cache folder "pdf", shared through the FileProvider.
 */
public class PDFUtil {

    /**
     * Every method is called on the main thread, and each download ends with exactly one call to
     * onPDFDownloaded or onError.
     */
    public interface PDFUtilListener {
        void onPDFDownloaded(Uri uri);
        void onProgress(int progress);
        void onError(String error);
    }

    /** Downloads fileName on a worker thread; progress (percent) and the result come on the main thread. */
    public static void downloadWithTransferUtility(Context context, String fileName, PDFUtilListener listener) {
        // The application context is kept so the worker thread does not hold the caller's
        // activity.
        Context app = context.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(Branding.apiHostRelease + Branding.apiDistro + "/public/" + fileName).openConnection();
                // Any status other than 200 becomes an error through the catch below.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                // This is -1 when the server sends no length; percent then stays 0 and no
                // onProgress call is posted.
                int length = connection.getContentLength();
                // fileName is used as the cache file name, and an existing file with that name is
                // overwritten.
                File file = new File(new File(app.getCacheDir(), "pdf"), fileName);
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int lastPercent = 0;
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        done += n;
                        // Example: 4096 of 16384 bytes gives 25. done is a long, so done * 100
                        // does not overflow for large files.
                        int percent = length > 0 ? (int) (done * 100 / length) : 0;
                        // A call is posted only when the whole percent changes, not once per
                        // buffer.
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            main.post(() -> listener.onProgress(percent));
                        }
                    }
                }
                // getUriForFile throws when the authority or folder is not configured for the
                // FileProvider; the catch turns that into onError.
                Uri uri = FileProvider.getUriForFile(app, app.getString(R.string.file_provider_authority), file);
                main.post(() -> listener.onPDFDownloaded(uri));
            } catch (Exception e) {
                e.printStackTrace();
                // The error text is the exception's toString, for example "java.io.IOException:
                // HTTP 404".
                main.post(() -> listener.onError(e.toString()));
            }
        }).start();
    }

    /** Opens the PDF in a viewer app; without one, asks to install a PDF reader. */
    public static void showPdfViaIntent(FragmentActivity activity, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        // Without this flag, the viewer app cannot read the content uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // Any failure to start, not only a missing viewer, shows the install prompt.
            activity.startActivity(intent);
        } catch (Exception e) {
            Lib.ShowSimpleAlertDialog(activity, LocStringUtil.getString(activity, R.string.INSTALL_PDF_READER_LBL));
        }
    }

    /** Deletes the downloaded PDFs. */
    public static void cleanUp(Context context) {
        deleteAll(new File(context.getCacheDir(), "pdf"));
    }

    /**
     * Deletes depth first, so a folder's contents go before the folder itself; the given root is
     * emptied but kept. listFiles returns null for a plain file or a missing folder, which ends
     * the recursion.
     */
    static void deleteAll(File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteAll(file);
                file.delete();
            }
        }
    }
}
