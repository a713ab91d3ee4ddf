package com.pridalor.nm.model;

import java.io.Serializable;

/** One event. JSON keys are the field names (Gson); dates are "yyyy-MM-dd HH:mm:ss" strings. */
public class EventItem implements Serializable {
    public int eventId;
    public String title;
    public String description;
    public String location;
    public String startDate;
    public String endDate;
    public boolean attending;
}
