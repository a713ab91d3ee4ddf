package com.pridalor.nm.model;

import java.io.Serializable;

/** One member of the member list. JSON keys are the field names (Gson); reminderDate is "yyyy-MM-dd HH:mm:ss" or null. */
public class MemberItem implements Serializable {
    public int memberId;
    public String firstName;
    public String lastName;
    public String email;
    public String phone;
    public String image;
    public String rank;
    public int level;
    public String reminderDate;
}
