/*
 * Returns a new empty JSON object on each call.
 */
package com.pridalor.nm.model.message;

import org.json.JSONObject;

public class HeartBeatMessage {
    public static JSONObject create() {
        return new JSONObject();
    }
}
