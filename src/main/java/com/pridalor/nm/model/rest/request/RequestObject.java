package com.pridalor.nm.model.rest.request;

import org.json.JSONObject;

// One request to the API: the message built by a *Message.create call and its type number.
public class RequestObject {
    private final JSONObject message;
    private final int type;

    public RequestObject(JSONObject message, int type) {
        this.message = message;
        this.type = type;
    }

    public JSONObject getMessage() {
        return message;
    }

    public int getType() {
        return type;
    }
}
