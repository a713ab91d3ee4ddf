/*
 * Bundles the results of one member lookup: the ranks, the plain member list, a parallel list of
 * Objects, and three counters. The constructor stores the lists it is given without copying them,
 * so a change made by the caller or through a getter shows up everywhere.
 */
package com.pridalor.nm.model;

import com.pridalor.nm.model.rest.response.Rank;

import java.util.ArrayList;

public class MembersInfo {
    private ArrayList<Rank> ranks;
    private ArrayList<ChatMember> memberList;
    /**
     * Typed as Object, so readers must check the type of each element before using it.
     */
    private ArrayList<Object> memberListWithAlphabet;
    private int maxIndex;
    private int maxLevel;
    private int memberCount;

    public MembersInfo(ArrayList<Rank> ranks, ArrayList<ChatMember> memberList, ArrayList<Object> memberListWithAlphabet, int maxIndex, int maxLevel, int memberCount) {
        this.ranks = ranks;
        this.memberList = memberList;
        this.memberListWithAlphabet = memberListWithAlphabet;
        this.maxIndex = maxIndex;
        this.maxLevel = maxLevel;
        this.memberCount = memberCount;
    }

    public ArrayList<Rank> getRanks() {
        return ranks;
    }

    public ArrayList<ChatMember> getMemberList() {
        return memberList;
    }

    public ArrayList<Object> getMemberListWithAlphabet() {
        return memberListWithAlphabet;
    }

    public int getMaxIndex() {
        return maxIndex;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public int getMemberCount() {
        return memberCount;
    }
}
