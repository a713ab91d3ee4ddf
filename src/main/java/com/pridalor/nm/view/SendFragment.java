/*
 * Two static entry points, show and showToShareMedia, turn their inputs into flags in an argument
 * Bundle and pass it to open, which attaches the listener to a new instance and adds it through
 * FragmentUtil. onScreenCreated reads those flags to show or hide the entry form and consent box
 * and to build one button per send method. The picked contact comes back as a local broadcast that
 * fills the form fields. Each button calls send, which builds the sendReadyInfo map from the
 * arguments and the fields, checks any entered person, hands the map to the listener and may then
 * remove the screen.
 */
package com.pridalor.nm.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.InvitationItem;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.model.Person;
import com.pridalor.nm.model.SendViews;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.adapter.MemberListAdapter;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The send view: who gets it (a member, or a person typed in or picked from the contacts), the
 * person's consent when asked, then how it is sent (SMS, e-mail or a chat app). It hands the
 * choice to SendViewListener.onSendReady, which sends it.
 */
public class SendFragment extends SimpleScreenFragment {
    /**
     * The method codes go into sendReadyInfo under "method". Each chat-app button also sends
     * METHOD_SMS and tells the apps apart by its methodApp code.
     */
    private static final int METHOD_SMS = 1;
    private static final int METHOD_EMAIL = 2;
    // Chat app names by code, from 3 (WhatsApp) to 10 (Telegram). No app on this phone takes 7.
    private static final int[] CHAT_APP_NAMES = {R.string.LISTS_WHATSAPP_LBL, R.string.LISTS_MESSENGER_LBL,
            R.string.LISTS_LINE_LBL, R.string.LISTS_WECHAT_LBL, R.string.LISTS_OTHER_CHAT_APP_LBL,
            R.string.LISTS_KAKAOTALK_LBL, R.string.LISTS_GOOGLE_VOICE_LBL, R.string.LISTS_TELEGRAM_LBL};

    /**
     * send passes a map whose keys each depend on a condition: "method" and "methodApp" when a
     * method button was used, "templateId" and "memberId" when the arguments hold them, and
     * "invitationItem" when the entry form is shown.
     */
    public interface SendViewListener {
        void onSendReady(HashMap<String, Object> sendReadyInfo, Fragment fragmentRef);
    }

    /**
     * Set only by open, not kept in the arguments Bundle, so send checks it for null before
     * calling it.
     */
    private SendViewListener listener;
    /**
     * These views are assigned in onScreenCreated. send reads them only when the "entry" flag is
     * set, so they must exist before any method button can be tapped.
     */
    private EditText firstNameET;
    private EditText lastNameET;
    private EditText phoneET;
    private EditText emailET;
    private CheckBox consentCB;

    /**
     * The steps are the sendViews: "prospect_entry_view", "prospect_confirmation_view" (consent
     * when its data has showProspectConsent true) and "send_method_view" (when showMethod).
     */
    public static void show(FragmentActivity activity, String title, ArrayList<SendViews> sendViews, boolean showMethod, boolean shouldCloseWhenDone, SendViewListener listener) {
        // Flags this loop does not set read as false later. For example, a sendViews list without
        // "send_method_view" leaves "method" unset, so only the single Send button appears even
        // when showMethod is true.
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putBoolean("close", shouldCloseWhenDone);
        for (SendViews sendView : sendViews) {
            if (sendView.viewName.equals("prospect_entry_view")) {
                bundle.putBoolean("entry", true);
            } else if (sendView.viewName.equals("prospect_confirmation_view") && sendView.data != null) {
                bundle.putBoolean("consent", sendView.data.optBoolean("showProspectConsent"));
            } else if (sendView.viewName.equals("send_method_view")) {
                bundle.putBoolean("method", showMethod);
            }
        }
        open(activity, bundle, listener);
    }

    /**
     * Shares with the selected member, or with a person entered here when there is none. The
     * language, selfie, group chat and media are not needed here: the caller sends them.
     */
    public static void showToShareMedia(FragmentActivity activity, String templateType, String selectedLanguage, String selfieMediaId, MemberItem selectedMember, boolean showGroupChat, JSONObject mediaObj, boolean showMethod, SendViewListener listener) {
        // No "consent" or "close" flag is set here, so the consent box stays hidden and send never
        // removes this screen.
        Bundle bundle = new Bundle();
        bundle.putString("title", LocStringUtil.getString(activity, R.string.LISTS_SHARE_LBL));
        bundle.putString("templateId", templateType);
        bundle.putSerializable("member", selectedMember);
        // The entry form appears only when there is no member to send to, and send then requires a
        // person to be entered.
        bundle.putBoolean("entry", selectedMember == null);
        bundle.putBoolean("method", showMethod);
        open(activity, bundle, listener);
    }

    private static void open(FragmentActivity activity, Bundle bundle, SendViewListener listener) {
        SendFragment fragment = new SendFragment();
        fragment.setArguments(bundle);
        fragment.listener = listener;
        FragmentUtil.add(activity, fragment, true);
    }

    /** The chat app's name for a methodApp code from 3 to 10, otherwise "". */
    public static String getStringFromSendToMethodTag(Context context, int methodApp) {
        // The codes 3 to 10 map to indexes 0 to 7 of CHAT_APP_NAMES, for example 10 - 3 = 7, the
        // last entry. Any other code returns "" and never indexes the array.
        if (methodApp < 3 || methodApp > 10) {
            return "";
        }
        return LocStringUtil.getString(context, CHAT_APP_NAMES[methodApp - 3]);
    }

    @Override
    protected String getTitle() {
        return getArguments().getString("title");
    }

    @Override
    protected void onScreenCreated() {
        Bundle arguments = getArguments();
        View content = showContent(R.layout.fragment_send);
        firstNameET = content.findViewById(R.id.et_send_first_name);
        lastNameET = content.findViewById(R.id.et_send_last_name);
        phoneET = content.findViewById(R.id.et_send_phone);
        emailET = content.findViewById(R.id.et_send_email);
        consentCB = content.findViewById(R.id.cb_send_consent);
        // With "entry" false the form is gone, but its fields still exist and the contact
        // broadcast can still fill them.
        content.findViewById(R.id.ll_send_entry).setVisibility(arguments.getBoolean("entry") ? View.VISIBLE : View.GONE);
        // startActivityForResult is called on the activity, not the fragment, so the result
        // reaches the activity with request code 12345, never this fragment's onActivityResult.
        content.findViewById(R.id.btn_send_contact).setOnClickListener(v ->
                activity.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 12345));
        consentCB.setVisibility(arguments.getBoolean("consent") ? View.VISIBLE : View.GONE);

        MemberItem member = (MemberItem) arguments.getSerializable("member");
        // The "send to" line is shown only when the member has a non-empty name. Otherwise the
        // text stays as the layout leaves it.
        if (member != null && !MemberListAdapter.getName(member).isEmpty()) {
            showText(LocStringUtil.getString(activity, R.string.LISTS_SEND_TO_LBL) + " " + MemberListAdapter.getName(member));
        }

        LinearLayout methods = content.findViewById(R.id.ll_send_methods);
        // With method choice on, this adds SMS, E-mail and seven chat-app buttons (codes 3 to 10
        // without 7), nine in all. With it off, one Send button passes -1, so send adds no method
        // keys.
        if (arguments.getBoolean("method")) {
            addMethod(methods, LocStringUtil.getString(activity, R.string.LISTS_SMS_LBL), METHOD_SMS, -1);
            addMethod(methods, LocStringUtil.getString(activity, R.string.LISTS_EMAIL_LBL), METHOD_EMAIL, -1);
            for (int methodApp = 3; methodApp <= 10; methodApp++) {
                if (methodApp != 7) {
                    addMethod(methods, getStringFromSendToMethodTag(activity, methodApp), METHOD_SMS, methodApp);
                }
            }
        } else {
            addMethod(methods, LocStringUtil.getString(activity, R.string.LISTS_SEND_LBL), -1, -1);
        }

        // StartupActivity passes the contact picked with request 12345 on as this broadcast.
        listen("12345", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast must carry a Serializable Person under "Person". Its four fields
                // overwrite whatever was typed in the form.
                Person person = (Person) intent.getSerializableExtra("Person");
                firstNameET.setText(person.firstName);
                lastNameET.setText(person.lastName);
                phoneET.setText(person.phone);
                emailET.setText(person.email);
            }
        });
    }

    /**
     * Each button's lambda captures its own method and methodApp, so a tap passes that pair to
     * send unchanged.
     */
    private void addMethod(LinearLayout methods, String label, int method, int methodApp) {
        Button button = new Button(activity);
        button.setText(label);
        button.setOnClickListener(v -> send(method, methodApp));
        methods.addView(button);
    }

    private void send(int method, int methodApp) {
        Bundle arguments = getArguments();
        HashMap<String, Object> sendReadyInfo = new HashMap<>();
        if (method != -1) {
            sendReadyInfo.put("method", method);
            sendReadyInfo.put("methodApp", methodApp);
        }
        if (arguments.getString("templateId") != null) {
            sendReadyInfo.put("templateId", arguments.getString("templateId"));
        }
        MemberItem member = (MemberItem) arguments.getSerializable("member");
        if (member != null) {
            sendReadyInfo.put("memberId", member.memberId);
        }
        // The entry needs a first name plus a phone or an e-mail, all trimmed. For example "Ana",
        // phone "" and e-mail " " trims to an empty e-mail, so the alert shows, send returns and
        // the listener is not called.
        if (arguments.getBoolean("entry")) {
            InvitationItem invitation = new InvitationItem();
            invitation.firstName = firstNameET.getText().toString().trim();
            invitation.lastName = lastNameET.getText().toString().trim();
            invitation.phone = phoneET.getText().toString().trim();
            invitation.email = emailET.getText().toString().trim();
            invitation.consent = consentCB.isChecked();
            if (invitation.firstName.isEmpty() || (invitation.phone.isEmpty() && invitation.email.isEmpty())) {
                Lib.ShowSimpleAlertDialog(activity, LocStringUtil.getString(activity, R.string.LISTS_ENTER_PERSON_MSG));
                return;
            }
            // Consent is enforced only when the consent flag was set. Otherwise the checkbox state
            // is still passed in the invitation.
            if (arguments.getBoolean("consent") && !invitation.consent) {
                Lib.ShowSimpleAlertDialog(activity, LocStringUtil.getString(activity, R.string.LISTS_CONSENT_NEEDED_MSG));
                return;
            }
            sendReadyInfo.put("invitationItem", invitation);
        }
        // The listener is not kept when the screen is created anew; then Back is the way out.
        if (listener != null) {
            listener.onSendReady(sendReadyInfo, this);
        }
        // The screen is removed only when the "close" flag is set and FragmentUtil.amITop accepts
        // this fragment. show takes "close" from shouldCloseWhenDone, and showToShareMedia never
        // sets it.
        if (arguments.getBoolean("close") && FragmentUtil.amITop(activity, this)) {
            FragmentUtil.remove(activity);
        }
    }
}
