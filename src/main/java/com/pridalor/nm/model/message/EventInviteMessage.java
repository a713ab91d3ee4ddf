/*
 * Builds the JSON body for an event invitation. Each optional part is turned into JSON, or into
 * JSONObject.NULL when it is null, so the key is still sent with a null value instead of being
 * dropped. The invitation goes through Gson into a nested JSONObject, and the member ids become a
 * JSONArray. The reminder date is formatted in Locale.US with the same pattern AlertItem uses. A
 * JSONException is only printed, and the keys set before it are still returned.
 */
package com.pridalor.nm.model.message;

import com.google.gson.Gson;
import com.pridalor.nm.model.InvitationItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventInviteMessage {
    public static JSONObject create(int eventId, InvitationItem invitationItem, ArrayList memberIds, Calendar reminderDate, int sendMethod, int sendMethodApp) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("EventId", eventId);
            msg.put("Invitation", invitationItem != null ? new JSONObject(new Gson().toJson(invitationItem)) : JSONObject.NULL);
            msg.put("MemberIds", memberIds != null ? new JSONArray(memberIds) : JSONObject.NULL);
            msg.put("ReminderDate", reminderDate != null ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(reminderDate.getTime()) : JSONObject.NULL);
            msg.put("Method", sendMethod);
            msg.put("MethodApp", sendMethodApp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }
}
