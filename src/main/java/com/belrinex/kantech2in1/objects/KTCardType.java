/*
 * Holds a card type's id and name, filled through setters after the empty constructor; nothing is
 * checked, so a field never set reads null.
 */
package com.belrinex.kantech2in1.objects;

/**
 * A card type of the server.
 */
public class KTCardType {

    String cardTypeID;
    String name;

    public KTCardType() {
    }

    public String getCardTypeID() {
        return cardTypeID;
    }

    public void setCardTypeID(String cardTypeID) {
        this.cardTypeID = cardTypeID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
