package com.pridalor.nm.model;

import java.io.Serializable;

/** A message the user wrote in the send view to go with the invitation. */
public class CustomMsg implements Serializable {
    public String subject;
    public String text;

    public CustomMsg(String subject, String text) {
        this.subject = subject;
        this.text = text;
    }
}
