/*
 * Collects the app's UI and system helpers as static methods. Every dialog is built by
 * createDialog, given buttons through addButton (which tags each button with its dialog so
 * listeners can close it) and shown through show, which skips finishing activities. One progress
 * dialog and one error dialog are tracked in static fields so repeated calls don't stack them, and
 * notification dialogs are tracked in Globals.notificationDialog. Colour helpers derive button
 * colours from Branding and Globals.isDarkModeEnabled. The other helpers cover sizes, keyboard,
 * locale text, intent choosers, contact reading and a PDF download that runs on a background
 * thread and hands its result back to the main thread.
 */
package com.pridalor.nm.libs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.model.ActionButton;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.model.Person;
import com.pridalor.nm.model.SendViews;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.SendFragment;
import com.pridalor.nm.view.StartupActivity;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/** Shared helpers: dialogs, progress, sizes, colours, keyboard, images, locale and small flows. */
public class Lib {

    /**
     * The only progress dialog; non-null while one is shown or being set up.
     */
    private static Dialog progressDialog;
    /**
     * The error alert currently open, used to keep a second one from opening; cleared on dismiss
     * or when showing fails.
     */
    private static Dialog errorDialog;

    public interface SelectedDateListener {
        void onSelectedDate(Calendar calendar);

        /**
         * Called when the date picker closes without a choice or the time picker is cancelled.
         */
        void onNothingSelected();
    }

    public static void init(Context context) {
        LocStringUtil.init(context);
    }

    //region system
    /** Lets file:// URIs be shared with other apps. */
    public static void disableDeathOnFileUriExposure() {
        // An empty builder turns off every VM policy check, not only file URI exposure.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }

    /** Stops the finalizer watchdog, whose timeouts otherwise kill the app on some devices. */
    public static void handleFinalizerWatchdogDaemon() {
        try {
            // Reaches runtime internals by reflection; where the class, field or method differ,
            // the Throwable catch makes this a no-op.
            Class<?> clazz = Class.forName("java.lang.Daemons$FinalizerWatchdogDaemon");
            Field instance = clazz.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            Object daemon = instance.get(null);
            // stop is declared on the daemon's superclass, hence getSuperclass.
            Method stop = clazz.getSuperclass().getDeclaredMethod("stop");
            stop.setAccessible(true);
            stop.invoke(daemon);
        } catch (Throwable t) {
            // not on this runtime
        }
    }

    public static boolean isSDCardPresent() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    //endregion

    //region progress
    /** Shows the one progress indicator; a second call while it shows adds nothing. */
    public static void ShowProgress(Context context) {
        // Checked first so a second caller reuses the visible indicator.
        if (progressDialog != null && progressDialog.isShowing()) return;
        // Application or service contexts can't host this dialog, and a finishing activity can't
        // show one, so nothing is shown in either case.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) return;
        // Drops a stored dialog that is no longer showing, so the field never refers to two
        // dialogs.
        RemoveProgress();
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_core_progress);
        // Not cancelable by the user, so only RemoveProgress closes it.
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Stored before show so that, if show throws, the catch can reset it and the next call
        // tries again.
        progressDialog = dialog;
        try {
            dialog.show();
        } catch (Exception e) {
            progressDialog = null;
        }
    }

    /** Removes the progress indicator, if any. */
    public static void RemoveProgress() {
        Dialog dialog = progressDialog;
        // Cleared before dismiss so that a dismiss that throws, or code run during it, never sees
        // the old dialog.
        progressDialog = null;
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    //endregion

    //region dialogs
    /** A dialog whose buttons carry the dialog as their tag; a null listener just closes it. */
    private static Dialog createDialog(Context context, String title, String msg) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_core_alert);
        TextView titleView = dialog.findViewById(R.id.core_dialog_title);
        // The title view is only made visible for a non-empty title; null or "" leaves the
        // layout's own visibility.
        if (title != null && !title.isEmpty()) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }
        ((TextView) dialog.findViewById(R.id.core_dialog_msg)).setText(msg);
        return dialog;
    }

    private static void addButton(Dialog dialog, String label, View.OnClickListener listener) {
        // A null label adds nothing, which is how the two-button variants become one-button
        // dialogs.
        if (label == null) return;
        LinearLayout buttons = dialog.findViewById(R.id.core_dialog_buttons);
        Button button = new Button(dialog.getContext());
        button.setText(label);
        // The tag lets a listener reach its dialog, e.g. ((Dialog) v.getTag()).cancel().
        button.setTag(dialog);
        if (listener != null) {
            button.setOnClickListener(listener);
        } else {
            // Without a listener the button only cancels, which also runs any dismiss listener.
            button.setOnClickListener(v -> dialog.cancel());
        }
        // Buttons appear in the order they are added, so callers add cancel before OK to put OK
        // last.
        buttons.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private static Dialog show(Dialog dialog) {
        Context context = dialog.getContext();
        Activity activity = findActivity(context);
        // The dialog is returned unshown for a finishing activity; when no activity is found (e.g.
        // an application context), show is still tried.
        if (activity != null && activity.isFinishing()) return dialog;
        try {
            // Exceptions such as a window token that is no longer valid are logged rather than
            // passed to the caller.
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dialog;
    }

    private static Activity findActivity(Context context) {
        // Walks through ContextWrapper layers, e.g. a themed wrapper around an activity, until it
        // reaches an Activity.
        while (context instanceof android.content.ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static void ShowAlertDialog(Context context, String title, String msg, String okLbl, View.OnClickListener okListener) {
        ShowAlertDialog(context, title, msg, okLbl, okListener, null);
    }

    public static void ShowAlertDialog(Context context, String title, String msg, String okLbl, View.OnClickListener okListener, DialogInterface.OnDismissListener dismissListener) {
        Dialog dialog = createDialog(context, title, msg);
        addButton(dialog, okLbl, okListener);
        dialog.setOnDismissListener(dismissListener);
        show(dialog);
    }

    public static void ShowAlertDialog(Context context, String title, String msg, String okLbl, String cancelLbl, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        Dialog dialog = createDialog(context, title, msg);
        addButton(dialog, cancelLbl, cancelListener);
        addButton(dialog, okLbl, okListener);
        show(dialog);
    }

    public static void ShowAlertDialogWithCheckbox(String title, Context context, String msg, String checkboxLbl, String btn1Lbl, String btn2Lbl, String btn3Lbl, View.OnClickListener btn1Listener, View.OnClickListener btn2Listener, View.OnClickListener btn3Listener) {
        Dialog dialog = createDialog(context, title, msg);
        // The checkbox state isn't returned; a listener can find it through the dialog in its
        // button's tag.
        CheckBox checkBox = dialog.findViewById(R.id.generalDialogMsgCB);
        checkBox.setText(checkboxLbl);
        checkBox.setVisibility(View.VISIBLE);
        // Added in reverse order so that button 1 ends up last.
        addButton(dialog, btn3Lbl, btn3Listener);
        addButton(dialog, btn2Lbl, btn2Listener);
        addButton(dialog, btn1Lbl, btn1Listener);
        show(dialog);
    }

    public static void ShowSimpleAlertDialog(Context context, String msg) {
        ShowSimpleAlertDialog(context, null, msg);
    }

    public static void ShowSimpleAlertDialog(Context context, String title, String msg) {
        ShowSimpleAlertDialog(context, title, msg, LocStringUtil.getString(context, R.string.OK_LBL_TAG));
    }

    public static void ShowSimpleAlertDialog(Context context, String title, String msg, String okLbl) {
        ShowAlertDialog(context, title, msg, okLbl, null);
    }

    /** The error alert (msg null: the generic error text). While one shows, no second one opens. */
    public static void ShowErrorAlertDialog(Context context, String msg, boolean finishActivity) {
        // Returns while an earlier error alert is still up, so a burst of errors shows one dialog.
        if (errorDialog != null && errorDialog.isShowing()) return;
        Dialog dialog = createDialog(context, LocStringUtil.getString(context, R.string.ERROR_LBL_TAG),
                msg != null ? msg : LocStringUtil.getString(context, R.string.ERROR_MSG));
        addButton(dialog, LocStringUtil.getString(context, R.string.OK_LBL_TAG), v -> {
            dialog.cancel();
            // Only finishes when context itself is an Activity, not a wrapper around one.
            if (finishActivity && context instanceof Activity) ((Activity) context).finish();
        });
        dialog.setOnDismissListener(d -> {
            // Clears only if this is still the tracked dialog, so an old dialog's late dismiss
            // can't clear a newer one.
            if (errorDialog == dialog) errorDialog = null;
        });
        errorDialog = dialog;
        show(dialog);
        // show can return without showing (finishing activity or exception); clearing then keeps
        // later errors from being blocked.
        if (!dialog.isShowing()) errorDialog = null;
    }

    /** The notification dialog with its info line and action buttons (null entries are skipped). */
    public static void ShowNotificationAlertDialog(Context context, String title, String msg, String info, ArrayList<ActionButton> buttons, DialogInterface.OnDismissListener dismissListener) {
        Dialog dialog = createNotificationDialog(context, title, msg);
        TextView infoView = dialog.findViewById(R.id.core_dialog_info);
        if (info != null && !info.isEmpty()) {
            infoView.setText(info);
            infoView.setVisibility(View.VISIBLE);
        }
        LinearLayout buttonsLayout = dialog.findViewById(R.id.core_dialog_buttons);
        // Vertical so each action button gets its own row, in list order.
        buttonsLayout.setOrientation(LinearLayout.VERTICAL);
        if (buttons != null) {
            for (ActionButton button : buttons) {
                if (button == null) continue;
                addButton(dialog, button.label, button.listener);
                View added = buttonsLayout.getChildAt(buttonsLayout.getChildCount() - 1);
                // Highlighted buttons take the brand colour as text colour; the button just added
                // is the layout's last child.
                if (button.highlighted) ((Button) added).setTextColor(Branding.appDefaultColor);
            }
        }
        dialog.setOnDismissListener(dismissListener);
        show(dialog);
    }

    public static void ShowNotificationAlertDialog(Context context, String title, String msg, String viewLbl, String closeLbl, View.OnClickListener viewListener, View.OnClickListener closeListener) {
        Dialog dialog = createNotificationDialog(context, title, msg);
        addButton(dialog, closeLbl, closeListener);
        addButton(dialog, viewLbl, viewListener);
        show(dialog);
    }

    private static Dialog createNotificationDialog(Context context, String title, String msg) {
        // Closes the previous notification dialog so a newer notification replaces it.
        if (Globals.notificationDialog != null) {
            try {
                Globals.notificationDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Dialog dialog = createDialog(context, title, msg);
        Globals.notificationDialog = dialog;
        return dialog;
    }

    /** Date then time picker; reports the chosen moment, or nothing when cancelled. */
    public static void showDateTimePicker(Context context, Calendar defaultDate, SelectedDateListener listener) {
        // Cloned so the caller's calendar is never changed by the picks.
        final Calendar calendar = (Calendar) defaultDate.clone();
        // An array so the lambdas can set it; it records that a date was chosen, because the date
        // dialog's dismiss listener also runs after a choice.
        final boolean[] picked = {false};
        DatePickerDialog datePicker = new DatePickerDialog(context, (view, year, month, day) -> {
            picked[0] = true;
            // Month is zero-based, as both Calendar and the date picker use it; hour and minute
            // keep the default's values until the time picker runs.
            calendar.set(year, month, day);
            TimePickerDialog timePicker = new TimePickerDialog(context, (timeView, hour, minute) -> {
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                // Seconds and milliseconds are zeroed, so a pick of 14:30 yields exactly
                // 14:30:00.000.
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                listener.onSelectedDate(calendar);
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(context));
            // Cancelling the time step reports nothing selected even though a date was chosen.
            timePicker.setOnCancelListener(d -> listener.onNothingSelected());
            timePicker.show();
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePicker.setOnDismissListener(d -> {
            // Without a date choice (back, outside tap, cancel button) this is the only callback.
            if (!picked[0]) listener.onNothingSelected();
        });
        datePicker.show();
    }
    //endregion

    //region views
    public static void fadeIn(View view) {
        if (view == null) return;
        // Made visible first so the animation can be seen; alpha animates from its current value,
        // so a view already at 1 doesn't change.
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(300).start();
    }

    public static void fadeOut(View view) {
        if (view == null) return;
        // Only alpha changes: the view stays VISIBLE, keeps its space and can still take touches.
        view.animate().alpha(0f).setDuration(300).start();
    }

    public static void setLayoutWidth(View view, int width) {
        // Needs existing layout params, i.e. a view attached to a parent or given params;
        // otherwise getLayoutParams returns null.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        // Setting the params again is what requests a new layout.
        view.setLayoutParams(params);
    }

    public static void setLayoutHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }

    public static void setLayoutSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    public static int convertDpToPixel(Context context, int dp) {
        // Truncated to int: 10 dp at density 2.625 is 26.25 px, so 26.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int getWidth(Display display) {
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    public static int getHeight(Display display) {
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    /** The colour with its red, green and blue scaled by factor (0.7 = 30% darker). */
    public static int darkerColor(int color, float factor) {
        // Each channel is scaled and clamped to 0..255, so (100, 200, 50) with 0.7 becomes (70,
        // 140, 35) and with 1.5 becomes (150, 255, 75); alpha is kept.
        int r = Math.min(255, Math.max(0, Math.round(Color.red(color) * factor)));
        int g = Math.min(255, Math.max(0, Math.round(Color.green(color) * factor)));
        int b = Math.min(255, Math.max(0, Math.round(Color.blue(color) * factor)));
        return Color.argb(Color.alpha(color), r, g, b);
    }

    public static void setDarkModeBackgroundColor(Context context, Button... buttons) {
        int color = Globals.isDarkModeEnabled
                ? darkerColor(Branding.appDefaultColor, 1 - Branding.darkModePercentage / 100)
                : Branding.appDefaultColor;
        for (Button button : buttons) {
            if (button != null) button.setBackgroundColor(color);
        }
    }

    public static void setDarkModeTextColor(Context context, Button... buttons) {
        // Light gray in dark mode; otherwise black on a white brand colour and white on any other.
        int color = Globals.isDarkModeEnabled ? Color.LTGRAY : (Branding.appColorIsWhite ? Color.BLACK : Color.WHITE);
        for (Button button : buttons) {
            if (button != null) button.setTextColor(color);
        }
    }

    public static void hideSoftKeyboard(Context context, View view) {
        if (context == null || view == null) return;
        // The window token ties the hide request to the window that holds the view.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showSoftKeyboard(Context context, View view) {
        if (context == null || view == null) return;
        // The view takes focus first, since the input method attaches to the focused view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void loadImage(ImageView imageView, String url) {
        // Null or blank URLs are skipped; otherwise Picasso loads the image asynchronously into
        // the view.
        if (imageView == null || url == null || url.trim().isEmpty()) return;
        Picasso.get().load(url).into(imageView);
    }
    //endregion

    //region locale and text
    public static Locale getLocale() {
        // The JVM default locale, not Globals.storedLan.
        return Locale.getDefault();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public static boolean isLanguageEN() {
        return "en".equals(getLanguage());
    }

    public static boolean isStringUrl(String text) {
        return text != null && URLUtil.isNetworkUrl(text.trim()) && !text.trim().contains(" ");
    }

    /** A chat message time, e.g. "3:05 PM". */
    public static String formatTime(long epochMs) {
        // Uses the default time zone and locale, with a new formatter on each call so calls from
        // several threads don't share one.
        return new SimpleDateFormat("h:mm a", getLocale()).format(new Date(epochMs));
    }

    /** The object's entries as [key, value] string pairs. */
    public static ArrayList<ArrayList<String>> jsonObjectToStringArray(JSONObject object) {
        ArrayList<ArrayList<String>> result = new ArrayList<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            ArrayList<String> pair = new ArrayList<>();
            pair.add(key);
            // optString turns every value into text, nested objects and arrays into their JSON
            // text; pairs follow the key iteration order.
            pair.add(object.optString(key));
            result.add(pair);
        }
        return result;
    }
    //endregion

    //region intents
    public static boolean isIntentAvailable(Context context, Intent intent, String packageName) {
        // Copied so setting the package doesn't change the caller's intent.
        Intent query = new Intent(intent);
        if (packageName != null) query.setPackage(packageName);
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, as implicit
        // starts require.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(query, PackageManager.MATCH_DEFAULT_ONLY);
        return !list.isEmpty();
    }

    /** A chooser for the intent that leaves out apps whose package name contains an excluded name. */
    public static Intent customChooserIntent(Context context, Intent intent, ArrayList<String> excludedPackages, String title) {
        // With nothing to exclude, the plain system chooser is returned.
        if (excludedPackages == null || excludedPackages.isEmpty()) {
            return Intent.createChooser(intent, title);
        }
        List<Intent> targets = new ArrayList<>();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            String packageName = info.activityInfo.packageName;
            boolean excluded = false;
            for (String name : excludedPackages) {
                // Substring match: excluding "share" drops every package whose name contains it.
                if (packageName.contains(name)) excluded = true;
            }
            if (!excluded) {
                Intent target = new Intent(intent);
                target.setPackage(packageName);
                targets.add(target);
            }
        }
        // If every app was excluded, falls back to the unfiltered chooser instead of an empty one.
        if (targets.isEmpty()) return Intent.createChooser(intent, title);
        // The first remaining target becomes the chooser's base intent and the others are added as
        // initial intents, so each appears once.
        Intent chooser = Intent.createChooser(targets.remove(0), title);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.toArray(new Intent[0]));
        return chooser;
    }

    /** The contact picked with request 12345: name, first phone number and first e-mail. */
    public static Person getPersonFromIntent(Intent data, Context context) {
        // Null for a missing result or URI; when no contact id is found, the person holds only
        // what the picked row gave.
        if (data == null || data.getData() == null) return null;
        Person person = null;
        String contactId = null;
        try (Cursor cursor = context.getContentResolver().query(data.getData(), null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                person = new Person();
                int nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                String name = nameIndex >= 0 ? cursor.getString(nameIndex) : null;
                if (name != null) {
                    int space = name.trim().indexOf(' ');
                    // Split at the first space: "A B C" gives first name "A" and last name "B C";
                    // a single word becomes the first name, with last name "".
                    person.firstName = space > 0 ? name.trim().substring(0, space) : name.trim();
                    person.lastName = space > 0 ? name.trim().substring(space + 1).trim() : "";
                }
                int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                // The phone column is read only when the row's MIME type is a phone number; other
                // rows get a lookup by contact id below.
                if (phoneIndex >= 0 && ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType(cursor))) {
                    person.phone = cursor.getString(phoneIndex);
                }
                int idIndex = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                // A picked data row carries CONTACT_ID, while a picked contact row has its id in
                // _ID.
                if (idIndex < 0) idIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                if (idIndex >= 0) contactId = cursor.getString(idIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without a contact id the lookups below have nothing to query by.
        if (person == null || contactId == null) return person;
        if (person.phone == null) {
            person.phone = firstValue(context, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.CONTACT_ID, contactId);
        }
        // The e-mail always comes from a lookup, since the picked row is not read for it.
        person.email = firstValue(context, ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.CommonDataKinds.Email.CONTACT_ID, contactId);
        return person;
    }

    private static String mimeType(Cursor cursor) {
        int index = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
        return index >= 0 ? cursor.getString(index) : null;
    }

    private static String firstValue(Context context, Uri uri, String column, String idColumn, String contactId) {
        // The contact id goes in as a selection argument, not into the SQL text.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, idColumn + " = ?", new String[]{contactId}, null)) {
            // Only the first row, in the provider's default order, is taken.
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    //endregion

    //region flows
    public static void showSendView(FragmentActivity activity, String title, ArrayList<SendViews> sendViews, boolean showMethod, boolean shouldCloseWhenDone, SendFragment.SendViewListener listener) {
        SendFragment.show(activity, title, sendViews, showMethod, shouldCloseWhenDone, listener);
    }

    public static void showSendViewToShareMedia(FragmentActivity activity, String templateType, String selectedLanguage, String selfieMediaId, MemberItem selectedMember, boolean showGroupChat, JSONObject mediaObj, boolean showMethod, SendFragment.SendViewListener listener) {
        SendFragment.showToShareMedia(activity, templateType, selectedLanguage, selfieMediaId, selectedMember, showGroupChat, mediaObj, showMethod, listener);
    }

    /** Closes every screen above the main view. */
    public static void returnToMainView(FragmentActivity activity) {
        // Matches by class name string, so renaming that fragment class breaks this.
        FragmentUtil.removeUntilClassName(activity, "MainViewFragment");
    }

    /** Logs out without asking: the activity wipes the stored state and shows the activation screen, then the login reply's REQUIRE_LOGIN_TEXT when there is one. */
    public static void logout(StartupActivity activity) {
        // Captured before signOut so the message doesn't depend on what the wipe leaves behind.
        String text = Globals.requiredLoginText;
        activity.signOut();
        if (text != null && !text.isEmpty()) ShowSimpleAlertDialog(activity, text);
    }

    /** The local file name for a PDF URL: its last path segment, ending in ".pdf". */
    public static String getPdfFilenameFromUrl(Context context, String url) {
        // A last segment "Report 2.PDF" has its space replaced with "_" and, since the suffix
        // check ignores case, stays "Report_2.PDF"; a last segment "view" becomes "view.pdf".
        String name = Uri.parse(url).getLastPathSegment();
        // A URL with no path gives "document", and so "document.pdf".
        if (name == null || name.isEmpty()) name = "document";
        // Every character other than letters, digits, dot, underscore and hyphen becomes "_".
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return name.toLowerCase(Locale.US).endsWith(".pdf") ? name : name + ".pdf";
    }

    /**
     * Downloads the PDF into the cache folder, removes the progress, opens it with a PDF viewer,
     * then sends the local broadcast named by action (extra "path" = the file).
     */
    public static void DownloadPdfFromUrl(Context context, String url, String fileName, String action) {
        // The application context is used off the main thread and for file paths; the caller's
        // context is still used for dialogs and startActivity.
        final Context appContext = context.getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        // Network and file work run on a plain thread, since Android refuses network I/O on the
        // main thread.
        new Thread(() -> {
            // Each download with the same name overwrites the earlier file in the cache folder.
            File file = new File(appContext.getCacheDir(), fileName);
            boolean ok = false;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Any 2xx status counts; other statuses skip the write and end as failure.
                if (connection.getResponseCode() / 100 == 2) {
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    }
                    // Set only after both streams close without error; a half-written file leaves
                    // ok false.
                    ok = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null) connection.disconnect();
            }
            final boolean success = ok;
            // Back on the main thread for the dialogs and the activity start.
            main.post(() -> {
                // Removed in every outcome, so progress that the caller showed before this call is
                // cleared.
                RemoveProgress();
                if (!success) {
                    ShowErrorAlertDialog(context, null, false);
                    return;
                }
                try {
                    // getUriForFile throws if the authority or its configured paths don't cover
                    // the cache folder; that, or no app for PDFs, ends in the message below.
                    Uri uri = FileProvider.getUriForFile(appContext, appContext.getString(R.string.file_provider_authority), file);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "application/pdf");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(intent);
                } catch (Exception e) {
                    ShowSimpleAlertDialog(context, "", LocStringUtil.getString(context, R.string.INSTALL_PDF_READER_LBL));
                }
                // Sent whether or not a viewer opened, but never after a failed download.
                Intent ready = new Intent(action);
                ready.putExtra("path", file.getAbsolutePath());
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(ready);
            });
        }).start();
    }
    //endregion
}
