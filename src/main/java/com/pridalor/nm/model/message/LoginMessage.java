/*
 * Builds the login request body from user name, password, device id and push token; a null
 * argument leaves its key out, because org.json's put drops null values.
 */
package com.pridalor.nm.model.message;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginMessage {
    public static JSONObject create(String userName, String password, String deviceId, String token) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("UserName", userName);
            msg.put("Password", password);
            msg.put("DeviceId", deviceId);
            msg.put("PushToken", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }
}
