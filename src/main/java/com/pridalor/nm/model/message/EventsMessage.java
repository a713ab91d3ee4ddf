/*
 * Builds the JSON body for an event search from the search text and an event id. A null search
 * leaves the "Search" key out.
 */
package com.pridalor.nm.model.message;

import org.json.JSONException;
import org.json.JSONObject;

public class EventsMessage {
    public static JSONObject create(String search, int eventId) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("Search", search);
            msg.put("EventId", eventId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }
}
