/*
 * Requests runtime permissions through a fragment with no view that get adds to the activity. get
 * stores the listener and the permission names in a new PermissionFragment and commits it. The
 * fragment launches the request in onCreate. When the result arrives, onResult splits it into
 * granted and denied names, reports each non-empty group by local broadcast and to the listener,
 * and then removes the fragment.
 */
package com.pridalor.nm.util;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Map;

/**
 * Runtime permissions without the activity's onRequestPermissionsResult: a fragment without a view
 * asks for them. The results go to the listener and are also broadcast locally as
 * MSG_PERMISSION_GRANTED / MSG_PERMISSION_DENIED with the String[] extra MSG_PERMISSION_NAME.
 */
public class PermissionUtil {

    /**
     * Each method receives only a non-empty array. When a result has both kinds,
     * onPermissionsGranted is called before onPermissionsDenied.
     */
    public interface PermissionUtilListener {
        void onPermissionsGranted(String[] grantedPermissions);
        void onPermissionsDenied(String[] deniedPermissions);
    }

    public static void get(FragmentActivity activity, PermissionUtilListener listener, String... permissions) {
        PermissionFragment fragment = new PermissionFragment();
        fragment.listener = listener;
        fragment.permissions = permissions;
        // commitAllowingStateLoss lets the fragment be added even after the activity has saved its
        // state. Every request uses the same tag.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "PermissionUtil").commitAllowingStateLoss();
    }

    public static class PermissionFragment extends Fragment {
        private PermissionUtilListener listener;
        private String[] permissions;
        /**
         * The launcher is registered while the fragment is being constructed, because
         * registerForActivityResult must be called before the fragment is created. Its callback is
         * onResult.
         */
        private final ActivityResultLauncher<String[]> launcher =
                registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onResult);

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // after a recreation the request is already running and its result comes to onResult
            if (savedInstanceState == null) {
                launcher.launch(permissions);
            }
        }

        private void onResult(Map<String, Boolean> result) {
            ArrayList<String> granted = new ArrayList<>();
            ArrayList<String> denied = new ArrayList<>();
            for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                (entry.getValue() ? granted : denied).add(entry.getKey());
            }
            String[] grantedArray = granted.toArray(new String[0]);
            String[] deniedArray = denied.toArray(new String[0]);
            if (grantedArray.length > 0) {
                LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(
                        new Intent("MSG_PERMISSION_GRANTED").putExtra("MSG_PERMISSION_NAME", grantedArray));
                if (listener != null) {
                    listener.onPermissionsGranted(grantedArray);
                }
            }
            if (deniedArray.length > 0) {
                LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(
                        new Intent("MSG_PERMISSION_DENIED").putExtra("MSG_PERMISSION_NAME", deniedArray));
                if (listener != null) {
                    listener.onPermissionsDenied(deniedArray);
                }
            }
            // Once the result has been delivered, the fragment removes itself, so each new request
            // needs a new fragment from get.
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
