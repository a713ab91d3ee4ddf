/*
 * Builds the samples request, which carries no fields: an empty object.
 */
package com.pridalor.nm.model.message;

import org.json.JSONObject;

public class SamplesMessage {
    public static JSONObject create() {
        return new JSONObject();
    }
}
