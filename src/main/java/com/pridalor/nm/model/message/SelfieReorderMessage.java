/*
 * Wraps the caller's array of selfie media ids under SelfieMediaIds. The array's order is the
 * order sent for the reorder.
 */
package com.pridalor.nm.model.message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelfieReorderMessage {
    public static JSONObject create(JSONArray selfieMediaIds) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("SelfieMediaIds", selfieMediaIds);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }
}
