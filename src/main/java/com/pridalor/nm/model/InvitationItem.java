package com.pridalor.nm.model;

import java.io.Serializable;

/** The prospect the send view invites. */
public class InvitationItem implements Serializable {
    public String firstName;
    public String lastName;
    public String phone;
    public String email;
    public boolean consent;
}
