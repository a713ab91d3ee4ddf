package com.pridalor.nm.view;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.CacheHelper;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.CustomMsg;
import com.pridalor.nm.model.InvitationItem;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.model.message.HeartBeatMessage;
import com.pridalor.nm.model.message.InviteMessage;
import com.pridalor.nm.model.message.ServerLogMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.EmailUtil;
import com.pridalor.nm.util.FacebookMessengerUtil;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.GoogleVoiceUtil;
import com.pridalor.nm.util.InstagramUtil;
import com.pridalor.nm.util.KakaoTalkUtil;
import com.pridalor.nm.util.LineChatUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.util.PDFUtil;
import com.pridalor.nm.util.SmsUtil;
import com.pridalor.nm.util.TelegramAppUtil;
import com.pridalor.nm.util.WeChatUtil;
import com.pridalor.nm.util.WhatsAppUtil;
import com.pridalor.nm.view.custom.CustomBottomSheetGenericView;
import com.sendbird.android.SendBird;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartupActivity extends AppCompatActivity
{
    private enum LeftMenuSection
    {
        TOP,
        BOTTOM,
    }

    public interface OnAnimationListener
    {
        void onAnimationEnded();
    }

    public interface WebPageListener
    {
        void onGetWebPage(JSONObject jsonObject);
    }

    public interface LoginListener
    {
        void onSuccess();
    }

    public static Typeface font;
    public static Typeface fontBold;
    public static Typeface fontI;
    public static Typeface fontBoldI;

    public static boolean autologinCalled;

    private ServiceApiHelper serviceApiHelperServerLog;
    private ServiceApiHelper serviceApiHelperHeartBeat;
    private ServiceApiHelper serviceApiHelperInviteMessage;

    private CustomBottomSheetGenericView bottomSheetDialog;

    public void sendHourlyServerLog() {
            RequestObject requestObject = new RequestObject(ServerLogMessage.create( "Hourly call"), 95);

            serviceApiHelperServerLog = ServiceApiHelper.getInstance(this);
            // The hourly log is recorded only after a successful response; both failure callbacks
            // leave it unchanged.
            serviceApiHelperServerLog.enqueue(requestObject, false, new ServiceApiHelper.CallBack<JSONObject>() {
                @Override
                public void onMsgReceive(JSONObject msg) {
                        Globals.setHourlyServerLog(StartupActivity.this);
                }

                @Override
                public void onMsgFailure(String msg) {
                }

                @Override
                public void onHttpFailure() {
                }
            });
    }

    public void sendServerLog(int alertId) {
        String str = "FCM: cannot find AlertId " + alertId;
        RequestObject requestObject = new RequestObject(ServerLogMessage.create(str, true), 95);

        // There is no callback, so the result and any failure are ignored.
        ServiceApiHelper.getInstance(this).enqueue(requestObject, false, null);
    }

    private void heartBeat() {
        RequestObject requestObject = new RequestObject(HeartBeatMessage.create(), 93);

        serviceApiHelperHeartBeat = ServiceApiHelper.getInstance(this);
        // There is no callback, so a failed heartbeat is not reported anywhere.
        serviceApiHelperHeartBeat.enqueue(requestObject, false, null);
    }

    private void onError() {
        String errorLblTag = LocStringUtil.getString(this, R.string.ERROR_LBL_TAG);
        String errorMsg = LocStringUtil.getString(this, R.string.ERROR_MSG);
        String okLbl = LocStringUtil.getString(this, R.string.OK_LBL_TAG);
        // Both the button and the dismiss handler finish the activity, so the screen closes
        // however the dialog goes away.
        Lib.ShowAlertDialog(this, errorLblTag, errorMsg, okLbl, new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                ((Dialog)v.getTag()).cancel();
                finish();
            }
        }, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    }

    public void onLogin(JSONObject msg) {
        // The top fragment is read once, before any step here replaces it, so both fragment checks
        // below see the screen as it was on entry.
        Fragment topFragment = FragmentUtil.getTop(this);
        InstagramUtil.cleanUp(this);
        PDFUtil.cleanUp(this);

        // This flag is static, so it is shared by every instance of this activity.
        autologinCalled = false;

        try {
            if (msg.has("REQUIRE_LOGIN_DAYS")) {
                int requireLoginDays = msg.getInt( "REQUIRE_LOGIN_DAYS");

                // A positive count sets the limit that many days from now, at the current time of
                // day, so 7 gives exactly one week. Zero, a negative count or a missing key clears
                // the limit.
                if (requireLoginDays > 0) {
                    Calendar autoLoginUntilDate = Calendar.getInstance();
                    autoLoginUntilDate.add(Calendar.DATE, requireLoginDays);
                    Globals.setAutoLoginUntilDate(this, autoLoginUntilDate);
                }
                else {
                    Globals.setAutoLoginUntilDate(this, null);
                }
            }
            else {
                Globals.setAutoLoginUntilDate(this, null);
            }

            if (msg.has("REQUIRE_LOGIN_TEXT")) {
                String requireLoginText = msg.getString("REQUIRE_LOGIN_TEXT");
                Globals.setRequiredLoginText(this, requireLoginText);
            }
            else {
                // A missing REQUIRE_LOGIN_TEXT stores an empty string rather than keeping the text
                // from the previous login.
                Globals.setRequiredLoginText(this, "");
            }

            if (msg.has("GoogleAppStoreUrl")) {
                Globals.setGoogleAppStoreUrl(this, msg.getString("GoogleAppStoreUrl"));
            }

            if (msg.has("SessionId")) {
                Globals.setSessionId(this, msg.getString("SessionId"));
            }

            if (msg.has("AppMode")) {
                int appMode = msg.getInt("AppMode");
                // Only a changed mode is stored; the same value sent again is ignored.
                if (appMode != Globals.appMode.getValue()) {
                    Globals.setAppMode(this, appMode);
                }
            }

            if (msg.has("VendotiShareVideoTemplateId")) {
                Globals.setVendotiShareVideoTemplateId(this, msg.getString("VendotiShareVideoTemplateId"));
            }
            if (msg.has("VendotiShareCollectionTemplateId")) {
                Globals.setVendotiShareCollectionTemplateId(this, msg.getString("VendotiShareCollectionTemplateId"));
            }
            if (msg.has("VendotiShareProductSubscriptionTemplateId")) {
                Globals.setVendotiShareProductSubscriptionTemplateId(this, msg.getString("VendotiShareProductSubscriptionTemplateId"));
            }
            if (msg.has("VendotiShareProductNoSubscriptionTemplateId")) {
                Globals.setVendotiShareProductNoSubscriptionTemplateId(this, msg.getString("VendotiShareProductNoSubscriptionTemplateId"));
            }
            if (msg.has("VendotiShareShopGroupTemplateId")) {
                Globals.setVendotiShareShopGroupTemplateId(this, msg.getString("VendotiShareShopGroupTemplateId"));
            }
            if (msg.has("VendotiShareShopNoGroupTemplateId")) {
                Globals.setVendotiShareShopNoGroupTemplateId(this, msg.getString("VendotiShareShopNoGroupTemplateId"));
            }

            // The session id is also written straight into the "Preferences" file here, in
            // addition to setSessionId above. Login is run again with it unless activation is
            // already on screen.
            if (msg.has("DidNewBrand") && msg.has("SessionId")) {
                Globals.sessionId = msg.getString("SessionId");

                SharedPreferences.Editor editor = getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit();
                editor.putString("SessionId", Globals.sessionId);
                editor.apply();

                if (!(topFragment instanceof ActivationFragment)) {
                    login(null, null, Globals.sessionId, null, false, null);
                }
            }

            if (msg.has("UnreadAlertCount")) {
                Globals.setUnreadAlertCount(this, String.valueOf(msg.getInt("UnreadAlertCount")));
            }

            if (msg.has("AcceptEULA")) {
                JSONObject AcceptEULA = msg.getJSONObject("AcceptEULA");
                Globals.eulaDict = new HashMap<>();

                // A missing EULA field throws after eulaDict has been replaced, so the map stays
                // partly filled, setAcceptEula is not called and nothing later in this method
                // runs.
                Globals.eulaDict.put("AcceptEULAVersion", AcceptEULA.getInt("Version"));
                Globals.eulaDict.put("AcceptEULAText", AcceptEULA.getString("Text"));
                Globals.eulaDict.put("AcceptEULALabel", AcceptEULA.getString("Label"));
                Globals.eulaDict.put("AcceptEULALabelTopOffset", AcceptEULA.getInt("LabelTopOffset"));
                Globals.eulaDict.put("AcceptEULAButtonLabel", AcceptEULA.getString("ButtonLabel"));

                Globals.setAcceptEula(this, Globals.eulaDict);

                if (!(topFragment instanceof LoginFragment)) {
                    LoginFragment fragment = new LoginFragment();
                    FragmentUtil.replace(this, fragment, true);
                }
                else {
                    ((LoginFragment) topFragment).changeToEULAView();
                }

                // This return keeps the EULA data from being cleared just below; only a message
                // without AcceptEULA clears it.
                return;
            }

            Globals.eulaDict = null;
            Globals.clearAcceptEula(this);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onShare(String templateType, String selectedLanguage, String selfieMediaId, MemberItem selectedMember, boolean showGroupChat, JSONObject mediaObj, boolean showMethod, boolean shouldCloseWhenDone, MediaGridFragment.MediaGridViewListener listener) {
        Lib.showSendViewToShareMedia(this, templateType, selectedLanguage, selfieMediaId, selectedMember, showGroupChat, mediaObj, showMethod, new SendFragment.SendViewListener() {
            @Override
            public void onSendReady(HashMap<String, Object> sendInfo, Fragment sendFragment) {
                // These defaults are what InviteMessage.create receives for any value the send
                // view did not supply.
                Calendar reminderScheduleDateTime = null;
                int method = -1;
                int methodApp = -1;
                InvitationItem invitationItem = null;
                int memberId = -1;
                String templateId = "-1";
                String reminderDripChoiceStr = "";
                CustomMsg mCustomMsg = null;
                // Keys missing from sendInfo, or a null sendInfo, leave the defaults: -1 for
                // numbers, "-1" for the template id, an empty drip choice and nulls. A value of
                // the wrong type throws ClassCastException here.
                if (sendInfo != null) {
                    if (sendInfo.containsKey("reminderScheduleDateTime")) {
                        reminderScheduleDateTime = (Calendar) sendInfo.get("reminderScheduleDateTime");
                    }
                    if (sendInfo.containsKey("method")) {
                        method = (int) sendInfo.get("method");
                    }
                    if (sendInfo.containsKey("methodApp")) {
                        methodApp = (int) sendInfo.get("methodApp");
                    }
                    if (sendInfo.containsKey("invitationItem")) {
                        invitationItem = (InvitationItem) sendInfo.get("invitationItem");
                    }
                    if (sendInfo.containsKey("memberId")) {
                        memberId = (int) sendInfo.get("memberId");
                    }
                    if (sendInfo.containsKey("templateId")) {
                        templateId = (String) sendInfo.get("templateId");
                    }
                    if (sendInfo.containsKey("reminderDripChoiceStr")) {
                        reminderDripChoiceStr = (String) sendInfo.get("reminderDripChoiceStr");
                    }
                    if (sendInfo.containsKey("mCustomMsg")) {
                        mCustomMsg = (CustomMsg) sendInfo.get("mCustomMsg");
                    }
                }

                RequestObject requestObject = new RequestObject(InviteMessage.create(invitationItem, memberId, reminderScheduleDateTime, method, methodApp,templateId, mCustomMsg, reminderDripChoiceStr, selfieMediaId), 5);
                serviceApiHelperInviteMessage = ServiceApiHelper.getInstance(StartupActivity.this);
                // The response or both kinds of failure end in handleInviteMessage or
                // onShareFailure, which notify the listener and may close the screen.
                serviceApiHelperInviteMessage.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
                    @Override
                    public void onMsgReceive(JSONObject msg) {
                        handleInviteMessage(msg, shouldCloseWhenDone, listener);
                    }

                    @Override
                    public void onMsgFailure(String msg) {
                        onShareFailure(listener, shouldCloseWhenDone);
                    }

                    @Override
                    public void onHttpFailure() {
                        onShareFailure(listener, shouldCloseWhenDone);
                    }
                });
            }
        });
    }

    private void handleInviteMessage(JSONObject msg, boolean shouldCloseWhenDone, MediaGridFragment.MediaGridViewListener listener) {
        String onFinishedAction = null;
        String text = null;
        // A malformed action or text is ignored; the rest of the message is still handled
        try {
            // An empty OnFinishedAction counts as none, so the listener and close path below is
            // taken instead of the menu action.
            if (msg.has("OnFinishedAction") && msg.getString("OnFinishedAction").length() > 0) {
                onFinishedAction = msg.getString("OnFinishedAction");
            }
            if (msg.has("Text")) {
                text = msg.getString("Text");
            }
        } catch (JSONException e) {
            onFinishedAction = null;
        }
        try {
            if (msg.has("Sms")) {
                try {
                    if (msg.has("MethodApp")) {
                        JSONArray sms = msg.getJSONArray("Sms");
                        // Only the first Sms entry is used; an empty array shows no sheet, but the
                        // closing step below still runs.
                        if (sms.length() > 0) {
                            JSONObject obj = sms.getJSONObject(0);
                            final String smsText = obj.getString("SmsText");
                            String tempSmsMsg;
                            // SmsText must not be empty: charAt(length - 1) on "" throws, the
                            // outer catch takes it, and the closing step below is skipped. One
                            // trailing '#' is dropped, so "Hi#" is sent as "Hi" and "Hi##" as
                            // "Hi#".
                            if (smsText.charAt(smsText.length() - 1) == '#') {
                                tempSmsMsg = smsText.substring(0, smsText.length() - 1);
                            } else {
                                tempSmsMsg = smsText;
                            }
                            final String finalSmsText = tempSmsMsg;
                            final String phoneNumber = obj.getString("SmsPhoneNumbers");
                            final int methodApp = msg.getInt("MethodApp");
                            String methodAppTag = SendFragment.getStringFromSendToMethodTag(this, methodApp);
                            String SHARE_TO_LBL_MSG = LocStringUtil.getString(this, R.string.SHARE_TO_LBL_MSG);
                            String msgText = String.format(SHARE_TO_LBL_MSG, methodAppTag);
                            String START_LBL_TAG = LocStringUtil.getString(this, R.string.START_LBL_TAG);
                            String startSharingLbl = START_LBL_TAG + " " + methodAppTag;
                            String SEND_TO_CHAT_DIALOG_MSG = LocStringUtil.getString(this, R.string.SEND_TO_CHAT_DIALOG_MSG);
                            String sendToChatMsg = String.format(SEND_TO_CHAT_DIALOG_MSG, methodAppTag);

                            // The text goes on the clipboard before the sheet is shown, whichever
                            // button is pressed later and whether or not the chosen app is
                            // installed.
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("text", finalSmsText);

                            if (clipboard != null) {
                                clipboard.setPrimaryClip(clip);
                            }

                            View smsView = getLayoutInflater().inflate(R.layout.view_send_to_chat, null);

                            setFontForContainer((ViewGroup) smsView);
                            setAlphaToImages((ViewGroup) smsView);

                            TextView sendToChatMsgTV = smsView.findViewById(R.id.send_to_chat_msg_text);
                            sendToChatMsgTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                            sendToChatMsgTV.setText(sendToChatMsg);

                            TextView sendToChatSmsText = smsView.findViewById(R.id.send_to_chat_sms_text);
                            sendToChatSmsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                            sendToChatSmsText.setText(finalSmsText);

                            Button sendToChatStartBtn = smsView.findViewById(R.id.send_to_chat_start_btn);
                            Lib.setDarkModeBackgroundColor(this, sendToChatStartBtn);
                            Lib.setDarkModeTextColor(this, sendToChatStartBtn);
                            sendToChatStartBtn.setText(startSharingLbl);
                            sendToChatStartBtn.setOnClickListener(new OnOneClickListener() {
                                @Override
                                public void onOneClick(View v) {
                                    try {
                                        // An app that is not installed, or an unknown code, sends
                                        // nothing, but the sheet is still dismissed below.
                                        switch (methodApp) {
                                            case 4:
                                                if (FacebookMessengerUtil.exists(StartupActivity.this)) {
                                                    FacebookMessengerUtil.sendMessage(StartupActivity.this, finalSmsText);
                                                }
                                                break;
                                            case 8:
                                                if (KakaoTalkUtil.exists(StartupActivity.this)) {
                                                    KakaoTalkUtil.sendMessage(StartupActivity.this, finalSmsText);
                                                }
                                                break;
                                            case 9:
                                                if (GoogleVoiceUtil.exists(StartupActivity.this)) {
                                                    GoogleVoiceUtil.sendMessage(StartupActivity.this, finalSmsText);
                                                }
                                                break;
                                            case 5:
                                                if (LineChatUtil.exists(StartupActivity.this)) {
                                                    LineChatUtil.sendMessage(StartupActivity.this, finalSmsText);
                                                }
                                                break;
                                            case 10:
                                                if (TelegramAppUtil.exists(StartupActivity.this)) {
                                                    TelegramAppUtil.sendMessage(StartupActivity.this, finalSmsText);
                                                }
                                                break;
                                            case 6:
                                                if (WeChatUtil.exists(StartupActivity.this)) {
                                                    WeChatUtil.sendMessage(StartupActivity.this, finalSmsText);
                                                }
                                                break;
                                            case 3:
                                                if (WhatsAppUtil.exists(StartupActivity.this)) {
                                                    WhatsAppUtil.sendMessage(StartupActivity.this, finalSmsText, phoneNumber);
                                                }
                                                break;
                                            default:
                                                break;
                                        }

                                        // The field is cleared after dismissing so that a later
                                        // share starts without a reference to this sheet.
                                        bottomSheetDialog.dismiss();
                                        bottomSheetDialog = null;
                                    } catch (Exception e) {
                                        onShareFailure(listener, shouldCloseWhenDone);
                                    }
                                }
                            });

                            Button cancelBtn = smsView.findViewById(R.id.send_to_chat_cancel_btn);
                            cancelBtn.setText(LocStringUtil.getString(this, R.string.CANCEL_SHARING_LBL_TAG));
                            Lib.setDarkModeBackgroundColor(this, cancelBtn);
                            Lib.setDarkModeTextColor(this, cancelBtn);
                            cancelBtn.setOnClickListener(new OnOneClickListener() {
                                @Override
                                public void onOneClick(View v) {
                                    try {
                                        bottomSheetDialog.dismiss();
                                        bottomSheetDialog = null;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            // The click handlers read bottomSheetDialog only when clicked, so they
                            // act on this sheet. Showing a new sheet replaces the field without
                            // dismissing the old one.
                            bottomSheetDialog = new CustomBottomSheetGenericView(this, msgText, smsView);
                            bottomSheetDialog.show();
                        }
                    } else {
                        JSONArray sms = msg.getJSONArray("Sms");
                        // SmsFirstTimeMsg is required even when the first-time dialog is not
                        // shown; without it the JSONException skips sending.
                        String SmsFirstTimeMsg = msg.getString("SmsFirstTimeMsg");
                        final String smsText = sms.getJSONObject(0).getString("SmsText");
                        final String phoneNumber = sms.getJSONObject(0).getString("SmsPhoneNumbers");

                        if (Globals.firstTimeSendSms) {
                            String yesLblTag = LocStringUtil.getString(this, R.string.YES_LBL_TAG);
                            String noLblTag = LocStringUtil.getString(this, R.string.NO_LBL_TAG);

                            Lib.ShowAlertDialog(this, "", SmsFirstTimeMsg, yesLblTag, noLblTag, new OnOneClickListener() {
                                @Override
                                public void onOneClick(View v) {
                                    // Only Yes clears the flag, both in storage and in memory, so
                                    // the question is not asked again. No leaves it set, so the
                                    // next SMS share asks again.
                                    SharedPreferences.Editor editor = getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit();
                                    editor.putBoolean("SharedPreferencesFirstTimeSendSmsStr", false);
                                    Globals.firstTimeSendSms = false;
                                    editor.apply();
                                    SmsUtil.sendSmsMsg(StartupActivity.this, phoneNumber, smsText);
                                    ((Dialog)v.getTag()).cancel();
                                }
                            }, new OnOneClickListener() {
                                @Override
                                public void onOneClick(View v) {
                                    ((Dialog)v.getTag()).cancel();
                                }
                            });
                        } else {
                            SmsUtil.sendSmsMsg(this, phoneNumber, smsText);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (msg.has("Email")) {
                try {
                    JSONObject email = msg.getJSONObject("Email");
                    String subject = "";
                    if (email.has("EmailSubject")) {
                        subject = email.getString("EmailSubject");
                    }
                    // A missing address, subject or body is passed on as an empty string rather
                    // than left out.
                    EmailUtil.sendMessageOther(this, email.has("EmailAddress") ? email.getString("EmailAddress") : "", subject, email.has("EmailText") ? email.getString("EmailText") : "");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (text != null && text.length() > 0 && onFinishedAction == null) {
                String OK_LBL_TAG = LocStringUtil.getString(this, R.string.OK_LBL_TAG);

                Lib.ShowAlertDialog(this, "", text, OK_LBL_TAG, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((Dialog) v.getTag()).cancel();
                    }
                });
            }

            // This runs right after the SMS sheet or first-time dialog is shown, not after a
            // button press, so onBackPressed may close the screen while the sheet is still up. The
            // inner JSONException catches mean a malformed Sms or Email still gets here.
            if (onFinishedAction != null) {
                homeBtnCB();
                menuCB(onFinishedAction, null, null, null, null);
            } else {
                if (listener != null) {
                    listener.onClosedView();
                }
                if (shouldCloseWhenDone) {
                    onBackPressed();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onFailure() {
        Lib.ShowErrorAlertDialog(this, null, false);
    }

    private void onLoginFailure() {
        LocStringUtil.getString(this, R.string.ERROR_MSG);
        // Stored state is cleared before branding and globals are reloaded, so they are rebuilt
        // from the emptied storage.
        Globals.clearAll(this);
        NmApplication.getPicassoCache().clear();
        Branding.init(this);
        Globals.setFromSharedPreferences(this);
        CacheHelper.getInstance(this).deleteAll();

        SendBird.disconnect(new SendBird.DisconnectHandler() {
            @Override
            public void onDisconnected() {
            }
        });

        Fragment topFragment = FragmentUtil.getTop(StartupActivity.this);
        // Activation is pushed only if it is not already on top, so a second failure does not
        // stack another copy.
        if (!(topFragment instanceof ActivationFragment)) {
            ActivationFragment fragment = new ActivationFragment();
            FragmentUtil.replace(StartupActivity.this, fragment, true);
        }
    }

    private void onShareFailure(MediaGridFragment.MediaGridViewListener listener, boolean shouldCloseWhenDone) {
        try {
            // Nothing happens while the activity is not visible: no dialog, no listener call and
            // no back press. Exceptions here are swallowed.
            if (NmApplication.isActivityVisible()) {
                Lib.ShowErrorAlertDialog(this, null, false);

                if (listener != null) {
                    listener.onClosedView();
                }
                if (shouldCloseWhenDone) {
                    onBackPressed();
                }
            }
        } catch (Exception e) {
//            ignored
        }
    }

    /**
     * A null or empty font name leaves that Typeface as it was, so it stays null if it was never
     * set. The fields are static and shared by all screens that read them.
     */
    public static void setFonts(Context context) {
        if (Branding.appFont != null && !Branding.appFont.isEmpty()) {
            font = Typeface.createFromAsset(context.getAssets(), Branding.appFont);
        }

        if (Branding.appFontBold != null && !Branding.appFontBold.isEmpty()) {
            fontBold = Typeface.createFromAsset(context.getAssets(), Branding.appFontBold);
        }

        if (Branding.appFontItalic != null && !Branding.appFontItalic.isEmpty()) {
            fontI = Typeface.createFromAsset(context.getAssets(), Branding.appFontItalic);
        }

        if (Branding.appFontBoldItalic != null && !Branding.appFontBoldItalic.isEmpty()) {
            fontBoldI = Typeface.createFromAsset(context.getAssets(), Branding.appFontBoldItalic);
        }
    }
}
