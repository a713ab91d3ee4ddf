/*
 * Gson target for an events list reply: the Events array as EventItem objects, plus the
 * ShowProspectConsent number, which stays 0 when the key is absent.
 */
package com.pridalor.nm.model.rest.response;

import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.model.EventItem;

import java.util.List;

public class EventsListResponse {
    @SerializedName("Events")
    private List<EventItem> events;
    @SerializedName("ShowProspectConsent")
    private int showProspectConsent;

    public List<EventItem> getEvents() {
        return events;
    }

    public int getShowProspectConsent() {
        return showProspectConsent;
    }
}
