/*
 * Builds the request body naming a media feed by FeedId together with its Url; a null argument
 * leaves that key out.
 */
package com.pridalor.nm.model.message;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaFeedMessage {
    public static JSONObject create(String feedId, String url) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("FeedId", feedId);
            msg.put("Url", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }
}
