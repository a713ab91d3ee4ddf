/*
 * Robolectric tests that open the media screen through the activity's menuCB and drive it by
 * tapping cells, checking the started activity, the latest dialog, the clipboard or the fragment
 * on top. The screen is a vertical RecyclerView of rows, and each row holds a horizontal
 * RecyclerView of cells. The helper open stores the fragment in grid and waits for its feed. The
 * helpers cell and tap then address a cell by row and position, and item reads the model object
 * behind it. Several tests change those live model objects, or static Globals flags, before a tap
 * so that a different branch runs.
 */
package com.pridalor.nm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.model.MediaItem;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.HTMLDialog;
import com.pridalor.nm.view.MediaGridFragment;
import com.pridalor.nm.view.MediaListFragment;
import com.pridalor.nm.view.SelfieVideoChangeReSortFragment;
import com.pridalor.nm.view.SendFragment;
import com.pridalor.nm.view.UrlImageActivity;
import com.pridalor.nm.view.VideoViewActivity;
import com.pridalor.nm.view.VimeoVideoPlayerActivity;
import com.pridalor.nm.view.WebPageFragment;
import com.pridalor.nm.view.adapter.MediaGridRowAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The media grid and list (stand-in feeds 1 and 2): each cell type's tap, post, share, more, selfies. */
public class MediaGridTest extends AppTestBase {
    /**
     * Set by each call to open and read by every other helper, so a test that calls open again
     * works on the new fragment from then on.
     */
    private MediaGridFragment grid;

    /**
     * Logs in only when no activity exists yet, so a second call in one test reuses the session.
     * It waits until the feed has loaded before returning.
     */
    private MediaGridFragment open(String action) {
        if (activity == null) activateAndLogin();
        activity.menuCB(action, null, null, "Media", null);
        idle();
        // The fragment is found under a tag equal to the action string, such as "media" or
        // "medialist".
        grid = (MediaGridFragment) activity.getSupportFragmentManager().findFragmentByTag(action);
        // The feed arrives asynchronously; without this wait filteredMediaList is still empty and
        // cell or item lookups would fail.
        waitUntil("feed", () -> !grid.filteredMediaList.isEmpty());
        idle();
        return grid;
    }

    /**
     * Both scrolls are needed because findViewHolderForAdapterPosition returns null for positions
     * that have not been laid out, which would turn a far cell into a NullPointerException.
     */
    private View cell(int row, int pos) {
        RecyclerView rows = grid.getView().findViewById(R.id.rv_media_grid_rows);
        rows.scrollToPosition(row);
        idle();
        // The row's own horizontal list lives inside the outer view holder's item view.
        RecyclerView cells = rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.rv_media_grid_row);
        cells.scrollToPosition(pos);
        idle();
        return cells.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** Taps a cell (or one of its views); returns the started activity. */
    private Intent tap(int row, int pos, int id) throws Exception {
        // the adapter's 2-second guard is static: it still holds an earlier test's tap time
        java.lang.reflect.Field guard = MediaGridRowAdapter.class.getDeclaredField("mLastClickTime");
        // The field is private, and it is static, so setLong takes a null instance.
        guard.setAccessible(true);
        guard.setLong(null, 0);
        // After zeroing the stored tap time, moving the clock forward makes the elapsed time
        // exceed the guard window, so this tap is not swallowed.
        advanceClock();
        View cell = cell(row, pos);
        // An id of 0 means the whole cell; otherwise a child such as R.id.rl_post. performClick
        // returns true only if a click listener ran, so the assertion also checks that the view is
        // wired.
        assertTrue((id == 0 ? cell : cell.findViewById(id)).performClick());
        idle();
        // This consumes the intent, and it is null when nothing was started; videoTypeBranches
        // relies on that null.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Returns the live model object, so field changes made by a test are seen by the adapter on
     * the next tap or rebind.
     */
    private MediaItem item(int row, int pos) {
        return grid.filteredMediaList.get(row).mediasArray.get(pos);
    }

    /**
     * Row 2 is the selfie row, and every item in it is listed, the add tile included; that is why
     * deleting one of four selfies leaves a size of 3.
     */
    private List<String> selfieIds() {
        List<String> ids = new ArrayList<>();
        for (MediaItem m : grid.filteredMediaList.get(2).mediasArray) ids.add(m.selfieMediaId);
        return ids;
    }

    /**
     * Returns null when there is no dialog or the latest one is no longer showing, so a stale
     * dismissed dialog never matches.
     */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? ((TextView) d.findViewById(R.id.core_dialog_msg)).getText().toString() : null;
    }

    /** Presses the latest dialog's last button (OK / Continue / Yes / the go-to button). */
    private void pressLast() {
        // Relies on the dialog placing its confirming button last.
        ViewGroup buttons = ShadowDialog.getLatestDialog().findViewById(R.id.core_dialog_buttons);
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
        idle();
    }

    /**
     * Expected texts go through the same localised lookup the app uses, so the comparisons hold
     * whatever the string resources say.
     */
    private String str(int id) {
        return LocStringUtil.getString(activity, id);
    }

    /**
     * Calls the page's WebViewClient directly, as if the page navigated to the URL; true means the
     * app handled the link itself instead of loading it.
     */
    private void clickLink(WebView webView, String url) {
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        idle();
    }

    @Test
    public void gridShowsFeedRows() {
        open("media");
        View root = grid.getView();
        // The three row titles show that the feed's categories became rows.
        assertTrue(showsText(root, "Videos") && showsText(root, "Images and documents") && showsText(root, "My selfie videos"));
        // durations: m:ss, and h:m:ss without padding the minutes
        assertTrue(showsText(cell(0, 0), "3:32 Spring line overview"));
        assertTrue(showsText(cell(0, 2), "1:2:05 Founder's message"));
    }

    @Test
    public void listShowsFeedFullWidth() {
        open("medialist");
        // The cast in open succeeded, so the list screen is a MediaGridFragment subclass and
        // shares the same helpers.
        assertTrue(grid instanceof MediaListFragment);
        // A list cell spans the whole screen width, unlike a grid cell.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, cell(1, 0).getWidth());
        assertTrue(showsText(cell(1, 0), "Product photo"));
    }

    @Test
    public void imageTapOpensViewer() throws Exception {
        open("media");
        // Row 1, position 0 is an image cell. The viewer receives the item's id as its ImageUrl
        // extra.
        Intent intent = tap(1, 0, 0);
        assertEquals(UrlImageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(item(1, 0).id, intent.getStringExtra("ImageUrl"));
    }

    @Test
    public void youTubeTapPlaysEmbed() throws Exception {
        open("media");
        Intent intent = tap(0, 0, 0);
        assertEquals(VideoViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("dQw4w9WgXcQ", intent.getStringExtra("YOUTUBE_VIDEO_ID"));
        // The grid requests the embedded-HTML error method; MediaViewerTest shows that this
        // variant starts no fallback app.
        assertEquals("YOUTUBE_PLAYER_INT_HTML", intent.getStringExtra("YOUTUBE_ERROR_METHOD"));
        VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class, intent).setup().get();
        // The player puts its WebView as the first child of the content view, with no layout id.
        WebView webView = (WebView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("youtube.com/embed/dQw4w9WgXcQ?"));
    }

    @Test
    public void vimeoTapPlaysEmbed() throws Exception {
        open("media");
        Intent intent = tap(0, 1, 0);
        assertEquals(VimeoVideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<VimeoVideoPlayerActivity> player = Robolectric.buildActivity(VimeoVideoPlayerActivity.class, intent).setup();
        WebView webView = player.get().findViewById(R.id.vimeo_webview);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("player.vimeo.com/video/76979871"));
        // rotated: the new WebView can still run the player
        player.recreate();
        webView = player.get().findViewById(R.id.vimeo_webview);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void videoTypeBranches() throws Exception {
        open("media");
        // The same cell is re-tapped with different videoType values to reach each branch of the
        // tap handler.
        item(0, 1).videoType = null;  // no type: YouTube
        assertEquals(VideoViewActivity.class.getName(), tap(0, 1, 0).getComponent().getClassName());
        // "K" still starts the Vimeo player activity, but with an HTML extra embedding the Youku
        // player.
        item(0, 1).videoType = "K";
        Intent youku = tap(0, 1, 0);
        assertEquals(VimeoVideoPlayerActivity.class.getName(), youku.getComponent().getClassName());
        assertTrue(youku.getStringExtra("HTML").contains("player.youku.com/embed/76979871"));
        item(0, 1).videoType = "X";
        // An unknown type starts nothing, so tap returns null.
        assertNull(tap(0, 1, 0));
        assertNull(tap(0, 2, 0));  // "F" has no tap action
    }

    @Test
    public void pdfTapAsksPermissionDownloadsAndOpens() throws Exception {
        // Mounting storage first lets the tap reach the permission request; without it the
        // no-storage dialog appears instead, as pdfErrorBranches shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open("media");
        tap(1, 1, 0);
        // The request code is reused so that the activity routes the grant back to the pending PDF
        // download.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        String[] write = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(activity.getApplication()).grantPermissions(write);
        activity.onRequestPermissionsResult(code, write, new int[]{PackageManager.PERMISSION_GRANTED});
        // The download runs in the background; the viewer intent appears only after it finishes.
        waitUntil("PDF viewer", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        File pdf = new File(activity.getCacheDir(), "pdf/brochure.pdf");
        // The file must begin with the PDF header, proving that the server's bytes were written to
        // the cache.
        assertTrue(new String(Files.readAllBytes(pdf.toPath())).startsWith("%PDF"));
    }

    @Test
    public void pdfErrorBranches() throws Exception {
        open("media");
        tap(1, 1, 0);
        // Storage is not mounted by default, which gives the first error.
        assertEquals(str(R.string.PDF_NO_EXTERNAL_STORAGE), dialogText());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // An empty file name fails before any download starts.
        item(1, 1).postAwsS3FileName = "";
        tap(1, 1, 0);
        assertEquals(str(R.string.PDF_NOT_AVAILABLE), dialogText());
        // Dismissing matters because the next expected text is identical; a still-showing old
        // dialog would satisfy the wait at once.
        ShadowDialog.getLatestDialog().dismiss();
        item(1, 1).postAwsS3FileName = "missing.doc";  // the server has no such file
        tap(1, 1, 0);
        waitUntil("download error", () -> str(R.string.PDF_NOT_AVAILABLE).equals(dialogText()));
        // After the failed download the progress bar is hidden again, and no viewer was started.
        assertEquals(View.GONE, cell(1, 1).findViewById(R.id.ll_progress_pdf_parent).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void templateTapShowsHtmlPreview() throws Exception {
        open("media");
        tap(1, 2, 0);
        // The preview is a child fragment of the grid, not of the activity.
        HTMLDialog dialog = (HTMLDialog) grid.getChildFragmentManager().findFragmentByTag("HTMLDialog");
        WebView webView = dialog.getView().findViewById(R.id.wv_html_dialog);
        // The template is fetched asynchronously before it is loaded into the WebView.
        waitUntil("template", () -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Product information from you"));
    }

    @Test
    public void postWarnsCopiesMessageAndOpensChooser() throws Exception {
        open("media");
        tap(0, 0, R.id.rl_post);
        // The first tap on post shows only the public-post warning.
        assertEquals("Posts are public. Check the text before you post.", dialogText());
        pressLast();
        // Confirming the warning shows a second dialog whose message ends with the post text and
        // copies that text to the clipboard.
        assertTrue(dialogText().endsWith("\n\nHave a look at our spring line!"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Have a look at our spring line!", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        pressLast();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Confirming again opens a chooser whose send intent carries the text, a newline and the
        // video link, with the item's title as the subject.
        assertEquals("Have a look at our spring line!\nhttps://youtu.be/dQw4w9WgXcQ", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Spring line overview", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void shareOpensSendView() throws Exception {
        open("media");
        tap(0, 0, R.id.rl_share);
        assertTrue(top() instanceof SendFragment);
    }

    @Test
    public void moreTileShowsAndLoadsNextFeed() throws Exception {
        open("media");
        // the row's fourth slot is the "more" tile of its second category (moreId 2)
        assertEquals(4, ((RecyclerView) cell(0, 0).getParent()).getAdapter().getItemCount());
        advanceClock();
        // Once the clock has moved on, the tile is fully opaque.
        assertEquals(1f, cell(0, 3).findViewById(R.id.rl_media_thumbnail_parent).getAlpha(), 0f);
        tap(0, 3, 0);
        // The same fragment reloads in place with the second feed, which has a single row.
        waitUntil("feed 2", () -> grid.filteredMediaList.size() == 1);
        assertEquals("2", grid.getType());
        assertTrue(showsText(grid.getView(), "More videos"));
        assertTrue(showsText(cell(0, 0), "2:28 Customer stories"));
    }

    @Test
    public void selfieAddAndEditReloadTheFeed() throws Exception {
        open("media");
        assertEquals(View.VISIBLE, cell(2, 0).findViewById(R.id.iv_delete).getVisibility());
        // Position 2 is a corporate selfie, which cannot be deleted.
        assertEquals(View.GONE, cell(2, 2).findViewById(R.id.iv_delete).getVisibility());  // corporate
        // Each case gives the cell position, the end of the editor page URL it opens and the link
        // that page sends back when done: the add tile at position 3, the user's own selfie at 0
        // and a corporate one at 2.
        String[][] cases = {{"3", "selfie.html?New=1", "pridalor:Selfie:Add:s9"},
                {"0", "selfie.html?Id=s1", "pridalor:Selfie:Edit:s1"},
                {"2", "selfie.html?Corporate=1&Id=s3", "pridalor:Selfie:Edit:s3"}};
        for (String[] c : cases) {
            tap(2, Integer.parseInt(c[0]), 0);
            WebPageFragment page = (WebPageFragment) top();
            WebView webView = page.getView().findViewById(R.id.wv_web_page);
            assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith(c[1]));
            // The old list reference is kept because a reload assigns a new list object; the wait
            // compares identity, not contents.
            Object before = grid.filteredMediaList;
            clickLink(webView, c[2]);
            // Handling the link pops the editor page, so the grid is on top again.
            assertTrue(top() == grid);
            waitUntil("reload", () -> grid.filteredMediaList != before);
        }
    }

    @Test
    public void selfieDeleteAsksThenDeletesAndReloads() throws Exception {
        open("media");
        tap(2, 0, R.id.iv_delete);
        // Deleting asks first; the feed changes only after confirmation.
        assertEquals(str(R.string.SURE_DELETE_SELFIE_LBL_TAG), dialogText());
        pressLast();
        // Four items become three, with s2 now first.
        waitUntil("s1 gone", () -> selfieIds().size() == 3);
        assertEquals("s2", selfieIds().get(0));
    }

    @Test
    public void selfieReorderSendsNewOrderAndReloads() throws Exception {
        open("media");
        // The edit icon on the add tile opens the re-sort screen.
        tap(2, 3, R.id.iv_edit);
        SelfieVideoChangeReSortFragment sort = (SelfieVideoChangeReSortFragment) top();
        ViewGroup list = sort.getView().findViewById(R.id.ll_selfie_re_sort_list);
        assertEquals(3, list.getChildCount());  // the add tile is left out
        // Moving the first selfie down swaps s1 and s2; save sends the new order and reloads the
        // feed.
        list.getChildAt(0).findViewById(R.id.btn_selfie_re_sort_down).performClick();
        sort.getView().findViewById(R.id.btn_selfie_re_sort_save).performClick();
        idle();
        waitUntil("new order", () -> "s2".equals(selfieIds().get(0)));
        assertEquals("s1", selfieIds().get(1));
        assertTrue(top() == grid);
    }

    @Test
    public void postShareBarFollowsDisabledFlags() {
        open("media");
        // Cell (0,0) allows post and share, (0,1) allows share only, and (1,1) allows neither,
        // going by its flags.
        View both = cell(0, 0), shareOnly = cell(0, 1), none = cell(1, 1);
        assertTrue(both.findViewById(R.id.rl_post).isShown() && both.findViewById(R.id.rl_share).isShown());
        assertFalse(shareOnly.findViewById(R.id.rl_post).isShown());
        assertTrue(shareOnly.findViewById(R.id.rl_share).isShown());
        // With neither allowed, the bar is INVISIBLE, so it keeps its space.
        assertEquals(View.INVISIBLE, none.findViewById(R.id.ll_post_share_parent).getVisibility());
        item(1, 1).hideShareAndPost = true;
        ((RecyclerView) none.getParent()).getAdapter().notifyItemChanged(1);
        idle();
        assertEquals(View.GONE, cell(1, 1).findViewById(R.id.ll_post_share_parent).getVisibility());
    }

    @Test
    public void postGatesCreditPurchaseThenWarning() throws Exception {
        // The go-to either opens a URL in the browser or, with no URL, shows the menu page named
        // by creditPurchaseOfficeMenuValue.
        for (String goTo : new String[]{"https://shop.example/credits", null}) {
            // Each open makes a new fragment, so the purchase fields are set afresh per pass; the
            // login from the first pass is reused.
            open("media").creditPurchaseText = "Buy credits first.";
            grid.creditPurchaseOfficeMenuValue = "HTMLHELP";
            grid.creditPurchaseOfficeMenuSubActionValue = goTo;
            grid.creditPurchaseGotoButtonText = "Buy";
            tap(0, 0, R.id.rl_post);
            assertEquals("Buy credits first.", dialogText());
            pressLast();
            assertFalse(grid.isAdded());  // the go-to replaces the media screen
            // In the null case this still consumes any started intent, so it cannot leak into the
            // next pass.
            Intent browser = shadowOf(activity).getNextStartedActivity();
            if (goTo != null) {
                assertEquals(goTo, browser.getDataString());
            } else {
                assertEquals("HTMLHELP", top().getArguments().getString("webViewPageName"));
            }
        }
        open("media").creditPurchaseText = "No credits left.";  // text only: its one button leaves the screen
        grid.creditPurchaseCloseButtonText = "Close";
        tap(0, 0, R.id.rl_post);
        assertEquals("No credits left.", dialogText());
        pressLast();
        assertFalse(grid.isAdded());

        // A fresh fragment has no purchase text, so post goes straight to the warning.
        open("media");
        tap(0, 0, R.id.rl_post);  // the warning, "do not show again" ticked
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.generalDialogMsgCB)).setChecked(true);
        pressLast();
        // The flag is static in Globals, so it stays set for the next tap, which skips the
        // warning.
        assertTrue(Globals.creditPurchaseTextDoNotShowDialogB);
        ShadowDialog.getLatestDialog().dismiss();
        tap(0, 0, R.id.rl_post);
        assertTrue(dialogText().endsWith("Have a look at our spring line!"));  // straight to the post
    }
}
