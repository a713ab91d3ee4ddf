package com.pridalor.nm.view;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.ActionButton;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocStringUtil;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Startup screen. It restores the session, shows the main view once branding is ready, and turns
 * notification intents into dialogs or direct actions.
 */
public class StartupActivity extends AppCompatActivity {

    /**
     * Tracks whether the progress indicator is on screen, so repeated startLoading calls show it
     * only once.
     */
    public boolean isLoading = false;
    private boolean isBrandingChangeHanlded = false;
    /**
     * Logs in with the stored session id alone. On success it either handles the pending intent on
     * the current view or builds the main view first.
     */
    private void callAutoLogin() {

        startLoading();

        login(null, null, Globals.sessionId, null, false,
                new LoginListener() {

                    @Override
                    public void onSuccess() {
                        // redirect to main view
                        Fragment topFragment = FragmentUtil.getTop(StartupActivity.this);
                        // If a fragment is already on top, or handleNewBranding has already
                        // rebuilt the main view, nothing is replaced. Only the pending intent and
                        // the tip run before loading stops.
                        if(topFragment != null || isBrandingChangeHanlded){
                            handleIntent(getIntent());
                            shouldDisplayATip();
                            stopLoading();
                        }
                        else{
                            redirectToMainView(new MainViewFragment.MainViewFragmentListener() {
                                @Override
                                public void onReady() {
                                    handleIntent(getIntent());
                                    shouldDisplayATip();
                                    // The initial action opens only while
                                    // alreadyShowedInitialAction is false, and only for actions
                                    // whose text starts with "html".
                                    if (Globals.initialAction != null && !Globals.alreadyShowedInitialAction && Globals.initialAction.startsWith("html")) {
                                        try {
                                            // The flag is set before the action info is built and
                                            // opened, so the action counts as shown even if
                                            // building the info throws.
                                            Globals.setAlreadyShowedInitialAction(StartupActivity.this, true);
                                            JSONObject initialActionInfo = new JSONObject();
                                            initialActionInfo.put("FullScreen", 1);
                                            menuCB(Globals.initialAction, null, initialActionInfo, null, null);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // The update check runs only after the main view is ready and
                                    // any initial action has been opened.
                                    Globals.checkForUpdate(StartupActivity.this);
                                    stopLoading();
                                }
                            });
                        }

                    }

                }
        );
    }

    public void redirectToMainView(MainViewFragment.MainViewFragmentListener mainViewFragmentListener) {

        // The main view starts hidden only when branding exists. It stays out of sight until the
        // fragment reports ready through the listener.
        boolean visible = !Branding.brandingExists();
        MainViewFragment mainViewFragment = MainViewFragment.newInstance(visible);
        if (mainViewFragmentListener != null) {
            // The listener is handed to the fragment only when branding exists. Without branding
            // the view is shown at once and loading stops below, so the caller's onReady sequence
            // (intent, tip, initial action, update check) is never registered.
            if(!visible)
                mainViewFragment.setListener(mainViewFragmentListener);
        }
        FragmentUtil.replace(StartupActivity.this, mainViewFragment, true);
        if(visible)
            stopLoading();
    }

    /**
     * Builds the main view with the standard ready sequence: pending intent, tip, one-time initial
     * action, update check, then stop loading.
     */
    public void redirectToMainView() {

        redirectToMainView(new MainViewFragment.MainViewFragmentListener() {
            @Override
            public void onReady() {
                handleIntent(getIntent());
                shouldDisplayATip();
                if (Globals.initialAction != null && !Globals.alreadyShowedInitialAction && Globals.initialAction.startsWith("html")) {
                    try {
                        Globals.setAlreadyShowedInitialAction(StartupActivity.this, true);
                        JSONObject initialActionInfo = new JSONObject();
                        initialActionInfo.put("FullScreen", 1);
                        menuCB(Globals.initialAction, null, initialActionInfo, null, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Globals.checkForUpdate(StartupActivity.this);
                stopLoading();
            }
        });
    }

    /**
     * Idempotent: a second call while loading shows no second indicator.
     */
    public void startLoading() {
        if (!(isLoading)) {
            Lib.ShowProgress(this);
        }
        isLoading = true;
    }

    /**
     * Always removes the progress indicator, even if startLoading was never called.
     */
    public void stopLoading() {
        isLoading = false;
        Lib.RemoveProgress();
    }

    /**
     * Rebuilds the main view after a branding change, unless the activation screen is showing.
     */
    private void handleNewBranding() {
        Fragment topFragment = FragmentUtil.getTop(this);

        // A branding change is ignored while the activation screen is on top, so activation is not
        // replaced.
        if(topFragment != null)
            if(topFragment instanceof ActivationFragment)
                return;

        Log.e("BRANDING", "new branding detected in StartupAcivity");

        // Set before the redirect so that a login finishing afterwards in callAutoLogin does not
        // replace the main view a second time.
        isBrandingChangeHanlded = true;
        // The library, fonts, left menu and dark mode are reset before the main view is rebuilt,
        // so the new fragment is created under the new branding.
        Lib.init(StartupActivity.this);
        setFonts(StartupActivity.this);
        setLeftMenuData();
        checkForDefaultDarkMode();

        redirectToMainView(new MainViewFragment.MainViewFragmentListener() {
            @Override
            public void onReady() {

                // topFragment was read before the replace, so null means this is the first main
                // view and the full startup sequence runs. Otherwise only the pending intent is
                // handled.
                if(topFragment == null) {
                    handleIntent(getIntent());
                    shouldDisplayATip();
                    if (Globals.initialAction != null && !Globals.alreadyShowedInitialAction && Globals.initialAction.startsWith("html")) {
                        try {
                            Globals.setAlreadyShowedInitialAction(StartupActivity.this, true);
                            JSONObject initialActionInfo = new JSONObject();
                            initialActionInfo.put("FullScreen", 1);
                            menuCB(Globals.initialAction, null, initialActionInfo, null, null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Globals.checkForUpdate(StartupActivity.this);
                } else {
                    handleIntent(getIntent());
                }
                stopLoading();
            }
        });

    }

    /**
     * Called only after a successful login. There is no failure callback.
     */
    public interface LoginListener {
        void onSuccess();
    }

    /**
     * Shows a dialog for a received notification. It has action buttons from ACTIONS and
     * ACTION_INFO when both are present, otherwise plain View and Close.
     */
    private void onNotificationReceived(Intent intent) {

        if (intent != null) {

            // Notifications are ignored silently until activation is complete and a session id
            // exists. In the same case handleIntent shows a login alert instead.
            if (!Globals.activationComplete || Globals.sessionId.length() == 0)
                return;


            Bundle extras = intent.getExtras();

            if (extras != null) {

                final String message = extras.getString("MESSAGE", "");
                // A missing ALERT_ID gives -1. A non-numeric value throws here, before the alert
                // list is refreshed or anything is shown.
                final int alertId = Integer.valueOf(extras.getString("ALERT_ID", "-1"));
                final int unreadAlertsCount = extras.getInt("UNREAD_COUNT", 0);

                String unreadAlertsInfo = "";
                // Worked numbers: a count of 3 gives the PART1 text, "2" and the plural PART2
                // text. A count of 1 gives PART1, "0" and the singular PART2. A count of 2 gives
                // "1" with the plural text. Zero or a negative count leaves the line empty.
                if (unreadAlertsCount > 0) {
                    unreadAlertsInfo = unreadAlertsCount == 1 ? LocStringUtil.getString(StartupActivity.this, R.string.YOU_HAVE_UNREAD_ALERTS_PART1_LBL_TAG) + " " + (unreadAlertsCount - 1) + " " + LocStringUtil.getString(StartupActivity.this, R.string.YOU_HAVE_UNREAD_ALERTS_PART2_LBL_TAG) : LocStringUtil.getString(StartupActivity.this, R.string.YOU_HAVE_UNREAD_ALERTS_PART1_LBL_TAG) + " " + (unreadAlertsCount - 1) + " " + LocStringUtil.getString(StartupActivity.this, R.string.YOU_HAVE_UNREAD_ALERTS_PART2_PLURAL_LBL_TAG);
                }

                // The alert list is refreshed before any dialog appears.
                updateAlertListWhenNotificationArrives();

                // Both keys must be present for the action-button dialog. Otherwise the plain
                // two-button dialog below is used.
                if (extras.containsKey("ACTIONS") && extras.containsKey("ACTION_INFO")) {

                    JSONArray actions = null;
                    JSONObject actionInfo = null;

                    // If either extra is empty or fails to parse, its variable stays null and no
                    // dialog at all is shown for this notification.
                    try {
                        String tmpActions = extras.getString("ACTIONS", "");

                        if (tmpActions != null && !tmpActions.isEmpty()){
                            actions = new JSONArray(tmpActions);
                        }

                        String tmpActionInfo = extras.getString("ACTION_INFO", "");

                        if (tmpActionInfo != null && !tmpActionInfo.isEmpty()){
                            actionInfo = new JSONObject(tmpActionInfo);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (actions != null && actionInfo != null) {
                        ArrayList<ActionButton> actionButtonArrayList = new ArrayList<>();
                        ActionButton addEventToCalendarBtn = null, viewEventDetailBtn = null, attendEventBtn = null, inviteEventBtn = null, setReminderBtn = null, sendSampleBtn = null, showMemberBtn = null;

                        // Each entry is handled in its own try, so a malformed entry or a
                        // non-numeric id drops only that button. A repeated identifier replaces
                        // the button built earlier for it.
                        for (int i = 0; i < actions.length(); i++) {
                            try {
                                JSONObject obj = actions.getJSONObject(i);
                                String actionIdentifier = obj.getString("identifier");
                                String actionLabelTag = obj.getString("btnLblTag");
                                Resources res = getResources();
                                int actionLabelId = res.getIdentifier(actionLabelTag, "string", getPackageName());
                                // falls back to the tag itself when no localized label is found
                                String actionLabel = actionLabelTag;
                                // Without an Android resource, the LocStringUtil value is used as
                                // it is. With one, a non-empty LocStringUtil value wins, then a
                                // non-empty resource string, and only then the raw tag.
                                if (actionLabelId < 1) {
                                    actionLabel = LocStringUtil.getString(actionLabelTag);
                                } else {
                                    String tmpLabel = LocStringUtil.getString(actionLabelTag);
                                    if (!tmpLabel.equals("")) {
                                        actionLabel = tmpLabel;
                                    } else {
                                        String androidLoclaziedLabel = getString(actionLabelId);
                                        if (!androidLoclaziedLabel.equals("")) {
                                            actionLabel = androidLoclaziedLabel;
                                        }
                                    }
                                }

                                // actionInfo is already non-null here, so only an empty identifier
                                // skips the entry.
                                if (!actionIdentifier.isEmpty() && actionInfo != null) {

                                    switch (actionIdentifier) {

                                        case "AddEventToCalendar":

                                            if (actionInfo.has("eventId")) {
                                                final int eventId = Integer.parseInt(actionInfo.getString("eventId"));

                                                // The tapped view carries its dialog as its tag. A
                                                // failed cancel is only logged, and the action still
                                                // runs.
                                                OnOneClickListener listener = new OnOneClickListener() {
                                                    @Override
                                                    public void onOneClick(View view) {
                                                        // add event to calendar
                                                        try {
                                                            ((Dialog) view.getTag()).cancel();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        addEventToCalendar(eventId);
                                                    }
                                                };

                                                ActionButton newButton = new ActionButton(actionLabel, true, listener);
                                                addEventToCalendarBtn = newButton;
                                            }

                                            break;

                                        case "ViewEventDetail":

                                            if (actionInfo.has("eventId")) {
                                                final int eventId = Integer.parseInt(actionInfo.getString("eventId"));

                                                OnOneClickListener listener = new OnOneClickListener() {
                                                    @Override
                                                    public void onOneClick(View view) {
                                                        // view event detail
                                                        try {
                                                            ((Dialog) view.getTag()).cancel();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        showEventDetail(eventId);
                                                    }
                                                };

                                                ActionButton newButton = new ActionButton(actionLabel, true, listener);
                                                viewEventDetailBtn = newButton;
                                            }

                                            break;

                                        case "AttendEvent":

                                            if (actionInfo.has("eventId")) {
                                                final int eventId = Integer.parseInt(actionInfo.getString("eventId"));

                                                OnOneClickListener listener = new OnOneClickListener() {
                                                    @Override
                                                    public void onOneClick(View view) {
                                                        // attend to the event
                                                        try {
                                                            ((Dialog) view.getTag()).cancel();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        attendToEvent(eventId);
                                                    }
                                                };

                                                ActionButton newButton = new ActionButton(actionLabel, true, listener);
                                                attendEventBtn = newButton;
                                            }

                                            break;

                                        case "InviteEvent":

                                            if (actionInfo.has("eventId")) {
                                                final int eventId = Integer.parseInt(actionInfo.getString("eventId"));

                                                OnOneClickListener listener = new OnOneClickListener() {
                                                    @Override
                                                    public void onOneClick(View view) {
                                                        // invite to the event
                                                        try {
                                                            ((Dialog) view.getTag()).cancel();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        inviteToEvent(eventId);
                                                    }
                                                };

                                                ActionButton newButton = new ActionButton(actionLabel, true, listener);
                                                inviteEventBtn = newButton;
                                            }

                                            break;

                                        case "SetReminder":

                                            if (actionInfo.has("memberId")) {
                                                final int memberId = Integer.parseInt(actionInfo.getString("memberId"));

                                                OnOneClickListener listener = new OnOneClickListener() {
                                                    @Override
                                                    public void onOneClick(View view) {
                                                        try {
                                                            ((Dialog) view.getTag()).cancel();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        setMemberReminder(memberId);
                                                    }
                                                };

                                                ActionButton newButton = new ActionButton(actionLabel, true, listener);
                                                setReminderBtn = newButton;

                                                // This runs while the dialog is being built, not
                                                // when the button is pressed.
                                                verifyUpdateViewAfterReminderSet(memberId, null);
                                            }

                                            break;

                                        case "SendSample":

                                            // This path needs country and language in the action
                                            // info. handleIntent falls back to defaults for them
                                            // instead.
                                            if (actionInfo.has("sku") && actionInfo.has("country") && actionInfo.has("language") && actionInfo.has("memberId")) {
                                                final String sku = actionInfo.getString("sku");
                                                final String memberId = actionInfo.getString("memberId");
                                                final String country = actionInfo.getString("country");
                                                final String language = actionInfo.getString("language");

                                                OnOneClickListener listener = new OnOneClickListener() {
                                                    @Override
                                                    public void onOneClick(View view) {
                                                        // send sample
                                                        try {
                                                            ((Dialog) view.getTag()).cancel();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        showSampleViewToSendSample(sku, memberId, country, language);
                                                    }
                                                };

                                                ActionButton newButton = new ActionButton(actionLabel, true, listener);
                                                sendSampleBtn = newButton;
                                            }

                                            break;

                                        case "ShowMember":

                                            if (actionInfo.has("memberId")) {
                                                final int memberId = Integer.parseInt(actionInfo.getString("memberId"));

                                                OnOneClickListener listener = new OnOneClickListener() {
                                                    @Override
                                                    public void onOneClick(View view) {

                                                        try {
                                                            ((Dialog) view.getTag()).cancel();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }

                                                        showMemberDetail(memberId, false);
                                                    }
                                                };

                                                ActionButton newButton = new ActionButton(actionLabel, true, listener);
                                                showMemberBtn = newButton;
                                            }

                                            break;

                                        default:
                                            break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Only one button layout is used, chosen in this order: SendSample,
                        // SetReminder, ShowMember, then any event buttons, then View and Close
                        // alone. Buttons built above for lower-ranked groups are left out. For
                        // example, SetReminder plus AddEventToCalendar gives Reminder, View, the
                        // ShowMember slot and Close, with no calendar button.
                        if (sendSampleBtn != null) {
                            actionButtonArrayList.add(sendSampleBtn);
                            // View first requests the alert and then cancels the dialog.
                            ActionButton newButton = new ActionButton(LocStringUtil.getString(StartupActivity.this, R.string.VIEW_LBL), true, new OnOneClickListener() {
                                @Override
                                public void onOneClick(View view) {
                                    // show alert
                                    getAlert(alertId, true, true);
                                    try {
                                        ((Dialog) view.getTag()).cancel();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            actionButtonArrayList.add(newButton);
                            actionButtonArrayList.add(showMemberBtn);
                            actionButtonArrayList.add(new ActionButton(LocStringUtil.getString(StartupActivity.this, R.string.CLOSE2_LBL_TAG), false, new OnOneClickListener() {
                                @Override
                                public void onOneClick(View view) {
                                    // close popup
                                    try {
                                        ((Dialog) view.getTag()).cancel();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }));
                        } else if (setReminderBtn != null) {
                            actionButtonArrayList.add(setReminderBtn);
                            ActionButton newButton = new ActionButton(LocStringUtil.getString(StartupActivity.this, R.string.VIEW_LBL), true, new OnOneClickListener() {
                                @Override
                                public void onOneClick(View view) {
                                    // show alert
                                    getAlert(alertId, true, true);

                                    try {
                                        ((Dialog) view.getTag()).cancel();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            actionButtonArrayList.add(newButton);
                            actionButtonArrayList.add(showMemberBtn);
                            actionButtonArrayList.add(new ActionButton(LocStringUtil.getString(StartupActivity.this, R.string.CLOSE2_LBL_TAG), false, new OnOneClickListener() {
                                @Override
                                public void onOneClick(View view) {
                                    // close popup
                                    try {
                                        ((Dialog) view.getTag()).cancel();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }));
                        } else if (showMemberBtn != null) {
                            actionButtonArrayList.add(showMemberBtn);
                            ActionButton newButton = new ActionButton(LocStringUtil.getString(StartupActivity.this, R.string.VIEW_LBL), true, new OnOneClickListener() {
                                @Override
                                public void onOneClick(View view) {
                                    // show alert
                                    getAlert(alertId, true, true);

                                    try {
                                        ((Dialog) view.getTag()).cancel();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            actionButtonArrayList.add(newButton);
                            actionButtonArrayList.add(new ActionButton(LocStringUtil.getString(StartupActivity.this, R.string.CLOSE2_LBL_TAG), false, new OnOneClickListener() {
                                @Override
                                public void onOneClick(View view) {
                                    // close popup
                                    try {
                                        ((Dialog) view.getTag()).cancel();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }));
                        } else if (addEventToCalendarBtn != null || viewEventDetailBtn != null || attendEventBtn != null || inviteEventBtn != null) {
                            if (addEventToCalendarBtn != null)
                                actionButtonArrayList.add(addEventToCalendarBtn);
                            if (viewEventDetailBtn != null)
                                actionButtonArrayList.add(viewEventDetailBtn);
                            if (attendEventBtn != null)
                                actionButtonArrayList.add(attendEventBtn);
                            if (inviteEventBtn != null)
                                actionButtonArrayList.add(inviteEventBtn);

                            ActionButton newButton = new ActionButton(LocStringUtil.getString(StartupActivity.this, R.string.VIEW_LBL), true, new OnOneClickListener() {
                                @Override
                                public void onOneClick(View view) {
                                    // show alert
                                    getAlert(alertId, true, true);

                                    try {
                                        ((Dialog) view.getTag()).cancel();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            actionButtonArrayList.add(newButton);
                            actionButtonArrayList.add(new ActionButton(LocStringUtil.getString(StartupActivity.this, R.string.CLOSE2_LBL_TAG), false, new OnOneClickListener() {
                                @Override
                                public void onOneClick(View view) {
                                    // close popup
                                    try {
                                        ((Dialog) view.getTag()).cancel();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }));
                        } else {
                            ActionButton newButton = new ActionButton(LocStringUtil.getString(StartupActivity.this, R.string.VIEW_LBL), true, new OnOneClickListener() {
                                @Override
                                public void onOneClick(View view) {

                                    // show alert
                                    getAlert(alertId, true, true);

                                    try {
                                        ((Dialog) view.getTag()).cancel();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            actionButtonArrayList.add(newButton);
                            actionButtonArrayList.add(new ActionButton(LocStringUtil.getString(StartupActivity.this, R.string.CLOSE2_LBL_TAG), false, new OnOneClickListener() {
                                @Override
                                public void onOneClick(View view) {
                                    // close popup
                                    try {
                                        ((Dialog) view.getTag()).cancel();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }));
                        }

                        Lib.ShowNotificationAlertDialog(StartupActivity.this, null, message, unreadAlertsInfo, actionButtonArrayList, null);
                    }
                } else {

                    // Without both ACTIONS and ACTION_INFO, a plain View/Close dialog is shown.
                    // Both of its buttons reset Globals.notificationDialog after cancelling.
                    Lib.ShowNotificationAlertDialog(StartupActivity.this, null, message, LocStringUtil.getString(StartupActivity.this, R.string.VIEW_LBL), LocStringUtil.getString(StartupActivity.this, R.string.CLOSE2_LBL_TAG),
                            new OnOneClickListener() {

                                @Override
                                public void onOneClick(View v) {
                                    // show alert
                                    getAlert(alertId, true, true);
                                    ((Dialog) v.getTag()).cancel();

                                    Globals.notificationDialog = null;
                                }
                            }, new OnOneClickListener() {

                                @Override
                                public void onOneClick(View v) {
                                    // close popup
                                    ((Dialog) v.getTag()).cancel();

                                    Globals.notificationDialog = null;
                                }
                            });
                }

                extras.clear();
            }
        }
    }


    /**
     * Acts on notification extras carried by an intent. With ACTION, ACTION_INFO and ALERT_ID, it
     * runs the named action directly. With ALERT_ID alone, it opens that alert. Any exception is
     * logged, and the activity's intent is cleared in every case.
     */
    public void handleIntent(Intent intent) {

        if (intent != null) {

            try {

                Bundle extras = intent.getExtras();

                if (extras != null) {
                    try {

                        // Without activation or a session, the user is asked to log in.
                        // Notifications are still cleared below.
                        if (!Globals.activationComplete || Globals.sessionId.length() == 0) {

                            Lib.ShowSimpleAlertDialog(StartupActivity.this, null, LocStringUtil.getString(StartupActivity.this, R.string.PLEASE_LOGIN_ALERT_LBL_TAG), LocStringUtil.getString(StartupActivity.this, R.string.OK_LBL_TAG));
                        } else {

                        int actionType = -1;// unknown action
                        JSONObject actionInfo = null;

                            // All three keys are required for a direct action. ALERT_ID alone
                            // takes the branch that only opens the alert.
                            if (extras.containsKey("ACTION") && extras.containsKey("ACTION_INFO") && extras.containsKey("ALERT_ID")) {
                                String tmpActionInfo = extras.getString("ACTION_INFO", "");
                                String tmpAction = extras.getString("ACTION", "");
                                // a malformed alert id aborts the action handling
                                Integer.parseInt(extras.getString("ALERT_ID", "0"));
                                boolean isReminderNotification = extras.getBoolean("IS_REMINDER_NOTIFICATION", false);


                                if (tmpActionInfo != null && !tmpActionInfo.isEmpty()) {
                                    actionInfo = new JSONObject(tmpActionInfo);
                                }


                                // An empty action or a missing action info does nothing, but
                                // notifications are still cleared.
                                if (!tmpAction.isEmpty() && actionInfo != null) {

                                    switch (tmpAction) {

                                        case "AddEventToCalendar":
                                            actionType = 1;
                                            break;

                                        case "ViewEventDetail":
                                            actionType = 2;
                                            break;

                                        case "AttendEvent":
                                            actionType = 3;
                                            break;

                                        case "InviteEvent":
                                            actionType = 4;
                                            break;

                                        case "SetReminder":
                                            actionType = 5;
                                            break;

                                        case "SendSample":
                                            actionType = 6;
                                            break;

                                        case "ShowMember":
                                            actionType = 7;
                                            break;

                                        case "ViewMore":
                                            actionType = 0;
                                            break;

                                        default:
                                            actionType = -1;
                                            break;
                                    }

                                    // Codes 0 to 7 follow the mapping above. Code -1 falls to
                                    // default and does nothing.
                                    switch (actionType) {

                                        case 0:
                                            // ViewMore passes the same intent to
                                            // onNotificationReceived. That method repeats the
                                            // session check and shows the alert dialog with its
                                            // action buttons.
                                            onNotificationReceived(intent);
                                            break;

                                        case 1:

                                            if (actionInfo.has("eventId")) {
                                                addEventToCalendar(Integer.parseInt(actionInfo.getString("eventId")));
                                            }

                                            break;

                                        case 2:

                                            if (actionInfo.has("eventId")) {
                                                showEventDetail(Integer.parseInt(actionInfo.getString("eventId")));
                                            }

                                            break;

                                        case 3:

                                            if (actionInfo.has("eventId")) {
                                                attendToEvent(Integer.parseInt(actionInfo.getString("eventId")));
                                            }

                                            break;

                                        case 4:

                                            if (actionInfo.has("eventId")) {
                                                inviteToEvent(Integer.parseInt(actionInfo.getString("eventId")));
                                            }

                                            break;

                                        case 5:

                                            if (actionInfo.has("memberId")) {
                                                setMemberReminder(Integer.parseInt(actionInfo.getString("memberId")));
                                            }

                                            break;

                                        case 6:
                                            if (actionInfo.has("sku") && actionInfo.has("memberId")) {
                                                // Here country and language are optional and default
                                                // to "US" and "en". Only sku and memberId are
                                                // required.
                                                String country = "US";
                                                String language = "en";
                                                if (actionInfo.has("country")) {
                                                    country = actionInfo.getString("country");
                                                }
                                                if (actionInfo.has("language")) {
                                                    language = actionInfo.getString("language");
                                                }
                                                String sku = actionInfo.has("sku") ? actionInfo.getString("sku") : "";
                                                String memberId = actionInfo.has("memberId") ? actionInfo.getString("memberId") : "";
                                                showSampleViewToSendSample(sku, memberId, country, language);
                                            }

                                            break;

                                        case 7:

                                            if (actionInfo.has("memberId")) {
                                                // Only ShowMember passes on whether the notification
                                                // was a reminder.
                                                showMemberDetail(Integer.parseInt(actionInfo.getString("memberId")), isReminderNotification);
                                            }
                                            break;

                                        default:
                                            break;
                                    }

                                }
                            } else if (extras.containsKey("ALERT_ID")) {
                                // Progress is shown while the alert is fetched. Nothing in this
                                // method stops it.
                                startLoading();
                                // A missing ALERT_ID value gives 0.
                                final int alertId = Integer.parseInt(extras.getString("ALERT_ID", "0"));
                                getAlert(alertId, true, false);
                            }
                        }
                        // This clears every notification of the app, not only the one that was
                        // tapped. An exception thrown above skips it.
                        NotificationManagerCompat.from(this).cancelAll();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // clear the intent so it is not handled again
        setIntent(null);
    }

}
