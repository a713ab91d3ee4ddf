/*
 * Hosts a WebView held in StartupActivity's static field instead of creating its own. onCreateView
 * inflates the layout and finds the FrameLayout host, onViewCreated moves the shared WebView into
 * it, and onDestroyView detaches it again so it can be attached elsewhere. Back presses walk the
 * WebView's history first and remove the fragment when none is left. Night-mode configuration
 * changes recolour images under the root view through StartupActivity helpers.
 */
package com.pridalor.nm.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.R;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;

public class WebPagePreloadedFragment extends ExtFragment {
    private FragmentActivity activity;
    private FrameLayout replaceableView;
    private ServiceApiHelper serviceApiHelperDeleteAlert;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        //inflate the layout for this fragment
        parentView = inflater.inflate(R.layout.fragment_preloaded_web_page, container, false);
        replaceableView = parentView.findViewById(R.id.content);
        onReady();
        return parentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(StartupActivity.webView != null) {
            // The WebView must have no parent here, since addView throws IllegalStateException for
            // a child that is already attached; onDestroyView detaches it for that reason.
            replaceableView.removeAllViews();
            replaceableView.addView(StartupActivity.webView);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity) {
            this.activity = (FragmentActivity) context;
        }
    }

    @Override
    public void onDestroyView() {
        if (serviceApiHelperDeleteAlert != null) {
            serviceApiHelperDeleteAlert.stopCall();
        }
        // Detaching releases the shared WebView so a later host can add it.
        replaceableView.removeView(StartupActivity.webView);
        replaceableView.removeAllViews();
        replaceableView = null;
        activity = null;
        parentView = null;
        serviceApiHelperDeleteAlert = null;
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Both YES and NO call handleDarkMode, so any defined night mode triggers recolouring;
        // only UNDEFINED leaves images as they are.
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
            case Configuration.UI_MODE_NIGHT_NO:
                handleDarkMode();
                break;
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                break;
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        if(StartupActivity.webView != null && StartupActivity.webView.canGoBack()) {
            StartupActivity.webView.goBack();
        } else {
            // activity is set in onAttach and cleared in onDestroyView.
            FragmentUtil.remove(activity);
        }
    }

    private void handleDarkMode() {
        final ViewGroup root = (ViewGroup) parentView;
        StartupActivity.setColorToImages(root);
        StartupActivity.setAlphaToImages(root);
    }

}
