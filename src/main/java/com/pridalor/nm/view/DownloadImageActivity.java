/*
 * Copies the image behind the Uri extra into a new MediaStore image entry, then reports the
 * outcome in a Toast and finishes. Any exception during the insert or the copy leaves saved false,
 * so the Toast reports that the image was not saved.
 */
package com.pridalor.nm.view;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pridalor.nm.R;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Offered in UrlImageActivity's share chooser: saves the image Uri in extra "downloadImagen" to
 * the gallery (MediaStore), says so in a Toast and closes.
 */
public class DownloadImageActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri image = getIntent().getParcelableExtra("downloadImagen");
        boolean saved = false;
        try {
            ContentValues values = new ContentValues();
            // The millisecond timestamp gives saves made at different moments different file
            // names.
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "image_" + System.currentTimeMillis() + ".png");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // RELATIVE_PATH exists only from Android 10 (Q). On those versions the file is
                // placed under Pictures.
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            }
            Uri target = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // try-with-resources closes both streams even when the copy throws.
            try (InputStream in = getContentResolver().openInputStream(image);
                 OutputStream out = getContentResolver().openOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int n;
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            saved = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Toast.makeText(this, saved ? R.string.media_image_saved : R.string.media_image_not_saved, Toast.LENGTH_SHORT).show();
        finish();
    }
}
