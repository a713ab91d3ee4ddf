package com.pridalor.nm.view;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.EventItem;
import com.pridalor.nm.model.InvitationItem;
import com.pridalor.nm.model.SendViews;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.model.message.EventAttendMessage;
import com.pridalor.nm.model.message.EventInviteMessage;
import com.pridalor.nm.model.message.EventsMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.model.rest.response.EventCreateAttendResponse;
import com.pridalor.nm.model.rest.response.EventsListResponse;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.EmailUtil;
import com.pridalor.nm.util.FacebookMessengerUtil;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.GoogleVoiceUtil;
import com.pridalor.nm.util.KakaoTalkUtil;
import com.pridalor.nm.util.LineChatUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.util.SmsUtil;
import com.pridalor.nm.util.TelegramAppUtil;
import com.pridalor.nm.util.WeChatUtil;
import com.pridalor.nm.util.WhatsAppUtil;
import com.pridalor.nm.view.custom.CustomBottomSheetGenericView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Main View Contain > Menu Activity and Fragment Manager
public class StartupActivity extends AppCompatActivity {

    /**
     * This holds the most recent chat-send sheet and is read by that sheet's buttons.
     */
    private CustomBottomSheetGenericView bottomSheetDialog;
    private ServiceApiHelper serviceApiHelperAttendEvent;
    private ServiceApiHelper serviceApiHelperInviteToEvent;

    /**
     * Every entry point here closes both side menus before acting, so the result is not hidden
     * behind an open menu.
     */
    public void addEventToCalendar(final int eventId) {
        closeLeftMenu();
        closeRightMenu(null);
        Lib.ShowProgress(StartupActivity.this);

        // The event id is passed as the Id query parameter to the ics generator on the branded API
        // host.
        String eventFileGeneratorURL = Branding.apiHostRelease + Branding.apiDistro + "/public/generate-ics.php?Id=" + eventId;
        WebPageFragment.GetCalendarFileIfExists fileIfExists = new WebPageFragment.GetCalendarFileIfExists(StartupActivity.this, eventFileGeneratorURL, new WebPageFragment.GetCalendarFileIfExists.GetCalendarFileIfExistsListener() {
            @Override
            public void onFileDownloaded(boolean success, File file) {
                try {
                    Intent calendarApp = new Intent(Intent.ACTION_VIEW);
                    if (success) {
                        if (file != null) {
                            Uri uriFile = Uri.fromFile(file);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                uriFile = FileProvider.getUriForFile(StartupActivity.this, getString(R.string.file_provider_authority), file);
                            }
                            calendarApp.setData(uriFile);
                            // The receiving calendar app has no access to the content Uri unless
                            // read permission is granted with the intent.
                            calendarApp.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            Intent openInChooser = Intent.createChooser(calendarApp, LocStringUtil.getString(StartupActivity.this, R.string.SELECT_CALENDAR_APP_TAG));
                            // Progress is removed before either branch, so it is gone whether the
                            // chooser opens or onFailure runs.
                            Lib.RemoveProgress();
                            // The check is made on the plain intent, not the chooser. When no
                            // installed app can view the file, no chooser is shown and onFailure
                            // runs.
                            if (calendarApp.resolveActivity(getPackageManager()) != null) {
                                startActivity(openInChooser);
                            } else {
                                onFailure();
                            }
                        } else {
                            // A reported success without a file is handled like a failed download
                            // that opens nothing.
                            onFailure();
                        }
                    } else {
                        // When the download did not succeed, the generator URL itself is opened
                        // with ACTION_VIEW, so whichever app handles the link fetches the calendar
                        // file.
                        calendarApp.setData(Uri.parse(eventFileGeneratorURL));
                        startActivity(calendarApp);
                        Lib.RemoveProgress();
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    onFailure();
                }
            }
        });
        fileIfExists.execute();
    }

    public void attendToEvent(int eventId) {
        closeLeftMenu();
        closeRightMenu(null);
        // When an event list or event details fragment is on top, that fragment performs the
        // attend itself. The request here is sent only when neither is on top.
        if (FragmentUtil.getTop(this) != null && FragmentUtil.getTop(this) instanceof EventListFragment) {
            ((EventListFragment) FragmentUtil.getTop(this)).attendToEvent(eventId, true);
        } else if (FragmentUtil.getTop(this) != null && FragmentUtil.getTop(this) instanceof EventDetailsFragment) {
            ((EventDetailsFragment) FragmentUtil.getTop(this)).attendToEvent(true);
        } else {
            RequestObject request = new RequestObject(EventAttendMessage.create(eventId, true), 22);
            serviceApiHelperAttendEvent = ServiceApiHelper.getInstance(StartupActivity.this);
            serviceApiHelperAttendEvent.enqueue(request, true, new ServiceApiHelper.CallBack<EventCreateAttendResponse>() {
                @Override
                public void onMsgReceive(EventCreateAttendResponse eventCreateAttendResponse) {
                    try {
                        String text = eventCreateAttendResponse.getText();
                        // A response without text finishes with no message shown.
                        if (text != null) {
                            Lib.ShowSimpleAlertDialog(StartupActivity.this, null, text, LocStringUtil.getString(StartupActivity.this, R.string.OK_LBL_TAG));
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }

                @Override
                public void onMsgFailure(String errorMessage) {
                    onFailure();
                }

                @Override
                public void onHttpFailure() {
                    onFailure();
                }
            });
        }
    }

    public void inviteToEvent(int eventId) {
        closeLeftMenu();
        closeRightMenu(null);
        // The routing is the same as in attendToEvent. Only the fallback differs: it validates the
        // event id against the server's event list before opening the send view.
        if (FragmentUtil.getTop(this) != null && FragmentUtil.getTop(this) instanceof EventListFragment) {
            ((EventListFragment) FragmentUtil.getTop(this)).inviteToEvent(eventId);
        } else if (FragmentUtil.getTop(this) != null && FragmentUtil.getTop(this) instanceof EventDetailsFragment) {
            ((EventDetailsFragment) FragmentUtil.getTop(this)).inviteToEvent();
        } else {
            onInviteToEvent(eventId);
        }
    }

    private void onInviteToEvent(final int eventId) {
        // The event list is fetched first so that the requested id can be checked against the
        // events the server returns.
        RequestObject request = new RequestObject(EventsMessage.create(null, 0), 11);
        serviceApiHelperInviteToEvent = ServiceApiHelper.getInstance(StartupActivity.this);
        serviceApiHelperInviteToEvent.enqueue(request, true, new ServiceApiHelper.CallBack<EventsListResponse>() {
            @Override
            public void onMsgReceive(EventsListResponse eventsListResponse) {
                ArrayList<EventItem> eventItemList = null;
                boolean showProspectConsentMessageField = false;
                try {
                    // A null events list makes the ArrayList constructor throw. The exception is
                    // caught, the list stays null, and the event id is then treated as not found.
                    eventItemList = new ArrayList<>(eventsListResponse.getEvents());
                    // Only the value 1 turns the consent field on.
                    showProspectConsentMessageField = eventsListResponse.getShowProspectConsent() == 1;
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                boolean isEventIdValid = false;
                if (eventItemList != null && eventItemList.size() > 0) {
                    for (EventItem eventItem : eventItemList) {
                        if (eventItem.eventId == eventId) {
                            isEventIdValid = true;
                            break;
                        }
                    }
                }

                // An event id missing from the fetched list ends the flow silently. No send view
                // opens and onFailure is not called.
                if (!isEventIdValid)
                    return;

                JSONObject dataEntry = null;
                JSONObject dataConfirm = null;

                try {
                    dataEntry = new JSONObject();
                    dataEntry.put("memberTemplateEventId", eventId);
                    dataEntry.put("memberTemplateViewType", Types.SendType.EVENT.getValue());

                    dataConfirm = new JSONObject();
                    dataConfirm.put("showProspectConsent", showProspectConsentMessageField);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                // The views are passed to Lib.showSendView in this order: entry, then
                // confirmation, then send method.
                ArrayList<SendViews> sendViews = new ArrayList<>();
                sendViews.add(new SendViews("prospect_entry_view", dataEntry));
                sendViews.add(new SendViews("prospect_confirmation_view", dataConfirm));
                sendViews.add(new SendViews("send_method_view", null));

                Lib.showSendView(StartupActivity.this, LocStringUtil.getString(StartupActivity.this, R.string.NEW_MEMBER_LBL_TAG), sendViews, true, false, new SendFragment.SendViewListener() {
                    @Override
                    public void onSendReady(HashMap<String, Object> sendReadyInfo, Fragment fragmentRef) {
                        // The send fragment is removed only while it is still on top, so a
                        // fragment pushed above it is not popped by mistake.
                        if (FragmentUtil.amITop(StartupActivity.this, fragmentRef)) {
                            FragmentUtil.remove(StartupActivity.this);
                        }
                        ArrayList memberIds = null;
                        Calendar calendar = null;
                        int sendMethod = -1;
                        int sendMethodApp = -1;
                        InvitationItem invitationItem = null;
                        // Absent keys leave the defaults of -1 or null. A key that is present must
                        // hold the cast type, or the cast throws.
                        if (sendReadyInfo != null) {
                            calendar = (sendReadyInfo.containsKey("reminderScheduleDateTime")) ? (Calendar) sendReadyInfo.get("reminderScheduleDateTime") : null;
                            sendMethod = (sendReadyInfo.containsKey("method")) ? (Integer) sendReadyInfo.get("method") : -1;
                            sendMethodApp = (sendReadyInfo.containsKey("methodApp")) ? (Integer) sendReadyInfo.get("methodApp") : -1;
                            invitationItem = (sendReadyInfo.containsKey("invitationItem")) ? (InvitationItem) sendReadyInfo.get("invitationItem") : null;
                            memberIds = (sendReadyInfo.containsKey("membersPtr")) ? (ArrayList) sendReadyInfo.get("membersPtr") : null;
                        }

                        // This progress indicator is removed in onInviteToEventResponse.
                        Lib.ShowProgress(StartupActivity.this);
                        RequestObject request = new RequestObject(EventInviteMessage.create(eventId, invitationItem, memberIds, calendar, sendMethod, sendMethodApp), 32);
                        serviceApiHelperInviteToEvent = ServiceApiHelper.getInstance(StartupActivity.this);
                        serviceApiHelperInviteToEvent.enqueue(request, true, new ServiceApiHelper.CallBack<JSONObject>() {
                            @Override
                            public void onMsgReceive(JSONObject result) {
                                onInviteToEventResponse(result);
                            }

                            @Override
                            public void onMsgFailure(String errorMessage) {
                                onFailure();
                            }

                            @Override
                            public void onHttpFailure() {
                                onFailure();
                            }
                        });
                    }
                });
            }

            @Override
            public void onMsgFailure(String errorMessage) {
                onFailure();
            }

            @Override
            public void onHttpFailure() {
                onFailure();
            }
        });
    }

    private void onInviteToEventResponse(JSONObject json) {
        try {
            String text = null;
            if (json.has("Text"))
                text = json.getString("Text");

            String onFinishedAction = null;
            // An empty OnFinishedAction counts as none.
            if (json.has("OnFinishedAction") && json.getString("OnFinishedAction").length() > 0)
                onFinishedAction = json.getString("OnFinishedAction");

            // Progress from the invite request is removed here, before any dialog, sheet or SMS
            // step.
            Lib.RemoveProgress();

            if (!json.has("Sms")) {
                // isNull is true both for a missing "Email" key and for a JSON null. Either one
                // leads to the text-alert branch.
                if (!json.isNull("Email")) {
                    try {
                        JSONObject emailObject = json.getJSONObject("Email");
                        // The subject, address and text each default to an empty string when their
                        // key is absent.
                        String emailSubject = "", emailAddress, emailText;
                        if (emailObject.has("EmailSubject"))
                            emailSubject = emailObject.getString("EmailSubject");

                        emailAddress = emailObject.has("EmailAddress") ? emailObject.getString("EmailAddress") : "";
                        emailText = emailObject.has("EmailText") ? emailObject.getString("EmailText") : "";
                        EmailUtil.sendMessageOther(StartupActivity.this, emailAddress, emailSubject, emailText);
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                } else if (text != null && text.length() > 0 && onFinishedAction == null) {
                    Lib.ShowAlertDialog(StartupActivity.this, "", text, LocStringUtil.getString(StartupActivity.this, R.string.OK_LBL_TAG), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((Dialog) view.getTag()).cancel();
                        }
                    });
                }
            } else { //Has sms
                // A failure while handling the sms still lets the finished action run
                try {
                    // The presence of "MethodApp" selects the chat-app sheet. Without it the
                    // message goes through the native SMS path.
                    if (json.has("MethodApp")) {
                        JSONArray smsArray = json.getJSONArray("Sms");
                        // Only the first Sms entry is used. An empty array shows no sheet, and the
                        // finished action still runs.
                        if (smsArray.length() > 0) {
                            JSONObject firstSms = smsArray.getJSONObject(0);
                            String smsMessage = firstSms.getString("SmsText");
                            // Only one trailing '#' is removed, so "Hi there#" becomes "Hi there"
                            // and "Hi##" becomes "Hi#". The isEmpty check keeps charAt from
                            // reading index -1 on an empty text.
                            if (!smsMessage.isEmpty() && smsMessage.charAt(smsMessage.length() - 1) == '#')
                                smsMessage = smsMessage.substring(0, smsMessage.length() - 1);
                            String phone = firstSms.getString("SmsPhoneNumbers");
                            final int methodApp = json.getInt("MethodApp");
                            String messageAppName = SendFragment.getStringFromSendToMethodTag(StartupActivity.this, methodApp);
                            String sharingTo = String.format(LocStringUtil.getString(StartupActivity.this, R.string.SHARE_TO_LBL_MSG), messageAppName);
                            String sendingTo = LocStringUtil.getString(StartupActivity.this, R.string.START_LBL_TAG) + " " + messageAppName;
                            String copyToClipboard = String.format(LocStringUtil.getString(StartupActivity.this, R.string.SEND_TO_CHAT_DIALOG_MSG), messageAppName);
                            String copyStringClipboardId = "text";
                            final String smsMsg = smsMessage;
                            {
                                // The message is copied to the clipboard before the sheet appears.
                                // If the clipboard service is null, the copy is skipped and the
                                // sheet is still shown.
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText(copyStringClipboardId, smsMsg);
                                if (clipboard != null) {
                                    clipboard.setPrimaryClip(clip);
                                }
                            }
                            LayoutInflater layoutInflater = getLayoutInflater();
                            View viewChoice = layoutInflater.inflate(R.layout.view_send_to_chat, null);

                            ViewGroup viewGroup = (ViewGroup) viewChoice;
                            StartupActivity.setFontForContainer(viewGroup);
                            StartupActivity.setAlphaToImages(viewGroup);

                            TextView mLabelMsg = viewChoice.findViewById(R.id.send_to_chat_msg_text);
                            mLabelMsg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
                            mLabelMsg.setText(copyToClipboard);
                            TextView smsMessageView = viewChoice.findViewById(R.id.send_to_chat_sms_text);
                            smsMessageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
                            smsMessageView.setText(smsMessage);
                            Button startBtn = viewChoice.findViewById(R.id.send_to_chat_start_btn);
                            Lib.setDarkModeBackgroundColor(StartupActivity.this, startBtn);
                            Lib.setDarkModeTextColor(StartupActivity.this, startBtn);
                            startBtn.setText(sendingTo);
                            final String smsText = smsMessage;
                            final String phoneNumber = phone;
                            startBtn.setOnClickListener(new OnOneClickListener() {
                                @Override
                                public void onOneClick(View view) {
                                    try {
                                        // Only case 3 also passes the phone number. Any other
                                        // code, such as 7, opens no app. An app that is not
                                        // installed sends nothing. In every one of these cases the
                                        // sheet is still dismissed.
                                        switch (methodApp) {
                                            case 3:
                                                if (WhatsAppUtil.exists(StartupActivity.this))
                                                    WhatsAppUtil.sendMessage(StartupActivity.this, smsText, phoneNumber);
                                                break;
                                            case 4:
                                                if (FacebookMessengerUtil.exists(StartupActivity.this))
                                                    FacebookMessengerUtil.sendMessage(StartupActivity.this, smsText);
                                                break;
                                            case 5:
                                                if (LineChatUtil.exists(StartupActivity.this))
                                                    LineChatUtil.sendMessage(StartupActivity.this, smsText);
                                                break;
                                            case 6:
                                                if (WeChatUtil.exists(StartupActivity.this))
                                                    WeChatUtil.sendMessage(StartupActivity.this, smsText);
                                                break;
                                            case 8:
                                                if (KakaoTalkUtil.exists(StartupActivity.this))
                                                    KakaoTalkUtil.sendMessage(StartupActivity.this, smsText);
                                                break;
                                            case 9:
                                                if (GoogleVoiceUtil.exists(StartupActivity.this))
                                                    GoogleVoiceUtil.sendMessage(StartupActivity.this, smsText);
                                                break;
                                            case 10:
                                                if (TelegramAppUtil.exists(StartupActivity.this))
                                                    TelegramAppUtil.sendMessage(StartupActivity.this, smsText);
                                                break;
                                        }
                                        // The field is read at click time. It is assigned before
                                        // show(), so it holds this sheet whenever the button can
                                        // be pressed.
                                        bottomSheetDialog.dismiss();
                                    } catch (Exception exception) {
                                        onFailure();
                                    }
                                }
                            });
                            Button cancelBtn = viewChoice.findViewById(R.id.send_to_chat_cancel_btn);
                            cancelBtn.setText(LocStringUtil.getString(StartupActivity.this, R.string.CANCEL_SHARING_LBL_TAG));
                            Lib.setDarkModeBackgroundColor(StartupActivity.this, cancelBtn);
                            Lib.setDarkModeTextColor(StartupActivity.this, cancelBtn);
                            cancelBtn.setOnClickListener(new OnOneClickListener() {
                                @Override
                                public void onOneClick(View view) {
                                    try {
                                        bottomSheetDialog.dismiss();
                                    } catch (Exception exception) {
                                        exception.printStackTrace();
                                    }
                                }
                            });
                            // Each response replaces the field, and both button handlers dismiss
                            // whichever sheet the field holds when they run.
                            bottomSheetDialog = new CustomBottomSheetGenericView(StartupActivity.this, sharingTo, viewChoice);
                            bottomSheetDialog.show();
                        }
                    } else {
                        JSONArray smsArray = json.getJSONArray("Sms");
                        // All four keys are read with getString and getJSONObject, so a missing
                        // one throws before anything is sent. The outer catch then leaves no SMS
                        // sent.
                        String firstTimeMsg = json.getString("SmsFirstTimeMsg");
                        String smsText = smsArray.getJSONObject(0).getString("SmsText");
                        String phoneNumber = smsArray.getJSONObject(0).getString("SmsPhoneNumbers");
                        // The prompt shows only while the flag is true. "No" closes it without
                        // saving anything, so the prompt appears again on the next invite.
                        if (Globals.firstTimeSendSms) {
                            Lib.ShowAlertDialog(StartupActivity.this, "", firstTimeMsg, LocStringUtil.getString(StartupActivity.this, R.string.YES_LBL_TAG), LocStringUtil.getString(StartupActivity.this, R.string.NO_LBL_TAG), new OnOneClickListener() {
                                @Override
                                public void onOneClick(View view) {
                                    SharedPreferences.Editor sharedPreferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit();
                                    sharedPreferences.putBoolean("SharedPreferencesFirstTimeSendSmsStr", false);
                                    // The global is set at once because apply() writes to disk
                                    // asynchronously. Later sends in this run must already see
                                    // false.
                                    Globals.firstTimeSendSms = false;

                                    sharedPreferences.apply();
                                    SmsUtil.sendSmsMsg(StartupActivity.this, phoneNumber, smsText);
                                    ((Dialog) view.getTag()).cancel();
                                }
                            }, new OnOneClickListener() {
                                @Override
                                public void onOneClick(View view) {
                                    ((Dialog) view.getTag()).cancel();
                                }
                            });
                        } else {
                            SmsUtil.sendSmsMsg(StartupActivity.this, phoneNumber, smsText);
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            // homeBtnCB runs before menuCB receives the action. This happens whether the response
            // carried SMS, email or neither.
            if (onFinishedAction != null) {
                homeBtnCB();
                menuCB(onFinishedAction, null, null, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showEventDetail(int eventId) {
        closeLeftMenu();
        closeRightMenu(null);
        if (FragmentUtil.getTop(this) != null && FragmentUtil.getTop(this) instanceof EventListFragment) {
            ((EventListFragment) FragmentUtil.getTop(this)).displayEventDetails(eventId);
        } else {
            // With no event list on top, a new list is pushed that opens directly on this event.
            FragmentUtil.add(this, EventListFragment.newInstance(eventId), true);
        }
    }

    public void showMemberDetail(int memberId, boolean fromReminder) {
        closeLeftMenu();
        closeRightMenu(null);
        if (FragmentUtil.getTop(this) != null && FragmentUtil.getTop(this) instanceof MemberListFragment) {
            // A call coming from a reminder first refreshes the list's reminder state for this
            // member.
            if (fromReminder)
                verifyUpdateViewAfterReminderSet(memberId, null);
            ((MemberListFragment) FragmentUtil.getTop(this)).displayMemberDetails(memberId);
        } else if (FragmentUtil.getTop(this) != null && FragmentUtil.getTop(this) instanceof MemberDetailsFragment) {
            // The details fragment is removed so that the member list underneath can show the
            // member. If the new top is not a member list, nothing further happens here.
            Lib.ShowProgress(this);
            FragmentUtil.remove(this);
            if (FragmentUtil.getTop(this) != null && FragmentUtil.getTop(this) instanceof MemberListFragment) {
                if (fromReminder)
                    verifyUpdateViewAfterReminderSet(memberId, null);
                ((MemberListFragment) FragmentUtil.getTop(this)).displayMemberDetails(memberId);
            }
        } else {
            FragmentUtil.add(this, MemberListFragment.newInstance(memberId), true);
        }
    }

    private void setMemberReminder(final int memberId) {
        closeLeftMenu();
        closeRightMenu(null);
        // The default is the next full hour. For example, 14:37 becomes 15:00 and 23:10 becomes
        // 00:00 of the following day.
        Calendar defaultDate = Calendar.getInstance();
        defaultDate.add(Calendar.HOUR, 1);
        defaultDate.set(Calendar.MINUTE, 0);
        defaultDate.set(Calendar.SECOND, 0);
        defaultDate.set(Calendar.MILLISECOND, 0);
        Lib.showDateTimePicker(StartupActivity.this, defaultDate, new Lib.SelectedDateListener() {
            @Override
            public void onSelectedDate(Calendar calendar) {
                try {
                    // The choice is compared with the time at the moment of selection. A past time
                    // is rejected with a message and no reminder is set.
                    if (calendar.before(Calendar.getInstance())) {
                        Lib.ShowSimpleAlertDialog(StartupActivity.this, LocStringUtil.getString(StartupActivity.this, R.string.NEW_DATE_FUTURE_FAIL_MSG_TAG));
                    } else {
                        setReminderToMember(memberId, calendar);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    onFailure();
                }
            }

            @Override
            public void onNothingSelected() {
                // Cancelling the picker still refreshes the member view, with no date.
                verifyUpdateViewAfterReminderSet(memberId, null);
            }
        });
    }

    private void showSampleViewToSendSample(String immediateResponseMessageTitle, String immediateResponseMessage, String immediateResponseLaterMessageTitle, String immediateResponseLaterMessage) {
        closeLeftMenu();
        closeRightMenu(null);
        // A samples fragment already on top is removed first, so the new one with these messages
        // replaces it instead of stacking on it.
        if (FragmentUtil.getTop(this) != null && FragmentUtil.getTop(this) instanceof SamplesFragment) {
            Lib.ShowProgress(this);
            FragmentUtil.remove(this);
        }
        FragmentUtil.add(this, SamplesFragment.newInstance(immediateResponseMessageTitle, immediateResponseMessage, immediateResponseLaterMessageTitle, immediateResponseLaterMessage), true);

    }

}
