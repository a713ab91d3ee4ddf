package com.pridalor.nm.model;

import java.io.Serializable;

/** A contact picked from the phone's contacts (sent as the "Person" extra). */
public class Person implements Serializable {
    public String firstName;
    public String lastName;
    public String phone;
    public String email;
}
