package com.pridalor.nm.view;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.message.MemberSetReminderMessage;
import com.pridalor.nm.model.message.WebPageMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.view.custom.CustomColor;
import com.pridalor.nm.view.custom.CustomDrawable;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts the app's side menus and bottom menu and shows web pages, alerts and member reminders as
 * fragments stacked with FragmentUtil.
 */
public class StartupActivity extends AppCompatActivity {

    private boolean preloadView = false;
    private ConstraintLayout leftMenu;
    private ServiceApiHelper serviceApiHelperModifyMembers;
    private View bottomMenuContent;

    private TextView mAlertBadge;

    private Button btnApply;
    private Button btnClear;

    private ServiceApiHelper serviceApiHelperGetWebPage;
    private JSONArray menusTop = new JSONArray();

    /**
     * Receives the raw page response when a caller wants to handle it instead of having a
     * WebPageFragment opened.
     */
    public interface WebPageListener {
        void onGetWebPage(JSONObject response);
    }

    public void getAlert(int alertId, boolean showDialogNotify, boolean bEditPublic) {
        // Without a logged-in user and a non-empty session there is nothing to show, so the call
        // does nothing.
        if(Globals.userId == -1 || Globals.userId == 0 || Globals.sessionId == null || Globals.sessionId.equals("")) {
            return;
        }

        closeLeftMenu();
        closeRightMenu(null);

        Bundle bundle = new Bundle();
        bundle.putInt("webViewAlertId", alertId);

        ArrayList<ArrayList<String>> options = new ArrayList<>();
        ArrayList<String> optionRow1 = new ArrayList<>();

        optionRow1.add("FullScreen");
        optionRow1.add("1");

        options.add(optionRow1);

        bundle.putSerializable("options", options);

        Fragment fragment = new WebPageFragment();
        fragment.setArguments(bundle);

        // A web page already on top is removed first, so the alert replaces it instead of stacking
        // a second web page fragment.
        Fragment topMost = FragmentUtil.getTop(this);
        if(topMost!= null && topMost instanceof WebPageFragment) {
            Lib.ShowProgress(this);
            FragmentUtil.remove(this, false);
        }

        FragmentUtil.add(this, fragment, Boolean.TRUE);
    }

    //region Members
    private void setReminderToMember(int memberId, Calendar reminderDate) {
        // The view is refreshed only when the response carries "Text"; a response without it
        // changes nothing on screen.
        RequestObject obj = new RequestObject(MemberSetReminderMessage.create(memberId, reminderDate), 106);

        ServiceApiHelper helper = ServiceApiHelper.getInstance(this);

        this.serviceApiHelperModifyMembers = helper;

        this.serviceApiHelperModifyMembers.enqueue(obj, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject response) {
                try {
                    if(response.has("Text")) {
                        String message = response.getString("Text");
                        Lib.ShowSimpleAlertDialog(StartupActivity.this, message);
                        verifyUpdateViewAfterReminderSet(memberId, reminderDate);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onMsgFailure(String error) {
                StartupActivity.this.onFailure();
            }

            @Override
            public void onHttpFailure() {
                StartupActivity.this.onFailure();
            }
        });
    }

    private void verifyUpdateViewAfterReminderSet(int memberId, Calendar reminderDate) {
        // Only the topmost fragment is told about the new reminder; member screens lower in the
        // stack are not notified here.
        Fragment fragment = FragmentUtil.getTop(this);

        if (fragment instanceof MemberListFragment
                || fragment instanceof MemberEditFragment
                || fragment instanceof MemberDetailsFragment) {

            if (fragment instanceof MemberListFragment) {
                (( MemberListFragment) fragment).onMemberChangedReminder(memberId, reminderDate);
            }
            else if (fragment instanceof MemberDetailsFragment) {
                (( MemberDetailsFragment) fragment).onMemberChangedReminder(memberId, reminderDate);
            }
            else if (fragment instanceof MemberEditFragment) {
                (( MemberEditFragment) fragment).onMemberChangedReminder(memberId, reminderDate);
            }
        }
    }

    //endregion

    //region Notification channels
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // Set channel Ids and names
                String channelId = getString(R.string.custom_notification_channel_id);
                CharSequence channelName = getString(R.string.custom_notification_channel_name, Branding.aboutAppName);

                // Notification sound from the app's raw resources
                String soundPkgPath = "android.resource://" + getApplicationContext().getPackageName() + "/2131623938";
                Uri uriSound = Uri.parse(soundPkgPath);

                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();

                // Once the system has created a channel with this id, it keeps the channel's
                // sound, lights and vibration settings, so changes made here apply only where the
                // channel does not exist yet.
                int channelImportance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, channelImportance);
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);
                notificationChannel.setSound(uriSound, audioAttributes);

                // Register the channel with the system
                NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(notificationChannel);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    //endregion

    //region Crashlytics
    public void addCustomInfoToPlatforms() {
        // An id of -1 means no user, so nothing is attached to crash reports.
        if(Globals.userId != -1) {
            FirebaseCrashlytics.getInstance().setUserId(String.valueOf(Globals.userId));
        }
    }
    //endregion

    public void checkForDefaultDarkMode() {
        int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Dark colours are used only when the system is in night mode and branding allows dark
        // mode; otherwise the left menu gets its plain branding colour.
        if (currentNightMode == Configuration.UI_MODE_NIGHT_YES && Branding.isDarkModeEnabled) {
            setDarkMode();
        }
        else {
            Globals.isDarkModeEnabled = false;
            leftMenu.setBackgroundColor(Branding.appMainViewLeftMenuColor);
        }
    }

    private void setDarkMode() {
        if(Branding.isDarkModeEnabled) {
            Globals.isDarkModeEnabled = true;

            changeRightMenuColors();

            float darkPer = Branding.darkModePercentage;
            // The percentage becomes a brightness factor, e.g. 30 gives 1 - 0.3 = 0.7.
            float newPer = 1 - (darkPer / 100);

            leftMenu.setBackgroundColor(Lib.darkerColor(Branding.appMainViewLeftMenuColor, newPer));


            // Dark and light mode images/icons
            setColorToImages(leftMenu);
            setColorToImages((ViewGroup) bottomMenuContent);

            changeAlertBadgeColor();
        }
    }

    private void setLightMode() {
        Globals.isDarkModeEnabled = false;

        changeRightMenuColors();

        leftMenu.setBackgroundColor(Branding.appMainViewLeftMenuColor);

        setColorToImages(leftMenu);
        setColorToImages((ViewGroup) bottomMenuContent);

        changeAlertBadgeColor();
    }

    private void changeRightMenuColors() {
        Lib.setDarkModeTextColor(this, btnApply, btnClear);
        Lib.setDarkModeBackgroundColor(this, btnApply, btnClear);
    }

    private void changeAlertBadgeColor() {
        // The badge may not exist yet, in which case its colour is left alone.
        if(mAlertBadge != null) {
            int baseColorToint = ContextCompat.getColor(this, R.color.darkRed);

            CustomColor customColor = CustomColor.make(baseColorToint);
            int lightColorPing = customColor.getLightColor();

            int radius = Lib.converDpToPixel(this, 25);

            CustomDrawable alertBoxColoDrawable = new CustomDrawable(lightColorPing, radius, radius, radius);
            mAlertBadge.setBackgroundDrawable(alertBoxColoDrawable);
            mAlertBadge.setTextColor(CustomColor.make(Color.WHITE).getWhiteColor());
        }
    }

    //region Preloads
    public void checkForPreloadedView() {
        try{
            String action = null;
            // The first menu entry with argument "preload" and an action wins; later matches are
            // ignored.
            if(menusTop.length() > 0) {
                for (int i = 0; i < menusTop.length(); i++) {
                    JSONObject jsonObject = menusTop.getJSONObject(i);
                    if (jsonObject.has("argument") && jsonObject.getString("argument").equals("preload")) {
                        if (jsonObject.has("action")) {
                            preloadView = true;
                            action = jsonObject.getString("action");
                            break;
                        }
                    }
                }
            }

            if(preloadView) {
                // The character class matches a run of one or more '|', so "home||page" splits
                // into "home" and "page".
                String[] split = action.split("[|||]+");
                String uri = split[0];
                String html = null;

                if(split.length > 1) {
                    html = split[1];
                }

                // If the second part is missing, empty or not a URL according to Lib.isStringUrl,
                // the page is fetched by its uppercased name. Otherwise that part is preloaded
                // directly.
                if(html == null || html.length() == 0 || !Lib.isStringUrl(html)) {
                    getWebPageForPreload(uri.toUpperCase());
                } else {
                    onPreload(html);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getWebPageForPreload(String uri) {
        getWebPage(uri, false, false, null, new WebPageListener() {
            @Override
            public void onGetWebPage(JSONObject response) {
                try {
                    String html = "";
                    if (response.has("Html")) {
                        html = response.getString("Html");
                    }

                    // A response without "Html", or with an empty one, leaves nothing preloaded.
                    if (!html.isEmpty()) {
                        onPreload(html);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * When a listener is given, it receives the response and no fragment or browser is opened
     * here.
     */
    public void getWebPage(String uri, boolean createFailureAlert, boolean removeViewIfExternal, ArrayList<String> options, WebPageListener listener) {
        RequestObject obj = new RequestObject(WebPageMessage.create(uri), 41);

        ServiceApiHelper helper = ServiceApiHelper.getInstance(this);

        this.serviceApiHelperGetWebPage = helper;

        // This is set on every call, so each request uses its own caller's choice.
        this.serviceApiHelperGetWebPage.enableErrorAlerts(createFailureAlert);

        this.serviceApiHelperGetWebPage.enqueue(obj, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject response) {
                try {
                    if(listener != null) {
                        listener.onGetWebPage(response);
                    }
                    else {
                        String pageName = response.has("PageName") ? response.getString("PageName") : "";
                        String url = response.has("Url") ? response.getString("Url") : "";
                        // When both "Url" and "URL" are present, "URL" wins.
                        url = response.has("URL") ? response.getString("URL") : url;
                        int external = response.has("ExternalWeb") ? response.getInt("ExternalWeb") : 0;

                        // A page goes to the external browser only when it is marked external,
                        // either by an "EXTHTML" name prefix or by ExternalWeb == 1, and its url
                        // passes Lib.isStringUrl. Anything else opens in the app.
                        if((pageName.startsWith("EXTHTML") || external == 1) && Lib.isStringUrl(url)) {
                            Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse(url));
                            // Required because the browser is started from a network callback and
                            // goes into its own task.
                            browse.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(browse);

                            // Removes the view that requested the external page, so the user does
                            // not come back to an empty placeholder.
                            if(removeViewIfExternal) {
                                FragmentUtil.remove(StartupActivity.this);
                            }
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString("webViewResponseFromPageName", response.toString());
                            bundle.putString("webViewPageName", pageName);

                            if(options != null) {
                                for(String v : options) {
                                    if(v.equals("NOBACKBUTTON")) {
                                        bundle.putBoolean("webViewDisableBack", false);
                                    }
                                }
                            }

                            Fragment fragment = new WebPageFragment();
                            fragment.setArguments(bundle);

                            FragmentUtil.add(StartupActivity.this, fragment, pageName, Boolean.TRUE);
                        }
                    }
                } catch (Exception e) {
                    // Parsing errors are reported to the user only when the caller asked for
                    // failure alerts, like the network failures below.
                    e.printStackTrace();
                    if(createFailureAlert) {
                        StartupActivity.this.onFailure();
                    }
                }
            }

            @Override
            public void onMsgFailure(String error) {
                if(createFailureAlert) {
                    StartupActivity.this.onFailure();
                }
            }

            @Override
            public void onHttpFailure() {
                if(createFailureAlert) {
                    StartupActivity.this.onFailure();
                }
            }
        });
    }
    //endregion
}
