package com.pridalor.nm.model;

import com.pridalor.nm.model.rest.response.Rank;

import java.util.ArrayList;

public class ChatRankGroup {
    private Rank rank;
    private ArrayList<ChatMember> reps;

    public ChatRankGroup(Rank rank, ArrayList<ChatMember> reps) {
        this.rank = rank;
        // keeps its own copy, so later changes to the caller's list do not reach the group
        this.reps = reps == null ? new ArrayList<>() : new ArrayList<>(reps);
    }

    public Rank getRank() {
        return rank;
    }

    public ArrayList<ChatMember> getReps() {
        return reps;
    }
}
