/*
 * Builds a JSON body with the filter string under "Filter". A JSONException is printed and the
 * object is still returned.
 */
package com.pridalor.nm.model.message;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertListMessage {
    public static JSONObject create(String filter) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("Filter", filter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }
}
