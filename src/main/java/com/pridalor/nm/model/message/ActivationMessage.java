/*
 * Builds a JSON body with the activation code under "ActivationCode". On a JSONException it prints
 * the trace and returns the object as built.
 */
package com.pridalor.nm.model.message;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivationMessage {
    public static JSONObject create(String activationCode) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("ActivationCode", activationCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }
}
