package com.belrinex.kantech2in1.objects;

/**
 * A badge layout that can be printed on a card.
 */
public class KTBadge {

    /**
     * Both fields stay null until their setters run; the constructor sets nothing.
     */
    String badgeID;
    String name;

    public KTBadge() {
    }

    public String getBadgeID() {
        return badgeID;
    }

    public void setBadgeID(String badgeID) {
        this.badgeID = badgeID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
