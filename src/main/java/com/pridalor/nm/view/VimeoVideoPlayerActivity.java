/*
 * Plays an embedded video in a full-screen WebView from the "HTML" extra, which holds either a URL
 * or embed markup. onCreate passes non-empty input to loadHTML, which turns on zoom gestures,
 * gesture-free playback, JavaScript and DOM storage, sets the clients and then loads the URL
 * directly or wraps the markup in a centred black page. WebView state is saved and restored across
 * recreation, and onDestroy detaches and destroys the view. Errors reported to the WebViewClient
 * show a simple alert, while exceptions during setup show an error dialog that closes the screen.
 */
package com.pridalor.nm.view;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.util.LocStringUtil;

public class VimeoVideoPlayerActivity extends AppCompatActivity {
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            overridePendingTransition(R.anim.enter_activity, R.anim.exit_activity);
        } catch (Exception e) {
            e.printStackTrace();
        }

        setContentView(R.layout.activity_video_embed_view);
        webView = findViewById(R.id.vimeo_webview);
        try {
            webView.setBackgroundColor(Color.BLACK);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Bundle b = this.getIntent().getExtras();
        String html = null;
        if (b != null) {
            // Defaults to null, so a missing key loads nothing and leaves the black background
            // showing.
            html = b.getString("HTML", null);
            b.clear();
        }

        // Non-empty HTML is set up and loaded on every start, so a recreated WebView gets its
        // settings and clients again; its saved state is then restored on top.
        if(html != null && !html.isEmpty()) {
            loadHTML(html);
        }
        if(savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets a recreated activity resume the page where it was.
        webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyWebView();
    }

    @Override
    public void finish() {
        super.finish();
        try {
            overridePendingTransition(R.anim.enter_activity, R.anim.exit_activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Detaches first, then stops loading, turns off JavaScript and clears content; destroy comes
     * last because a destroyed WebView must not be used again. Any Throwable from destroy is only
     * logged, so teardown in onDestroy cannot crash the activity.
     */
    public void destroyWebView() {
        if (webView != null) {
            ViewParent parent = webView.getParent();
            if (parent != null) ((ViewGroup) parent).removeView(webView);
            webView.stopLoading();
            webView.getSettings().setJavaScriptEnabled(false);
            webView.clearHistory();
            webView.clearView();
            webView.removeAllViews();
            try {
                webView.destroy();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    private void loadHTML(String html) {
        try {
            // set up the WebView
            webView.requestFocusFromTouch();
            webView.getSettings().setBuiltInZoomControls(true);
            // Pinch zoom works, but no on-screen zoom buttons appear.
            webView.getSettings().setDisplayZoomControls(false);
            // Lets the autoplay parameter added in addStylesToPlainHTML start playback without a
            // tap.
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Lib.ShowSimpleAlertDialog(VimeoVideoPlayerActivity.this,
                            LocStringUtil.getString(VimeoVideoPlayerActivity.this, R.string.CONTENT_NOT_AVAILABLE_LBL_TAG));
                }
            });
            webView.setWebChromeClient(new WebChromeClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);

            // A URL is loaded as is, so it gets neither the wrapper page nor the autoplay rewrite.
            if(Lib.isStringUrl(html)) {
                webView.loadUrl(html);
            } else {
                String content = addStylesToPlainHTML(html);
                webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception during setup shows the error dialog, whose OK button closes the
            // player.
            onError();
        }
    }

    /**
     * Wraps the embed markup in a black, full-size page whose container centres its content and
     * stretches an iframe to full width. Every "player_id" gets autoplay=1 in front of it, so
     * "?player_id=0" becomes "?autoplay=1&amp;player_id=0". Markup without "player_id" gets no
     * autoplay.
     */
    private String addStylesToPlainHTML(String plainHTML) {
        // The template contains the <replaceableTag> placeholder once, so the final replace puts
        // the markup exactly there.
        String html =
                "<!DOCTYPE html>\n" +
                        "<html>\n" +
                        "<head>\n" +
                        "" +
                        "<meta charset=\"UTF-8\">\n" +
                        "<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0;\" />\n" +
                        "<style>\n" +
                        "div, body, html {\n" +
                        "\theight: 100%;\n" +
                        "\twidth: 100%;\n" +
                        "\tbackground: #000;\n" +
                        "\tmargin: 0;\n" +
                        "}\n" +
                        "html {\n" +
                        "  box-sizing: border-box;\n" +
                        "}\n" +
                        "*, *:before, *:after {\n" +
                        "  box-sizing: inherit;\n" +
                        "}\n" +
                        "#container{\n" +
                        "\tdisplay: flex;\n" +
                        "    align-items: center;\n" +
                        "    justify-content: center;\n" +
                        "}\n" +
                        "#container iframe{\n" +
                        "\twidth: 100%;\n" +
                        "}\n" +
                        "</style>\n" +
                        "</head>\n" +
                        "" +
                        "<body>\n" +
                        "<div id=\"container\">\n" +
                        "\t<replaceableTag>\n" +
                        "</body>\n" +
                        "</html>";

        // set correct string to autoplay
        plainHTML = plainHTML.replace("player_id", "autoplay=1&amp;player_id");
        // replace tag
        return html.replace("<replaceableTag>", plainHTML);
    }

    /**
     * Same pattern as the image screen: the OK button's tag holds the Dialog, which is cancelled
     * before going back.
     */
    private void onError() {
        //show alert
        Lib.ShowAlertDialog(this,
                null,
                LocStringUtil.getString(this, R.string.ERROR_MSG),
                LocStringUtil.getString(this, R.string.OK_LBL_TAG),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((Dialog) v.getTag()).cancel();
                        VimeoVideoPlayerActivity.this.onBackPressed();
                    }
                });
    }

}
