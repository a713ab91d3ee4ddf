/*
 * Gson target holding only the reply's Text field, which is null when absent.
 */
package com.pridalor.nm.model.rest.response;

import com.google.gson.annotations.SerializedName;

public class EventCreateAttendResponse {
    @SerializedName("Text")
    private String text;

    public String getText() {
        return text;
    }
}
