/*
 * Holds one chat member as passed to the constructor, plus a mutable isChecked flag that starts at
 * 0. Equality and hashing use only loginId, so two members with the same login are one entry in a
 * set or map, whatever their names or checked state.
 */
package com.pridalor.nm.model;

public class ChatMember {
    private String firstName;
    private String lastName;
    private String loginId;
    private String image;
    private int hasApp;
    private int level;
    private String rank;
    private int isChecked;

    public ChatMember(String firstName, String lastName, String loginId, String image, int hasApp, int level, String rank) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.loginId = loginId;
        this.image = image;
        this.hasApp = hasApp;
        this.level = level;
        this.rank = rank;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getLoginId() {
        return loginId;
    }

    public String getImage() {
        return image;
    }

    public int getHasApp() {
        return hasApp;
    }

    public String getRank() {
        return rank;
    }

    public int getIsChecked() {
        return isChecked;
    }

    public void setIsChecked(int isChecked) {
        this.isChecked = isChecked;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ChatMember)) return false;
        String otherId = ((ChatMember) o).loginId;
        // Two null loginIds count as equal. Members with ids "a" and "a" match even if only one is
        // checked.
        return loginId == null ? otherId == null : loginId.equals(otherId);
    }

    @Override
    public int hashCode() {
        return loginId == null ? 0 : loginId.hashCode();
    }
}
