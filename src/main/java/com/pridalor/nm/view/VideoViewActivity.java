package com.pridalor.nm.view;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.pridalor.nm.model.Types;

/**
 * Plays the YouTube video YOUTUBE_VIDEO_ID in a full-screen WebView embed, over and over when
 * YOUTUBE_CONTINUOUS_LOOP is true. If the page cannot load and YOUTUBE_ERROR_METHOD names the
 * player API, the video is handed to the YouTube app (or browser) instead.
 */
public class VideoViewActivity extends AppCompatActivity {
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String videoId = getIntent().getStringExtra("YOUTUBE_VIDEO_ID");
        boolean loop = getIntent().getBooleanExtra("YOUTUBE_CONTINUOUS_LOOP", false);
        String errorMethod = getIntent().getStringExtra("YOUTUBE_ERROR_METHOD");

        webView = new WebView(this);
        webView.setBackgroundColor(Color.BLACK);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (Types.YouTubePlayerType.YOUTUBE_PLAYER_API.getString().equals(errorMethod)) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                finish();
            }
        });

        // looping a single embedded video needs the playlist parameter set to that video
        String src = "https://www.youtube.com/embed/" + videoId + "?autoplay=1&playsinline=1"
                + (loop ? "&loop=1&playlist=" + videoId : "");
        String html = "<html><body style=\"margin:0;background:#000\">"
                + "<iframe width=\"100%\" height=\"100%\" src=\"" + src + "\" frameborder=\"0\""
                + " allow=\"autoplay; encrypted-media\" allowfullscreen></iframe></body></html>";
        webView.loadDataWithBaseURL("https://www.youtube.com", html, "text/html", "utf-8", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        webView.destroy();
    }
}
