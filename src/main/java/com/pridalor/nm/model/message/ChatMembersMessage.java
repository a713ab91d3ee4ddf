/*
 * Builds the JSON body for one page of chat members, holding the page number, rank and maxLevel
 * string. A null rank or maxLevel leaves that key out, since org.json removes a key put with null.
 */
package com.pridalor.nm.model.message;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMembersMessage {
    public static JSONObject create(int pageNumber, String selectedRank, String maxLevel) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("PageNumber", pageNumber);
            msg.put("Rank", selectedRank);
            msg.put("MaxLevel", maxLevel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }
}
