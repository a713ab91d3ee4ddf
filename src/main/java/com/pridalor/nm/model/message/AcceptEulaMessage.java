/*
 * Builds a JSON body with the given version under "Version". A JSONException is only printed, and
 * the object is still returned.
 */
package com.pridalor.nm.model.message;

import org.json.JSONException;
import org.json.JSONObject;

public class AcceptEulaMessage {
    public static JSONObject create(String version) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("Version", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }
}
