/*
 * Builds a server log entry from Text and an IsError flag. The one-argument create sends an
 * ordinary entry with IsError false, so callers only pass true for problem reports.
 */
package com.pridalor.nm.model.message;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerLogMessage {
    public static JSONObject create(String text) {
        return create(text, false);
    }

    // isError marks a log line that reports a problem.
    public static JSONObject create(String text, boolean isError) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("Text", text);
            msg.put("IsError", isError);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }
}
