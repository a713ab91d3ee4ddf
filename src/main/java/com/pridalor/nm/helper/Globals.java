/*
 * Mirrors the app's session, login, update and sharing state in public static fields backed by the
 * "Preferences" SharedPreferences. setFromSharedPreferences loads the stored keys into their
 * fields. Each setter assigns its field first and then commits its key synchronously, so memory
 * and storage agree once the setter returns. The file is shared with Branding, so clearAll also
 * drops the saved branding. The menu helpers read Branding.appMenus to find help pages and menu
 * titles, and checkForUpdate compares the server-reported version with this build before offering
 * the store link.
 */
package com.pridalor.nm.helper;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridalor.nm.BuildConfig;
import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.util.LocStringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

/** The app's state, kept in SharedPreferences "Preferences". Each setter persists and sets its field. */
public class Globals {
    /**
     * Same file name as Branding's store, so both classes share one preferences file.
     */
    private static final String PREFS = "Preferences";

    public static String sessionId = "";
    /**
     * -1 is the value loaded when no user id has been stored.
     */
    public static int userId = -1;
    public static String userName = "";
    public static String loginId = "";
    public static boolean activationComplete;
    /**
     * Kept as the enum in memory; storage holds its int value, see setAppMode.
     */
    public static Types.RoleType appMode = Types.RoleType.NONE;
    public static String storedLan;
    /**
     * Loaded as a calendar at the epoch (time 0) when the key is absent, so it is never null after
     * loading.
     */
    public static Calendar autoLoginDate;
    public static Calendar autoLoggedDate;
    /**
     * Unlike the two dates above, null here means nothing stored, and setting null removes the
     * key.
     */
    public static Calendar autoLoginUntilDate;
    public static Calendar hourlyServerLogTime;
    public static String requiredLoginText = "";
    public static String googleAppStoreUrl = "";
    public static String appVersion = "";
    public static String initialAction;
    public static boolean alreadyShowedInitialAction;
    /**
     * Null when no EULA acceptance is stored or its JSON can't be parsed; otherwise the stored
     * object's entries as JSONObject.get returns them.
     */
    public static HashMap<String, Object> eulaDict;
    public static boolean firstTimeSendSms = true;
    public static boolean creditPurchaseTextDoNotShowDialogB;
    public static boolean continuousLoop;
    /**
     * Not loaded from preferences here; Lib's dark-mode colour helpers read it.
     */
    public static boolean isDarkModeEnabled;
    /**
     * Kept as text, with "0" when nothing is stored.
     */
    public static String sUnreadAlerts = "0";
    public static String sWeightCurrentPhotoPath = "";
    /**
     * The open notification dialog; Lib.createNotificationDialog dismisses it before storing a new
     * one, so a new notification closes the previous one.
     */
    public static Dialog notificationDialog;
    public static String vendotiShareVideoTemplateId = "";
    public static String vendotiShareCollectionTemplateId = "";
    public static String vendotiShareProductSubscriptionTemplateId = "";
    public static String vendotiShareProductNoSubscriptionTemplateId = "";
    public static String vendotiShareShopGroupTemplateId = "";
    public static String vendotiShareShopNoGroupTemplateId = "";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Loads every field from SharedPreferences. */
    public static void setFromSharedPreferences(Context context) {
        SharedPreferences p = prefs(context);
        sessionId = p.getString("SessionId", "");
        userId = p.getInt("UserId", -1);
        userName = p.getString("UserName", "");
        loginId = p.getString("LoginId", "");
        activationComplete = p.getBoolean("ActivationComplete", false);
        // The stored int is mapped back to the enum with Types.RoleType.fromValue.
        appMode = Types.RoleType.fromValue(p.getInt("AppMode", Types.RoleType.NONE.getValue()));
        storedLan = p.getString("StoredLan", null);
        autoLoginDate = calendar(p.getLong("AutoLoginDate", 0));
        autoLoggedDate = calendar(p.getLong("AutoLoggedDate", 0));
        // contains() is checked first so an absent key becomes null instead of a calendar at the
        // epoch.
        autoLoginUntilDate = p.contains("AutoLoginUntilDate") ? calendar(p.getLong("AutoLoginUntilDate", 0)) : null;
        hourlyServerLogTime = p.contains("HourlyServerLogTime") ? calendar(p.getLong("HourlyServerLogTime", 0)) : null;
        requiredLoginText = p.getString("RequiredLoginText", "");
        googleAppStoreUrl = p.getString("GoogleAppStoreUrl", "");
        appVersion = p.getString("AppVersion", "");
        initialAction = p.getString("InitialAction", null);
        alreadyShowedInitialAction = p.getBoolean("AlreadyShowedInitialAction", false);
        // Reset first so a missing or unparsable value leaves null rather than the previous map.
        eulaDict = null;
        try {
            String eula = p.getString("AcceptEula", null);
            if (eula != null) {
                // A parse error jumps to the catch with eulaDict still null; an error while
                // copying keys would leave a partly filled map.
                JSONObject json = new JSONObject(eula);
                eulaDict = new HashMap<>();
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // get keeps nested values as JSONObject or JSONArray, not as maps or lists.
                    eulaDict.put(key, json.get(key));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        firstTimeSendSms = p.getBoolean("SharedPreferencesFirstTimeSendSmsStr", true);
        creditPurchaseTextDoNotShowDialogB = p.getBoolean("CreditPurchaseTextDoNotShowDialog", false);
        sUnreadAlerts = p.getString("UnreadAlerts", "0");
        vendotiShareVideoTemplateId = p.getString("VendotiShareVideoTemplateId", "");
        vendotiShareCollectionTemplateId = p.getString("VendotiShareCollectionTemplateId", "");
        vendotiShareProductSubscriptionTemplateId = p.getString("VendotiShareProductSubscriptionTemplateId", "");
        vendotiShareProductNoSubscriptionTemplateId = p.getString("VendotiShareProductNoSubscriptionTemplateId", "");
        vendotiShareShopGroupTemplateId = p.getString("VendotiShareShopGroupTemplateId", "");
        vendotiShareShopNoGroupTemplateId = p.getString("VendotiShareShopNoGroupTemplateId", "");
    }

    /** Wipes everything stored (also the saved branding). */
    public static void clearAll(Context context) {
        // Removes every key in the shared file, the branding string included; the static fields
        // here and in Branding keep their values until they are loaded again.
        prefs(context).edit().clear().commit();
    }

    /**
     * Converts millis since the epoch into a Calendar in the default time zone and locale.
     */
    private static Calendar calendar(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    public static void setSessionId(Context context, String value) {
        sessionId = value;
        // commit blocks until the value is written, unlike apply, so the value is on disk when the
        // setter returns.
        prefs(context).edit().putString("SessionId", value).commit();
    }

    public static void setUserId(Context context, int value) {
        userId = value;
        prefs(context).edit().putInt("UserId", value).commit();
    }

    public static void setUserName(Context context, String value) {
        userName = value;
        prefs(context).edit().putString("UserName", value).commit();
    }

    public static void setLoginId(Context context, String value) {
        loginId = value;
        prefs(context).edit().putString("LoginId", value).commit();
    }

    public static void setActivationComplete(Context context, boolean value) {
        activationComplete = value;
        prefs(context).edit().putBoolean("ActivationComplete", value).commit();
    }

    public static void setAppMode(Context context, int value) {
        appMode = Types.RoleType.fromValue(value);
        // The raw int is stored while the field gets the converted enum, so a later load goes
        // through the same conversion.
        prefs(context).edit().putInt("AppMode", value).commit();
    }

    public static void setStoredLan(Context context, String value) {
        storedLan = value;
        prefs(context).edit().putString("StoredLan", value).commit();
    }

    public static void setAutoLoginDate(Context context, Calendar value) {
        autoLoginDate = value;
        // value must not be null, since getTimeInMillis is called on it; only the until date below
        // has a removal path.
        prefs(context).edit().putLong("AutoLoginDate", value.getTimeInMillis()).commit();
    }

    public static void setAutoLoggedDate(Context context, Calendar value) {
        autoLoggedDate = value;
        prefs(context).edit().putLong("AutoLoggedDate", value.getTimeInMillis()).commit();
    }

    public static void setAutoLoginUntilDate(Context context, Calendar value) {
        autoLoginUntilDate = value;
        // A null value removes the key, which matches the contains() check in
        // setFromSharedPreferences.
        if (value == null) prefs(context).edit().remove("AutoLoginUntilDate").commit();
        else prefs(context).edit().putLong("AutoLoginUntilDate", value.getTimeInMillis()).commit();
    }

    /** Stores now as the time of the last hourly server log. */
    public static void setHourlyServerLog(Context context) {
        // Takes the current time itself, so callers pass no value.
        hourlyServerLogTime = Calendar.getInstance();
        prefs(context).edit().putLong("HourlyServerLogTime", hourlyServerLogTime.getTimeInMillis()).commit();
    }

    public static void setRequiredLoginText(Context context, String value) {
        requiredLoginText = value;
        prefs(context).edit().putString("RequiredLoginText", value).commit();
    }

    public static void setGoogleAppStoreUrl(Context context, String value) {
        googleAppStoreUrl = value;
        prefs(context).edit().putString("GoogleAppStoreUrl", value).commit();
    }

    /** The latest app version the server reports (reply field "AppVersion"). */
    public static void setAppVersion(Context context, String value) {
        appVersion = value;
        prefs(context).edit().putString("AppVersion", value).commit();
    }

    public static void setAlreadyShowedInitialAction(Context context, boolean value) {
        alreadyShowedInitialAction = value;
        prefs(context).edit().putBoolean("AlreadyShowedInitialAction", value).commit();
    }

    public static void setAcceptEula(Context context, HashMap<String, Object> value) {
        eulaDict = value;
        // The map is stored as JSON text and rebuilt by setFromSharedPreferences; its values are
        // converted as new JSONObject(Map) does.
        prefs(context).edit().putString("AcceptEula", new JSONObject(value).toString()).commit();
    }

    public static void clearAcceptEula(Context context) {
        eulaDict = null;
        prefs(context).edit().remove("AcceptEula").commit();
    }

    public static void setCreditPurchaseTextDoNotShowDialog(Context context, boolean value) {
        creditPurchaseTextDoNotShowDialogB = value;
        prefs(context).edit().putBoolean("CreditPurchaseTextDoNotShowDialog", value).commit();
    }

    /** Stores the unread alert count and tells the activity to redraw its badge. */
    public static void setUnreadAlertCount(Context context, String value) {
        sUnreadAlerts = value;
        prefs(context).edit().putString("UnreadAlerts", value).commit();
        // Sent after the value is stored, so a receiver that reads sUnreadAlerts sees the new
        // count; only in-process receivers registered for this action get it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("MSG_ALERT_BADGE_CHANGE"));
    }

    public static void setVendotiShareVideoTemplateId(Context context, String value) {
        vendotiShareVideoTemplateId = value;
        prefs(context).edit().putString("VendotiShareVideoTemplateId", value).commit();
    }

    public static void setVendotiShareCollectionTemplateId(Context context, String value) {
        vendotiShareCollectionTemplateId = value;
        prefs(context).edit().putString("VendotiShareCollectionTemplateId", value).commit();
    }

    public static void setVendotiShareProductSubscriptionTemplateId(Context context, String value) {
        vendotiShareProductSubscriptionTemplateId = value;
        prefs(context).edit().putString("VendotiShareProductSubscriptionTemplateId", value).commit();
    }

    public static void setVendotiShareProductNoSubscriptionTemplateId(Context context, String value) {
        vendotiShareProductNoSubscriptionTemplateId = value;
        prefs(context).edit().putString("VendotiShareProductNoSubscriptionTemplateId", value).commit();
    }

    public static void setVendotiShareShopGroupTemplateId(Context context, String value) {
        vendotiShareShopGroupTemplateId = value;
        prefs(context).edit().putString("VendotiShareShopGroupTemplateId", value).commit();
    }

    public static void setVendotiShareShopNoGroupTemplateId(Context context, String value) {
        vendotiShareShopNoGroupTemplateId = value;
        prefs(context).edit().putString("VendotiShareShopNoGroupTemplateId", value).commit();
    }

    //region app menus (Branding.appMenus)
    public static boolean hasAppMenusObjectForKey(String key) {
        // True for any non-null value, not only objects: a key mapped to an array also counts,
        // while JSON null does not.
        return Branding.appMenus != null && Branding.appMenus.has(key) && !Branding.appMenus.isNull(key);
    }

    public static JSONArray getAppMenusArrayForKey(String key) {
        // Null when there are no menus, no such key, or the value isn't an array.
        return Branding.appMenus == null ? null : Branding.appMenus.optJSONArray(key);
    }

    public static JSONObject getAppMenusObjectForKey(String key) {
        return Branding.appMenus == null ? null : Branding.appMenus.optJSONObject(key);
    }

    /** True when the branding's "help" array (in appMenus) lists this help page id. */
    public static boolean helpExistsForView(Context context, Integer viewId) {
        JSONArray help = getAppMenusArrayForKey("help");
        // No menus, no help array or a null id all mean no help.
        if (help == null || viewId == null) return false;
        for (int i = 0; i < help.length(); i++) {
            // optInt reads numbers and numeric strings; any other entry reads as -1.
            if (help.optInt(i, -1) == viewId) return true;
        }
        return false;
    }

    /** The label of the first menu entry whose icon or action names the given key, or "". */
    public static String getTitleForUrlIcon(Context context, String key) {
        // Searches the whole menus tree; a null appMenus makes findTitle return null and so gives
        // "".
        String title = findTitle(Branding.appMenus, key);
        return title == null ? "" : title;
    }

    /**
     * Depth-first: a node is tested before its children, object children in key order and array
     * elements by index; the first non-null title ends the search.
     */
    private static String findTitle(Object node, String key) {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            // A match is an icon that contains the key or an action that starts with it, e.g. key
            // "faq" matches icon "ic_faq" and action "faq/list" but not action "open_faq".
            if (object.optString("icon").contains(key) || object.optString("action").startsWith(key)) {
                JSONObject label = object.optJSONObject("label");
                if (label != null) {
                    String title = label.optString(Lib.getLanguage(), label.optString("en", ""));
                    // When neither the device language nor "en" has text, the label's "KEY" entry
                    // is passed to LocStringUtil.getString.
                    if (title.isEmpty() && label.has("KEY")) title = LocStringUtil.getString(label.optString("KEY"));
                    // Returned even when empty, which still stops the search; a matched node
                    // without a label object lets the search go on into its children.
                    return title;
                }
            }
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String title = findTitle(object.opt(keys.next()), key);
                if (title != null) return title;
            }
        } else if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) {
                String title = findTitle(array.opt(i), key);
                if (title != null) return title;
            }
        }
        return null;
    }
    //endregion

    /** Offers the store URL when the server's latest version is newer than this build. */
    public static void checkForUpdate(Context context) {
        // Both values come from the server through the setters above; if either is missing or
        // empty, nothing is offered.
        if (appVersion == null || appVersion.isEmpty() || googleAppStoreUrl == null || googleAppStoreUrl.isEmpty()) return;
        // Only a strictly newer server version prompts: "1.10" against "1.9" gives 1 and shows the
        // dialog, while "2.0" against "2" gives 0 and returns.
        if (compareVersions(appVersion, BuildConfig.VERSION_NAME) <= 0) return;
        // Arguments run title, message, update label, later label, update listener, later
        // listener; the null later listener makes that button just close the dialog.
        Lib.ShowAlertDialog(context, LocStringUtil.getString(context, R.string.core_update_title),
                LocStringUtil.getString(context, R.string.core_update_msg),
                LocStringUtil.getString(context, R.string.core_update_btn),
                LocStringUtil.getString(context, R.string.core_later_btn),
                v -> {
                    ((Dialog) v.getTag()).cancel();
                    // The dialog was already closed through the button's tag, which addButton
                    // sets; a failure to open the store link, e.g. no app handling it, is only
                    // logged.
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(googleAppStoreUrl)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, null);
    }

    private static int compareVersions(String a, String b) {
        // Split on dots and compared part by part, with the shorter list padded with zeros;
        // returns -1, 0 or 1.
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int va = i < pa.length ? parse(pa[i]) : 0;
            int vb = i < pb.length ? parse(pb[i]) : 0;
            if (va != vb) return va < vb ? -1 : 1;
        }
        return 0;
    }

    private static int parse(String s) {
        try {
            // Non-digits are stripped, so "3b" reads 3; an empty part or a number too big for an
            // int throws and reads 0.
            return Integer.parseInt(s.replaceAll("\\D", ""));
        } catch (Exception e) {
            return 0;
        }
    }
}
