package com.pridalor.nm.view.custom;

import android.content.Context;
import android.webkit.WebView;

/** A WebView whose VideoEnabledWebChromeClient can play videos full screen. */
public class VideoEnabledWebView extends WebView {

    public VideoEnabledWebView(Context context) {
        super(context);
    }
}
