package com.pridalor.nm.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.message.LoginMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocStringUtil;
import java.util.ArrayList;
import org.json.JSONObject;

public class StartupActivity extends AppCompatActivity {
    public interface OnAnimationListener {
        void onAnimationEnded();
    }

    private View rightMenu;
    private RelativeLayout mainView;
    private View actionButtonsView;

    private Button btnApply;
    private Button btnClear;

    private ConstraintLayout leftMenu;
    private int leftMenuWidth = 0;
    private int rightMenuWidth = 0;
    private int screenWidth = 0;
    private boolean isLeftMenuClosed = true;
    private boolean isRightMenuClosed = true;

    public static Typeface font;
    public static Typeface fontI;
    public static Typeface fontBold;
    public static Typeface fontBoldI;

    private ServiceApiHelper serviceApiHelperLogin;

    private View mMenuCover;

    public void menuCB(String action, String actionUrl, Object object, String title, String actionName) {
        try {
            // The left menu is closed before any action runs, even when the action ends up doing
            // nothing.
            closeLeftMenu();
            Fragment frag = null;
            JSONObject options = null;
            ArrayList optionsArray = null;
            String tag="";
            if(object != null) {
                if(object instanceof JSONObject) options = (JSONObject)object;
                else if(object instanceof ArrayList) optionsArray = (ArrayList)object;
            }
            // Each action is matched in this order and only the first match runs. "medialist" is
            // tested before "media" because any "medialist…" action also starts with "media".
            // "exthtml…" does not start with "html", so the two never overlap.
            if (action.equals("events")) frag = new EventListFragment();
            else if (action.equals("members")) frag = MemberListFragment.newInstance();
            else if (action.equals("threeWayCalls")) frag = new ThreeWayCallListFragment();
            else if (action.startsWith("quickpdf")) {
                Lib.ShowProgress(this);
                String pdfFile = Lib.getPdfFilenameFromUrl(this, actionUrl);
                Lib.DownloadPdfFromUrl(this, actionUrl, pdfFile, "msgPdfFileReady");
            }
            else if (action.equals("aboutApp")) doAboutCB();
            else if (action.equals("logout")) doLogoutCB();
            else if (action.equals("closemenu")) onGoHomeClicked(); // go home
            else if (action.startsWith("html")) {
                if (actionUrl == null || actionUrl.length()==0 || !Lib.isStringUrl(actionUrl)) {
                    // With no usable URL the page is looked up by the upper-cased action name,
                    // e.g. "html2" becomes "HTML2".
                    getWebPage(action.toUpperCase(), true, false, optionsArray, null);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("webScreenLoadUrl", actionUrl);
                    if (options != null) {
                        if(object != null) bundle.putSerializable("options", Lib.jsonObjectToStringArray(options));
                    } else {
                        if (optionsArray != null) {
                            for (String o : (ArrayList<String>) optionsArray) {
                                if (o.equals("NOBACKBUTTON")) bundle.putBoolean("webViewDisableBack", false);
                            }
                        }
                    }
                    frag = new WebPageFragment();
                    frag.setArguments(bundle);
                    tag = action;
                }
            }
            else if (action.startsWith("exthtml")) {
                if(actionUrl != null && actionUrl.length() > 0 && Lib.isStringUrl(actionUrl)) {
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl));
                        startActivity(browserIntent);
                    } catch(Exception e) {
                        e.printStackTrace();
                        Lib.ShowAlertDialog(this, "", LocStringUtil.getString(this, R.string.NO_BROWSER_LBL), LocStringUtil.getString(this, R.string.OK_LBL_TAG), null);
                    }
                } else {
                    getWebPage(action.toUpperCase(), true, false, optionsArray, null);
                }
            }
            else if (action.startsWith("alerts")) {
                Bundle bundle = new Bundle();
                bundle.putString("title",title);
                frag = new AlertListFragment();
                frag.setArguments(bundle);
            }
            else if (action.startsWith("medialist")) {
                // A bare "medialist" maps to id "1". Otherwise every non-digit is stripped, e.g.
                // "medialist12" gives "12" and "medialistx" gives "".
                frag = MediaListFragment.newInstance((action.equals("medialist") ? "1" : action.replaceAll("[^0-9]","")),title);
                tag = action;
            }
            else if (action.startsWith("media")) {
                frag = MediaGridFragment.newInstance((action.equals("media") ? "1" : action.replaceAll("[^0-9]","")), null, title,null);
                tag = action;
            }
            else if (action.equals("samples")) frag = SamplesFragment.newInstance();
            else if (action.equals("startapp")) startApp(actionUrl);
            else if (action.equals("chat1")){
                frag = ChatListFragment.newInstance();
            }

            if (frag != null) {
                // Only the html-with-URL, medialist and media branches set a tag. Those fragments
                // are added under the action name, and all others are added untagged.
                if(!tag.isEmpty()) FragmentUtil.add(this, frag, tag, true);
                else FragmentUtil.add(this, frag, true);
            }
        } catch (Exception e) {
            // A failure anywhere in the dispatch ends up here, including a bad launch string
            // thrown from startApp.
            e.printStackTrace();
        }
    }

    /**
     * Parts are separated by "!" and the part right after the first one containing "android" is
     * used. For example "x!android!com.example.app" gives "com.example.app". If that part is last,
     * the index+1 read throws.
     */
    private void startApp(String appUrl) {
        if (appUrl == null || appUrl.isEmpty()) return;
        String[] urlPart = appUrl.split("!");
        String pack = "";
        for (int index = 0; index < urlPart.length; index++) {
            if (urlPart[index].contains("android")) {
                pack = urlPart[index + 1];
                break;
            }
        }
        startAppWithPackage(pack);
    }

    private void startAppWithPackage(String packString) {
        String theBundleType = null;
        String theBundleName = null;
        String theBundleValue = null;
        // The extended form is "package/name/type/value", e.g. "com.example.app/flag/bool/true".
        // Any slash requires all four parts, or the array reads throw.
        if (packString.contains("/")) {
            String[] newPackString = packString.split("/");
            packString = newPackString[0];
            theBundleName = newPackString[1];
            theBundleType = newPackString[2];
            theBundleValue = newPackString[3];
        }
        Intent intent = getPackageManager().getLaunchIntentForPackage(packString);
        // If no launch intent is found, which includes an app that is not installed, this falls
        // back to the store details page for the same package id.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + packString));
        }
        if (theBundleName != null) {
            // Only the "bool" type adds an extra. The value is true only for the exact string
            // "true".
            if (theBundleType.equals("bool")) {
                intent.putExtra(theBundleName, theBundleValue.equals("true"));

            }
        }
        // The new-task flag is added to both the launch intent and the store intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private TextView mAlertBadge;

    /**
     * Precondition: sUnreadAlerts is empty or a decimal integer, because other text makes parseInt
     * throw here uncaught. "0" hides the badge but still sets its text.
     */
    public void showAlertBadgeCount() {
        if (mAlertBadge != null) {
            if (Globals.sUnreadAlerts.equals("0")) mAlertBadge.setVisibility(View.INVISIBLE);
            else mAlertBadge.setVisibility(View.VISIBLE);
            // The size is reset to 14 on every call so a previous 10dip "99+" state does not
            // stick. For example "150" shows "99+" at 10dip and "42" shows "42" at 14dip.
            mAlertBadge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            // make sure to get integer from strings to compare correctly
            if (!Globals.sUnreadAlerts.isEmpty() && Integer.parseInt(Globals.sUnreadAlerts) > 99) {
                mAlertBadge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                mAlertBadge.setText("99+");
            } else {
                mAlertBadge.setText(Globals.sUnreadAlerts);
            }
        }
    }

    private void updateAlertListWhenNotificationArrives() {
        // The top fragment is read once, now. The refresh runs 2000 ms later on that same
        // instance, even if another fragment has come on top since.
        Fragment thisFragment = FragmentUtil.getTop(this);
        if (thisFragment instanceof AlertListFragment) {
            final AlertListFragment alertListFragment = (AlertListFragment) thisFragment;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    alertListFragment.applyFilterServer(false);
                }
            }, 2000);
        }
    }

    private View bottomMenu;
    public void onShowBottomMenu(Fragment fragment) {
        if (fragment != null) {
            try {
                // Only these fragment types may hide the bottom menu, via isDisplayBottomMenu. The
                // cast assumes they are ExtFragments. Every other fragment always shows the menu
                // with the badge, and a null fragment changes nothing.
                if (fragment instanceof MainViewFragment || fragment instanceof LoginFragment ||
                        fragment instanceof ActivationFragment || fragment instanceof WebPageFragment ||
                        fragment instanceof WebPagePreloadedFragment) {
                    if(((ExtFragment)fragment).isDisplayBottomMenu()) {
                        bottomMenu.setVisibility(View.VISIBLE);
                        showAlertBadgeCount();
                    } else {
                        bottomMenu.setVisibility(View.GONE);
                    }

                }else {
                    bottomMenu.setVisibility(View.VISIBLE);
                    showAlertBadgeCount();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public View getBottomMenu() {
        return bottomMenu;
    }

    public View getParentFrame(){
        return findViewById(R.id.rl_main_view);
    }

    @SuppressLint("ObjectAnimatorBinding")
    public void openLeftMenu() {
        try {
            if (isLeftMenuClosed) {
                // The menu takes 70% of the screen, e.g. 1080 px gives 756. The main view is
                // pushed right by exactly that width while the menu slides in to x=0.
                leftMenuWidth = (screenWidth * 70) / 100;
                Lib.setLayoutWidth(leftMenu, leftMenuWidth);
                Lib.hideSoftKeyboard(this, getCurrentFocus());
                mMenuCover.setBackgroundColor(Color.BLACK);
                // mutate() keeps this 200/255 alpha from changing other views that share the same
                // background drawable.
                mMenuCover.getBackground().mutate().setAlpha(200);
                mMenuCover.setVisibility(View.VISIBLE);

                // The cover's click listener is reinstalled on every open because
                // setViewInRightMenu replaces it with one that closes the right menu.
                mMenuCover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeLeftMenu();
                    }
                });

                ObjectAnimator leftMoveAside = ObjectAnimator.ofFloat(mainView, "x", leftMenuWidth);
                ObjectAnimator leftMoveDown = ObjectAnimator.ofFloat(leftMenu, "x", 0);
                animateTogether(400, null, leftMoveAside, leftMoveDown);
                // The flag is set right after the animation starts, not when it ends, so a second
                // open call during the animation does nothing.
                isLeftMenuClosed = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("ObjectAnimatorBinding")
    public void closeLeftMenu() {
        try {
            if (!isLeftMenuClosed) {
                mMenuCover.setVisibility(View.GONE);
                ObjectAnimator rightMoveAside = ObjectAnimator.ofFloat(mainView, "x", 0);
                // The menu moves back to -leftMenuWidth, just off the left edge, so the width from
                // the last open must still be in leftMenuWidth.
                ObjectAnimator leftMoveDown = ObjectAnimator.ofFloat(leftMenu, "x", -leftMenuWidth);
                animateTogether(400, null, rightMoveAside, leftMoveDown);
                isLeftMenuClosed = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setViewInRightMenu(View view, View.OnClickListener applyListener,View.OnClickListener resetListener) {
        NestedScrollView nestedScrollView = findViewById(R.id.ns_action_scroll);
        View close = findViewById(R.id.iv_close);

        // The old content is removed first because a NestedScrollView accepts only one direct
        // child.
        nestedScrollView.removeAllViews();
        nestedScrollView.addView(view);

        rightMenu.setBackgroundColor(Color.WHITE);
        nestedScrollView.setBackgroundColor(Color.WHITE);
        actionButtonsView.setBackgroundColor(Color.WHITE);
        mMenuCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeRightMenu(null);
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeRightMenu(null);
            }
        });

        // A null listener keeps whatever listener the button already had.
        if(applyListener != null)btnApply.setOnClickListener(applyListener);
        if(resetListener != null)btnClear.setOnClickListener(resetListener);

        hideClearButton(false);

        // The right panel is 80% of the screen, e.g. 1080 px gives 864. This must run before
        // openRightMenu, which positions the panel from rightMenuWidth.
        rightMenuWidth = (int)(screenWidth * 0.8);
        Lib.setLayoutWidth(rightMenu, rightMenuWidth);
    }

    public void clearViewInRightMenu() {
        NestedScrollView nestedScrollView = findViewById(R.id.ns_action_scroll);
        findViewById(R.id.iv_close);

        nestedScrollView.removeAllViews();
        btnApply.setOnClickListener(null);
        btnClear.setOnClickListener(null);
    }

    public void hideClearButton (boolean shouldHide){
        View clearButton = findViewById(R.id.rl_apply);
        if(shouldHide) clearButton.setVisibility(View.GONE);
        else clearButton.setVisibility(View.VISIBLE);
    }

    public void openRightMenu() {
        try {
            mMenuCover.setBackgroundColor(Color.BLACK);
            mMenuCover.getBackground().mutate().setAlpha(200);
            mMenuCover.setVisibility(View.VISIBLE);
            isRightMenuClosed = false;
            // Sliding to screenWidth - rightMenuWidth puts the panel flush with the right edge,
            // e.g. 1080 - 864 = 216. Unlike the left menu, there is no guard against opening it
            // twice.
            ObjectAnimator rightMoveDown = ObjectAnimator.ofFloat(rightMenu, View.X, (screenWidth - rightMenuWidth));
            ObjectAnimator coverAppear = ObjectAnimator.ofFloat(mMenuCover, View.ALPHA, 0.8f);
            animateTogether(400, null, rightMoveDown, coverAppear);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void closeRightMenu(final OnAnimationListener el) {
        try {
            // The panel moves to x = screenWidth, just past the right edge.
            ObjectAnimator rightMoveDown = ObjectAnimator.ofFloat(rightMenu, View.X, screenWidth);
            animateTogether(400, new Animator.AnimatorListener(){
                @Override
                public void onAnimationStart(Animator animation) {
                }
                @Override
                public void onAnimationCancel(Animator animation) {
                }
                @Override
                public void onAnimationRepeat(Animator animation){
                }
                @Override
                public void onAnimationEnd(Animator animation){
                    // The cover hides and the flag is set only once the slide has finished. The
                    // caller's callback runs after that, and anything it throws is caught so it
                    // cannot escape the animator.
                    mMenuCover.setVisibility(View.GONE);
                    isRightMenuClosed = true;
                    if(el != null) try {
                        el.onAnimationEnded();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            },rightMoveDown);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All animators start at once and share the duration and the decelerating interpolator. The
     * listener is optional.
     */
    private void animateTogether(int duration, Animator.AnimatorListener listener, ObjectAnimator... objectAnimator) {
        try {
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(objectAnimator);
            animatorSet.setDuration(duration);
            animatorSet.setInterpolator(new LinearOutSlowInInterpolator());

            if (listener != null) animatorSet.addListener(listener);
            animatorSet.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This walks the tree depth-first. ViewGroups are only recursed into and never styled
     * themselves.
     */
    public static void setFontForContainer(ViewGroup containerView) {
        try {
            for (int i = 0; i < containerView.getChildCount(); i++) {
                View child = containerView.getChildAt(i);
                if (child instanceof ViewGroup) {
                    setFontForContainer((ViewGroup) child);
                } else setFontToView(child);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setFontToView(View child) {
        try {
            // The replacement font is picked by the view's current style, so bold text keeps a
            // bold face. When the matching static font is null, the view is left unchanged. A view
            // without a typeface fails in getStyle() and is caught below.
            if (child instanceof TextView) {  // try to apply typeface to text view
                TextView tv = (TextView) child;
                int style = tv.getTypeface().getStyle();
                if (style == Typeface.BOLD) {
                    if (fontBold != null)
                        tv.setTypeface(fontBold);
                } else if (style == Typeface.BOLD_ITALIC) {
                    if (fontBoldI != null)
                        tv.setTypeface(fontBoldI);
                } else if (style == Typeface.ITALIC) {
                    if (fontI != null)
                        tv.setTypeface(fontI);
                } else {
                    if (font != null)
                        tv.setTypeface(font);
                }
            } else if (child instanceof Button) {
                Button btn = (Button) child;
                int style = btn.getTypeface().getStyle();
                if (style == Typeface.BOLD) {
                    if (fontBold != null)
                        btn.setTypeface(fontBold);
                } else if (style == Typeface.BOLD_ITALIC) {
                    if (fontBoldI != null)
                        btn.setTypeface(fontBoldI);
                } else if (style == Typeface.ITALIC) {
                    if (fontI != null)
                        btn.setTypeface(fontI);
                } else {
                    if (font != null)
                        btn.setTypeface(font);
                }
            } else if (child instanceof EditText) {
                EditText et = (EditText) child;
                int style = et.getTypeface().getStyle();

                if (style == Typeface.BOLD) {
                    if (fontBold != null)
                        et.setTypeface(fontBold);
                } else if (style == Typeface.BOLD_ITALIC) {
                    if (fontBoldI != null)
                        et.setTypeface(fontBoldI);
                } else if (style == Typeface.ITALIC) {
                    if (fontI != null)
                        et.setTypeface(fontI);
                } else {
                    if (font != null)
                        et.setTypeface(font);
                }
            } else if (child instanceof CheckBox) {
                CheckBox cb = (CheckBox) child;
                int style = cb.getTypeface().getStyle();
                if (style == Typeface.BOLD) {
                    if (fontBold != null)
                        cb.setTypeface(fontBold);
                } else if (style == Typeface.BOLD_ITALIC) {
                    if (fontBoldI != null)
                        cb.setTypeface(fontBoldI);
                } else if (style == Typeface.ITALIC) {
                    if (fontI != null)
                        cb.setTypeface(fontI);
                } else {
                    if (font != null)
                        cb.setTypeface(font);
                }
            } else if (child instanceof RadioButton) {
                RadioButton rb = (RadioButton) child;
                int style = rb.getTypeface().getStyle();
                if (style == Typeface.BOLD) {
                    if (fontBold != null)
                        rb.setTypeface(fontBold);
                } else if (style == Typeface.BOLD_ITALIC) {
                    if (fontBoldI != null)
                        rb.setTypeface(fontBoldI);
                } else if (style == Typeface.ITALIC) {
                    if (fontI != null)
                        rb.setTypeface(fontI);
                } else {
                    if (font != null)
                        rb.setTypeface(font);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void changeDarkModeImagesAlpha(Context context) {
        if(context instanceof AppCompatActivity) {
            // This only acts on an AppCompatActivity and walks that window's whole root view. 127
            // is about half opacity and 255 is fully opaque.
            ViewGroup rootView = (ViewGroup) ((AppCompatActivity) context).findViewById(android.R.id.content).getRootView();
            if (Globals.isDarkModeEnabled) setAlphaToImages(rootView, 127);
            else setAlphaToImages(rootView, 255);
        }
    }

    public static void setAlphaToImages(ViewGroup containerView) {
        if (Globals.isDarkModeEnabled) setAlphaToImages(containerView, 127);
        else setAlphaToImages(containerView, 255);
    }

    private static void setAlphaToImages(ViewGroup containerView, int alpha) {
        try {
            for (int i = 0; i < containerView.getChildCount(); i++) {
                View child = containerView.getChildAt(i);
                if (child instanceof ViewGroup) setAlphaToImages((ViewGroup) child, alpha);
                else setAlphaToImage(child, alpha);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setAlphaToImage(View child) {
        if(child instanceof ImageView) {
            if (Globals.isDarkModeEnabled) setAlphaToImage(child, 127);
            else setAlphaToImage(child, 255);
        }
    }

    public static void setAlphaToImage(View child, int alpha) {
        // Alpha is applied only when Branding.isDarkModeEnabled is set. Without it, even the 255
        // reset does nothing.
        if (child instanceof ImageView && Branding.isDarkModeEnabled) {
            ImageView iv = ((ImageView) child);
            iv.setImageAlpha(alpha);
        }
    }

    public static void setColorToImages(ViewGroup containerView) {
        try {
            for (int i = 0; i < containerView.getChildCount(); i++) {
                View child = containerView.getChildAt(i);
                if (child instanceof ViewGroup) setColorToImages((ViewGroup) child);
                else setColorToImage(child);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setColorToImage(View child) {
        if(child instanceof ImageView && Branding.isDarkModeEnabled) {
            ImageView iv = ((ImageView)child);
            // The tint is white darkened by Branding.darkModePercentage. It is applied while
            // Globals.isDarkModeEnabled is set and removed otherwise.
            int color = Lib.darkerColor(Color.WHITE, (float) Branding.darkModePercentage);
            if(Globals.isDarkModeEnabled) {
                iv.setColorFilter(color);
            } else {
                iv.setColorFilter(null);
            }
        }
    }

    public interface LoginListener {
        void onSuccess ();
    }

    public void login(String userName, String password, String deviceId, String token, boolean showProgress, final LoginListener listener) {
        RequestObject request = new RequestObject(LoginMessage.create(userName, password, deviceId, token), 26);
        serviceApiHelperLogin = ServiceApiHelper.getInstance(StartupActivity.this);
        // Error alerts are turned off, so every failure reaches the user only through
        // onLoginFailure.
        serviceApiHelperLogin.enableErrorAlerts(false);
        serviceApiHelperLogin.enqueue(request, showProgress, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject result) {
                // onLogin runs before the listener, and the listener is called only on success.
                // Message failures and HTTP failures are handled the same way.
                onLogin(result);
                if(listener != null)
                    listener.onSuccess();
            }

            @Override
            public void onMsgFailure(String message) {
                onLoginFailure();
            }

            @Override
            public void onHttpFailure() {
            onLoginFailure();
            }
        });
    }
}
