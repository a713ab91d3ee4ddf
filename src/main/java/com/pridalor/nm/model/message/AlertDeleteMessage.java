/*
 * Builds a JSON body that names the alert to delete by its id under "AlertId". Errors are printed,
 * not thrown.
 */
package com.pridalor.nm.model.message;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertDeleteMessage {
    public static JSONObject create(int alertId) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("AlertId", alertId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }
}
