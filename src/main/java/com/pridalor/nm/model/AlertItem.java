/*
 * Holds one alert as Gson fills it, keeping dates as text and turning them into Calendar objects
 * only when asked. Both date getters share one parser that returns null for a missing, empty or
 * unparsable string. The create date then falls back to the current time, while the expire date
 * stays null. The checked flag is transient, so Gson skips it and it lives only in memory.
 */
package com.pridalor.nm.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * One alert of the alert list. JSON keys are the field names (Gson). Dates are
 * "yyyy-MM-dd HH:mm:ss" strings; status is "UNREAD" or "READ"; bannerRowColor is [r, g, b].
 */
public class AlertItem {
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public int alertId;
    public String title;
    public String text;
    public Types.AlertStatusType status;
    public String createDate;
    public String expireDate;
    public boolean pinToTopInApp;
    public String bannerFilename;
    public int bannerWidth;
    public int bannerHeight;
    public List<Integer> bannerRowColor;
    public boolean moreAlertsItem;
    private transient boolean checked;

    public Types.AlertStatusType getStatus() {
        return status;
    }

    public boolean isPinToTopInApp() {
        return pinToTopInApp;
    }

    public Calendar getCreateDate() {
        Calendar calendar = parseDate(createDate);
        // A missing or bad create date reads as now, so callers always get a non-null Calendar.
        return calendar != null ? calendar : Calendar.getInstance();
    }

    public Calendar getExpireDate() {
        return parseDate(expireDate);
    }

    public List<Integer> getBannerRowColor() {
        return bannerRowColor;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    private static Calendar parseDate(String date) {
        if (date == null || date.isEmpty()) return null;
        try {
            Calendar calendar = Calendar.getInstance();
            // A new formatter is built on each call, so no formatter is shared between threads.
            // Locale.US keeps parsing the same on any device locale.
            calendar.setTime(new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date));
            return calendar;
        } catch (ParseException e) {
            return null;
        }
    }
}
