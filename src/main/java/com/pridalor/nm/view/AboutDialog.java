/*
 * Builds an alert dialog titled with Branding.aboutAppName. Its message is the localized version
 * label, a space, then BuildConfig.VERSION_NAME.
 */
package com.pridalor.nm.view;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pridalor.nm.BuildConfig;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.util.LocStringUtil;

/**
 * The app name and version.
 */
public class AboutDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The OK button has a null listener, so pressing it only dismisses the dialog, which
        // AlertDialog does on its own.
        return new AlertDialog.Builder(requireActivity())
                .setTitle(Branding.aboutAppName)
                .setMessage(LocStringUtil.getString(requireActivity(), R.string.screens_version) + " " + BuildConfig.VERSION_NAME)
                .setPositiveButton(LocStringUtil.getString(requireActivity(), R.string.OK_LBL_TAG), null)
                .create();
    }
}
