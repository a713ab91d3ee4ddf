/*
 * Holds the app's branding as static fields that init fills from a JSON object stored as text
 * under "Branding" in the "Preferences" SharedPreferences. Any key the object lacks falls back to
 * a resource string or a fixed default. saveBranding persists a new object and immediately calls
 * init, so the fields reflect the last save; until init runs they keep Java defaults (null, 0,
 * false). Colour keys pass through color(), which turns a missing or unreadable value into its
 * default instead of failing. Other classes read the fields directly, and Globals walks appMenus.
 */
package com.pridalor.nm.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.pridalor.nm.R;

import org.json.JSONObject;

/**
 * The brand of the app. The saved branding JSON object (key "Branding" in SharedPreferences
 * "Preferences") has exactly these field names as keys: colours as "#RRGGBB" strings, fonts as
 * asset names or "", appMenus as the menus object.
 */
public class Branding {
    private static final String PREFS = "Preferences";
    private static final String KEY = "Branding";

    public static String apiHostRelease;
    public static String apiDistro;
    public static String backgroundImgBaseUrl;
    public static String aboutAppName;
    public static boolean HideMenuLogout;
    public static boolean isDarkModeEnabled;
    public static float darkModePercentage;
    public static int mainViewFontSize;
    public static boolean appColorIsWhite;
    public static int appDefaultColor;
    public static int appDefaultColorDark;
    public static int appAccentColor;
    public static int appNavigationFontColor;
    public static int appMainViewLeftMenuColor;
    public static int mediaGridMediaTitleColor;
    public static int mediaGridPostShareLblColor;
    public static String appFont;
    public static String appFontBold;
    public static String appFontItalic;
    public static String appFontBoldItalic;
    public static JSONObject appMenus;
    /**
     * Set only by init: true when a stored string existed and parsed as JSON, so an empty saved
     * object still counts and an unparsable one counts as absent.
     */
    private static boolean saved;

    /** Loads the saved branding, with defaults for every key it lacks. */
    public static void init(Context context) {
        JSONObject b = load(context);
        saved = b != null;
        // An empty object makes every opt call below return its default, so a first run gets the
        // full default branding.
        if (b == null) b = new JSONObject();
        apiHostRelease = b.optString("apiHostRelease", context.getString(R.string.default_api_host));
        apiDistro = b.optString("apiDistro", context.getString(R.string.default_api_distro));
        // Must come after the two lines above, because the default is built from the values just
        // chosen: host and distro concatenated with "/public/images".
        backgroundImgBaseUrl = b.optString("backgroundImgBaseUrl", apiHostRelease + apiDistro + "/public/images");
        aboutAppName = b.optString("aboutAppName", context.getString(R.string.app_name));
        HideMenuLogout = b.optBoolean("HideMenuLogout", false);
        isDarkModeEnabled = b.optBoolean("isDarkModeEnabled", false);
        darkModePercentage = (float) b.optDouble("darkModePercentage", 30);
        mainViewFontSize = b.optInt("mainViewFontSize", 14);
        appDefaultColor = color(b, "appDefaultColor", Color.parseColor("#1E88E5"));
        appDefaultColorDark = color(b, "appDefaultColorDark", Color.parseColor("#1565C0"));
        appAccentColor = color(b, "appAccentColor", Color.parseColor("#1565C0"));
        appNavigationFontColor = color(b, "appNavigationFontColor", Color.parseColor("#1565C0"));
        appMainViewLeftMenuColor = color(b, "appMainViewLeftMenuColor", Color.parseColor("#263238"));
        mediaGridMediaTitleColor = color(b, "mediaGridMediaTitleColor", Color.BLACK);
        mediaGridPostShareLblColor = color(b, "mediaGridPostShareLblColor", Color.WHITE);
        // Placed after appDefaultColor because its default compares against the colour already
        // resolved: a brand colour of exactly white makes it true unless the JSON says otherwise.
        appColorIsWhite = b.optBoolean("appColorIsWhite", appDefaultColor == Color.WHITE);
        appFont = b.optString("appFont", "");
        appFontBold = b.optString("appFontBold", "");
        appFontItalic = b.optString("appFontItalic", "");
        appFontBoldItalic = b.optString("appFontBoldItalic", "");
        // Null when the key is absent or its value is not a JSON object; the Globals menu helpers
        // check for null.
        appMenus = b.optJSONObject("appMenus");
    }

    /** True when a branding has been saved (after activation). */
    public static boolean brandingExists() {
        return saved;
    }

    /** Saves the branding object a server reply carries and loads it. */
    public static void saveBranding(Context context, JSONObject branding) {
        // commit writes synchronously, so the init call that follows reads the new value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, branding.toString()).commit();
        init(context);
    }

    private static JSONObject load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String saved = prefs.getString(KEY, null);
        // A missing key and, below, unparsable text both yield null, which init treats as no saved
        // branding.
        if (saved == null) return null;
        try {
            return new JSONObject(saved);
        } catch (Exception e) {
            return null;
        }
    }

    private static int color(JSONObject b, String key, int def) {
        try {
            // Color.parseColor throws on text it can't read, e.g. "blue-ish", and that falls back
            // to def just as a missing key does.
            return b.has(key) ? Color.parseColor(b.getString(key)) : def;
        } catch (Exception e) {
            return def;
        }
    }
}
