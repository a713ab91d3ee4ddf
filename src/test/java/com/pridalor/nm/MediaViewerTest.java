/*
 * Robolectric tests for the screens the media grid hands off to. They check that the image viewer
 * shares a picture through a content URI and that its save option writes the same bytes to the
 * gallery. They also cover the YouTube player's fallback after a load error, a preloaded link that
 * opens a feed by URL and a quick PDF that the server lacks. Activities are built directly from
 * intents with Robolectric, or reached through activateAndLogin and links handled by the logged-in
 * activity.
 */
package com.pridalor.nm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.DownloadImageActivity;
import com.pridalor.nm.view.MediaGridFragment;
import com.pridalor.nm.view.StartupActivity;
import com.pridalor.nm.view.UrlImageActivity;
import com.pridalor.nm.view.VideoViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** The image viewer with save, the YouTube player's error fallback, the MediaGrid link and a missing quick PDF. */
public class MediaViewerTest extends AppTestBase {

    @Test
    public void imageViewerShowsSharesAndSaves() throws Exception {
        // This uses the same ImageUrl extra that the grid's image tap sets.
        UrlImageActivity viewer = Robolectric.buildActivity(UrlImageActivity.class,
                new Intent().putExtra("ImageUrl", host() + "nm/public/images/product1.png")).setup().get();
        View share = viewer.findViewById(R.id.iv_post);
        // Picasso hands decoded pictures over in batches 200 ms apart (device time)
        waitUntil("picture", () -> {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            return share.getVisibility() == View.VISIBLE;
        });
        // the stand-in's picture is a 48 px square
        assertEquals(48, ((ImageView) viewer.findViewById(R.id.photo_view)).getDrawable().getIntrinsicWidth());
        StrictMode.VmPolicy policy = StrictMode.getVmPolicy();
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectFileUriExposure().penaltyDeath().build());
        try {
            share.performClick();
        } finally {
            // The previous policy is restored even on failure, so later tests do not run under
            // penaltyDeath.
            StrictMode.setVmPolicy(policy);
        }
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The read grant lets the receiving app open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The chooser's first extra choice is the save option, which carries the same shared URI.
        Intent save = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(shared, save.getParcelableExtra("downloadImagen"));

        // The new gallery row's stream is ours, to read the saved bytes back.
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(viewer.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved);
        // Building DownloadImageActivity from that intent performs the save at once and reports it
        // with a toast.
        Robolectric.buildActivity(DownloadImageActivity.class, save).setup();
        assertEquals(viewer.getString(R.string.media_image_saved), ShadowToast.getTextOfLatestToast());
        // The saved bytes must equal the cached temp.png file that was shared.
        assertArrayEquals(Files.readAllBytes(new File(viewer.getCacheDir(), "temp.png").toPath()), saved.toByteArray());
    }

    @Test
    public void youTubePlayerFallsBackOnlyForApiMethod() {
        activateAndLogin();
        // A youtubeplayer link starts the player with the API error method.
        assertTrue(preloadedLink("pridalor:youtubeplayer:abc123"));
        Intent api = shadowOf(activity).getNextStartedActivity();
        assertEquals("YOUTUBE_PLAYER_API", api.getStringExtra("YOUTUBE_ERROR_METHOD"));
        // This is a copy of the same intent, differing only in the error method.
        Intent html = new Intent(api).putExtra("YOUTUBE_ERROR_METHOD", "YOUTUBE_PLAYER_INT_HTML");
        for (Intent intent : new Intent[]{api, html}) {
            ActivityController<VideoViewActivity> player = Robolectric.buildActivity(VideoViewActivity.class, intent).setup();
            WebView webView = (WebView) ((ViewGroup) player.get().findViewById(android.R.id.content)).getChildAt(0);
            // Simulates a failed page load by calling the client's error callback directly.
            shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "offline", "https://www.youtube.com/embed/abc123");
            // Both variants close the player after an error.
            assertTrue(player.get().isFinishing());
            Intent app = shadowOf(player.get()).getNextStartedActivity();
            if (intent == api) {
                // Only the API variant then opens the video's watch URL for the YouTube app or
                // browser.
                assertEquals("https://www.youtube.com/watch?v=abc123", app.getDataString());
            } else {
                assertNull(app);
            }
        }
    }

    @Test
    public void mediaGridLinkOpensFeedByUrl() {
        activateAndLogin();
        // The feed URL travels inside the link, so no menu action is needed.
        assertTrue(preloadedLink("pridalor:MediaGrid:" + host() + "nm/public/media/2"));
        MediaGridFragment grid = (MediaGridFragment) top();
        waitUntil("feed 2", () -> !grid.filteredMediaList.isEmpty());
        idle();
        assertTrue(showsText(grid.getView(), "More videos"));
        // The first row of feed 2 has three items.
        assertEquals(3, grid.filteredMediaList.get(0).mediasArray.size());
    }

    @Test
    public void quickPdfMissingOnServerShowsError() {
        activateAndLogin();
        // The URL points to a file the server does not have, so the download fails.
        activity.menuCB("quickpdf", host() + "nm/public/none.txt", null, "Quick guide", null);
        String error = LocStringUtil.getString(activity, R.string.ERROR_MSG);
        waitUntil("error", () -> {
            TextView msg = ShadowDialog.getLatestDialog().findViewById(R.id.core_dialog_msg);
            return msg != null && error.contentEquals(msg.getText());
        });
        // After the error, no viewer is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
