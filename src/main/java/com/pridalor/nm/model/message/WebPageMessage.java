/*
 * Builds the request asking for a web page by its PageName; a null name yields an empty object.
 */
package com.pridalor.nm.model.message;

import org.json.JSONException;
import org.json.JSONObject;

public class WebPageMessage {
    public static JSONObject create(String pageName) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("PageName", pageName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }
}
