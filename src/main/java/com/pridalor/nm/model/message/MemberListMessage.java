/*
 * Builds the member list request body, which holds only the Search text; a null search sends an
 * empty object.
 */
package com.pridalor.nm.model.message;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberListMessage {
    public static JSONObject create(String search) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("Search", search);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }
}
