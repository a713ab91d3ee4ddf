/*
 * Base fragment that shares lifecycle, back-button, help-button and bottom-menu handling across
 * screens. A new view clears pendingPop and turns back handling on, and each resume finishes any
 * deferred pop by removing progress and showing an error alert. It then refreshes the help button
 * inside parentView. Back presses pop fragments down to MainViewFragment, but only from the top
 * fragment and never from MainViewFragment itself. When hosted by StartupActivity, onProgress and
 * onReady fade its parent frame, and shouldHideBottomToolbar hides or shows its bottom menu.
 */
package com.pridalor.nm;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.view.MainViewFragment;
import com.pridalor.nm.view.StartupActivity;

/**
  Global Fragment
 *
 */
public class ExtFragment extends Fragment {

    /**
     * Pending pop back button
     */
    public boolean pendingPop;

    /**
     * Handle back btn
     */
    public boolean handleBackBtn;
    /**
     * Subclasses must assign this before onResume, since setHelpButton reads it; if it is null,
     * the resulting exception is caught and the help button is left as it was.
     */
    public View parentView;
    private boolean displayBottomMenu = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The flags are reset on every view creation, so a recreated view starts with no pending
        // pop and with back handling enabled.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        pendingPop = false;
        handleBackBtn = true;
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before the alert is shown, so each pending pop produces exactly one
        // alert.
        if (pendingPop) {
            pendingPop = false;
            Lib.RemoveProgress();
            Lib.ShowErrorAlertDialog(getActivity(), null, false);
        }

        // This runs on every resume, so the button's visibility follows whatever help data exists
        // at that moment.
        setHelpButton(parentView);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void onProgress() {
        try {
            // Only a StartupActivity host has a parent frame to fade; with any other host this
            // does nothing.
            if (getActivity() instanceof StartupActivity) {
                Lib.fadeOut(((StartupActivity)getActivity()).getParentFrame());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onReady() {
        try {
            if (getActivity() instanceof StartupActivity) {
                Lib.fadeIn(((StartupActivity)getActivity()).getParentFrame());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On back button pressed
     */
    public void onBackPressed(){
        if(handleBackBtn) {
            // The check compares the runtime simple class name, so MainViewFragment never pops
            // itself; a subclass can opt out entirely by clearing handleBackBtn.
            if (!this.getClass().getSimpleName().equals("MainViewFragment")) {
                backBtnCB();
            }
        }
    }

    /**
     * Handle backBtnAction
     */
    public void backBtnCB(){
        //remove if top fragment
        if(FragmentUtil.amITop(getActivity(), this)) {
            // The pop happens only when this fragment is on top, so a back press reaching a
            // fragment further down the stack does not tear down the fragments above it.
            FragmentUtil.removeUntilClassName(getActivity(), "MainViewFragment");
        }
    }

    /**
     * SetDefault help button view
     * @param parent view containing the help button
     */
    protected void setHelpButton(View parent){
        try {
            View button = parent.findViewById(R.id.ButtonTouchHelp);
            if(button != null) {
                //special handling for mainview
                if(this instanceof MainViewFragment) {
                    //special handling for distributor
                    if (Globals.appMode == Types.RoleType.DISTRIBUTOR) {
                        //only display if main view exists
                        if (Globals.helpExistsForView(getActivity(), getActivity().getResources().getInteger(R.integer.HELP_MAIN_VIEW))) {
                            button.setVisibility(View.VISIBLE);
                        } else {
                            button.setVisibility(View.GONE);
                        }
                    } else {
                        //only display if submain view exists
                        if (Globals.helpExistsForView(getActivity(), getActivity().getResources().getInteger(R.integer.HELP_SUBMAIN_VIEW))) {
                            button.setVisibility(View.VISIBLE);
                        } else {
                            button.setVisibility(View.GONE);
                        }
                    }
                }
                else {
                    //check if help exists
                    Object tag = button.getTag();
                    if (tag != null) {
                        // The tag must be decimal text, for example "12" becomes 12; a non-numeric
                        // tag throws NumberFormatException, which is caught below and leaves the
                        // visibility unchanged.
                        Integer helpid = Integer.parseInt(tag.toString());
                        if (Globals.helpExistsForView(getActivity(), helpid)) {
                            button.setVisibility(View.VISIBLE);
                        } else {
                            button.setVisibility(View.GONE);
                        }
                    } else {
                        button.setVisibility(View.GONE); //hide
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void shouldHideBottomToolbar(boolean toHide, Fragment fragment){
        if(getActivity() instanceof StartupActivity){
            StartupActivity activity = ((StartupActivity)getActivity());
            if(toHide){
                activity.getBottomMenu().setVisibility(View.GONE);
            }else{
                // Hiding happens immediately, but showing waits 120 ms on the calling thread's
                // looper; the runnable holds the activity and fragment and still runs even if this
                // fragment has been detached by then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.onShowBottomMenu(fragment);
                    }
                }, 120);
            }
        }
    }

    /**
     * Defaults to false and is only stored here, for other code to set and read.
     */
    public boolean isDisplayBottomMenu() {
        return displayBottomMenu;
    }

    public void setDisplayBottomMenu(boolean displayBottomMenu) {
        this.displayBottomMenu = displayBottomMenu;
    }
}
