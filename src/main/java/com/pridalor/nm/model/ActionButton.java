package com.pridalor.nm.model;

import com.pridalor.nm.listeners.OnOneClickListener;

/** A button of the notification dialog: its label, whether it is highlighted, and its listener. */
public class ActionButton {
    public String label;
    public boolean highlighted;
    public OnOneClickListener listener;

    public ActionButton(String label, boolean highlighted, OnOneClickListener listener) {
        this.label = label;
        this.highlighted = highlighted;
        this.listener = listener;
    }
}
