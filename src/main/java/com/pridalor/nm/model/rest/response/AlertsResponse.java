/*
 * Gson target for an alerts reply, mapping its Alerts array to AlertItem objects; getAlerts
 * returns null when the key is absent.
 */
package com.pridalor.nm.model.rest.response;

import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.model.AlertItem;

import java.util.ArrayList;

public class AlertsResponse {
    @SerializedName("Alerts")
    private ArrayList<AlertItem> alerts;

    public ArrayList<AlertItem> getAlerts() {
        return alerts;
    }
}
