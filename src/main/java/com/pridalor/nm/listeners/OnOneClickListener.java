package com.pridalor.nm.listeners;

import android.os.SystemClock;
import android.view.View;

/** A click listener that ignores repeated clicks within a second; the first click always goes through. */
public abstract class OnOneClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_INTERVAL = 1000;
    private boolean clickedBefore;
    private long lastClickTime;

    public abstract void onOneClick(View v);

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (clickedBefore && now - lastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        clickedBefore = true;
        lastClickTime = now;
        onOneClick(v);
    }
}
