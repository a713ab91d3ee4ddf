/*
 * Builds the request body that names, by SelfieMediaId, the one selfie to delete; a null id yields
 * an empty object.
 */
package com.pridalor.nm.model.message;

import org.json.JSONException;
import org.json.JSONObject;

public class SelfieDeleteMessage {
    public static JSONObject create(String selfieMediaId) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("SelfieMediaId", selfieMediaId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }
}
