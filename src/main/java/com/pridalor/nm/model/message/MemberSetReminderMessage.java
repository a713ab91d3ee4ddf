/*
 * Builds the reminder request body from a member id and a Calendar. The date is formatted in the
 * device's default time zone, not the Calendar's own zone, and JSONObject.NULL keeps ReminderDate
 * present as an explicit null when the reminder is cleared.
 */
package com.pridalor.nm.model.message;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberSetReminderMessage {
    public static JSONObject create(int memberId, Calendar reminderDate) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("MemberId", memberId);
            // "yyyy-MM-dd HH:mm:ss" like the model dates; null clears the reminder.
            msg.put("ReminderDate", reminderDate != null ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(reminderDate.getTime()) : JSONObject.NULL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }
}
