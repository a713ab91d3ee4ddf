/*
 * A rank with its Id and Text, either filled by Gson through the no-argument constructor or built
 * directly. Ranks sort by ascending id, and their text is ignored.
 */
package com.pridalor.nm.model.rest.response;

import com.google.gson.annotations.SerializedName;

public class Rank implements Comparable<Rank> {
    @SerializedName("Id")
    private int id;
    @SerializedName("Text")
    private String text;

    public Rank() {
    }

    public Rank(int id, String text) {
        this.id = id;
        this.text = text;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    @Override
    public int compareTo(Rank other) {
        return Integer.compare(id, other.id);
    }
}
