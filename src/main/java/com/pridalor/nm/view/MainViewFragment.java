/*
 * Builds the home screen view, which may start invisible, and after its first layout asks
 * StartupActivity to build the bottom and left menus and the preloaded page, then shows the view
 * and calls the listener's onReady. The menusReady flag lets that setup run at most once per
 * fragment instance. Later view creations come up visible and skip the setup, and onResume repeats
 * only the bottom toolbar call once setup has happened. setListener must be called before the
 * posted setup runs, or onReady is never reported.
 */
package com.pridalor.nm.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.model.Types;

/**
 * The home screen: brand colour and name, the menu (hamburger) and help buttons. Once shown it
 * builds the activity's menus and the preloaded page, becomes visible and reports ready.
 */
public class MainViewFragment extends ExtFragment {

    public interface MainViewFragmentListener {
        void onReady();
    }

    private MainViewFragmentListener listener;
    /**
     * Set inside the posted setup and never cleared, so it stays true for this instance across
     * view re-creations.
     */
    private boolean menusReady = false;

    public static MainViewFragment newInstance(boolean visible) {
        MainViewFragment fragment = new MainViewFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("visible", visible);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setListener(MainViewFragmentListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setDisplayBottomMenu(true);
        parentView = inflater.inflate(R.layout.fragment_main_view, container, false);
        StartupActivity.setFontForContainer((ViewGroup) parentView);

        parentView.setBackgroundColor(Branding.appDefaultColor);
        ((TextView) parentView.findViewById(R.id.tv_main_view_title)).setText(Branding.aboutAppName);

        parentView.findViewById(R.id.tv_main_view_menu).setOnClickListener(v -> ((StartupActivity) getActivity()).onMenuIconClicked(v));

        View help = parentView.findViewById(R.id.ButtonTouchHelp);
        // Distributors get the main-view help id and every other app mode gets the sub-main one;
        // the id travels as the view's tag to helpBtnCB.
        help.setTag(getResources().getInteger(Globals.appMode == Types.RoleType.DISTRIBUTOR ? R.integer.HELP_MAIN_VIEW : R.integer.HELP_SUBMAIN_VIEW));
        help.setOnClickListener(v -> ((StartupActivity) getActivity()).helpBtnCB(v));

        // Missing arguments count as visible. With visible=false, the view is INVISIBLE while
        // menusReady is false and VISIBLE once it is true, so an invisible start lasts only until
        // the menus are set up.
        boolean visible = getArguments() == null || getArguments().getBoolean("visible", true);
        parentView.setVisibility(visible || menusReady ? View.VISIBLE : View.INVISIBLE);
        return parentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (menusReady) {
            return;
        }
        // Runs once the view is laid out, so the activity can measure its menus.
        view.post(() -> {
            // The fragment may have been detached before the posted block ran, which would leave
            // getActivity null; menusReady also stops a second posted block from repeating the
            // setup.
            if (!isAdded() || menusReady) {
                return;
            }
            menusReady = true;
            StartupActivity activity = (StartupActivity) getActivity();
            activity.setUpBottomAndLeftMenu();
            activity.checkForPreloadedView();
            view.setVisibility(View.VISIBLE);
            shouldHideBottomToolbar(false, this);
            if (listener != null) {
                listener.onReady();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (menusReady) {
            shouldHideBottomToolbar(false, this);
        }
    }
}
