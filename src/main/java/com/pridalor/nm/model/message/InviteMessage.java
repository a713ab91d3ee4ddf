/*
 * Builds the JSON body for inviting a prospect, mixing objects nested through Gson with plain
 * fields. Invitation, ReminderDate and CustomMsg become JSONObject.NULL when absent, so those keys
 * are still sent. TemplateId, ReminderDripChoice and SelfieMediaId are put as they are, and
 * org.json drops a key whose value is null. The body can therefore lack those three keys.
 */
package com.pridalor.nm.model.message;

import com.google.gson.Gson;
import com.pridalor.nm.model.CustomMsg;
import com.pridalor.nm.model.InvitationItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteMessage {
    public static JSONObject create(InvitationItem invitationItem, int memberId, Calendar reminderDate, int method, int methodApp, String templateId, CustomMsg customMsg, String reminderDripChoice, String selfieMediaId) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("Invitation", invitationItem != null ? new JSONObject(new Gson().toJson(invitationItem)) : JSONObject.NULL);
            msg.put("MemberId", memberId);
            // Locale.US and the AlertItem date pattern keep the digits and layout the same on any
            // device locale.
            msg.put("ReminderDate", reminderDate != null ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(reminderDate.getTime()) : JSONObject.NULL);
            msg.put("Method", method);
            msg.put("MethodApp", methodApp);
            msg.put("TemplateId", templateId);
            msg.put("CustomMsg", customMsg != null ? new JSONObject(new Gson().toJson(customMsg)) : JSONObject.NULL);
            msg.put("ReminderDripChoice", reminderDripChoice);
            msg.put("SelfieMediaId", selfieMediaId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }
}
