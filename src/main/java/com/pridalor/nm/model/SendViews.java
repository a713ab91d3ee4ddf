package com.pridalor.nm.model;

import org.json.JSONObject;

/** One step of the send view: its name ("prospect_entry_view", ...) and its data (may be null). */
public class SendViews {
    public String viewName;
    public JSONObject data;

    public SendViews(String viewName, JSONObject data) {
        this.viewName = viewName;
        this.data = data;
    }
}
