/*
 * Builds the JSON body that sets whether the user attends an event, from the event id and an
 * Attend boolean. Errors are only printed.
 */
package com.pridalor.nm.model.message;

import org.json.JSONException;
import org.json.JSONObject;

public class EventAttendMessage {
    public static JSONObject create(int eventId, boolean attend) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("EventId", eventId);
            msg.put("Attend", attend);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }
}
