/*
 * Keeps a card record in memory. It holds an id, a holder name, photo bytes, card numbers, start
 * and end dates, two state strings, a keypad flag with its nip, type and badging IDs, lists of
 * gateway and access level IDs, nested secondary levels, per-number end dates, a boolean array and
 * info strings. Unlike the parceled objects in this package it does not implement Parcelable, so
 * it cannot go into an Intent or Bundle as is. Every accessor reads or writes one field directly,
 * with no checks, conversion or defaults.
 */
package com.belrinex.kantech2in1.objects;

import java.util.ArrayList;

public class KTCard {
    /**
     * The fields are package-private, so classes in this package can read and write them without
     * going through the accessors.
     */
    String id;
    String username;
    byte []photo;
    /**
     * cardNumbers and cardNumber are separate fields, and setting one never changes the other.
     */
    String cardNumbers;
    String cardNumber;
    /**
     * Dates are kept as plain strings, with no parsing or format checks here.
     */
    String startDate;
    String endDate;
    /**
     * cardStateAsString and cardState are two independent strings, and no setter derives one from
     * the other.
     */
    String cardStateAsString;
    String cardState;

    /**
     * usingEndDate is stored apart from endDate, so setting an end date does not turn this flag
     * on.
     */
    boolean usingEndDate;
    boolean waitForKeyPad;
    String nip;

    String cardTypeID;
    String badgingID;

    ArrayList<String> gatewayIDs;
    ArrayList<String> accessLevelIDs;
    /**
     * This is a list of lists of KTSecondaryAccessLevel, and this class puts no rule on how many
     * lists or entries it holds.
     */
    ArrayList<ArrayList<KTSecondaryAccessLevel>> secondaryLevels;
    ArrayList<String> endDatesOfCardNumbers;
    /**
     * The arrays start as null and are kept exactly as passed in, with no length check.
     */
    boolean [] cardStateStolenLost;
    String []cardInfos;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getCardNumbers() {
        return cardNumbers;
    }

    public void setCardNumbers(String cardNumbers) {
        this.cardNumbers = cardNumbers;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public boolean isUsingEndDate() {
        return usingEndDate;
    }

    public void setUsingEndDate(boolean usingEndDate) {
        this.usingEndDate = usingEndDate;
    }

    public String getCardState() {
        return cardState;
    }

    public void setCardState(String cardState) {
        this.cardState = cardState;
    }

    public String getCardStateAsString() {
        return cardStateAsString;
    }

    public void setCardStateAsString(String cardStateAsString) {
        this.cardStateAsString = cardStateAsString;
    }

    public boolean isWaitForKeyPad() {
        return waitForKeyPad;
    }

    public void setWaitForKeyPad(boolean waitForKeyPad) {
        this.waitForKeyPad = waitForKeyPad;
    }

    public String getNip() {
        return nip;
    }

    public void setNip(String nip) {
        this.nip = nip;
    }

    public String getCardTypeID() {
        return cardTypeID;
    }

    public void setCardTypeID(String cardTypeID) {
        this.cardTypeID = cardTypeID;
    }

    public String getBadgingID() {
        return badgingID;
    }

    public void setBadgingID(String badgingID) {
        this.badgingID = badgingID;
    }

    /**
     * Getters return the stored list itself and setters keep the caller's list without copying it,
     * so editing a returned or passed list edits this card.
     */
    public ArrayList<String> getGatewayIDs() {
        return gatewayIDs;
    }

    public void setGatewayIDs(ArrayList<String> gatewayIDs) {
        this.gatewayIDs = gatewayIDs;
    }

    public ArrayList<String> getAccessLevelIDs() {
        return accessLevelIDs;
    }

    public void setAccessLevelIDs(ArrayList<String> accessLevelIDs) {
        this.accessLevelIDs = accessLevelIDs;
    }

    public ArrayList<ArrayList<KTSecondaryAccessLevel>> getSecondaryLevels() {
        return secondaryLevels;
    }

    public void setSecondaryLevels(ArrayList<ArrayList<KTSecondaryAccessLevel>> secondaryLevels) {
        this.secondaryLevels = secondaryLevels;
    }

    public ArrayList<String> getEndDatesOfCardNumbers() {
        return endDatesOfCardNumbers;
    }

    public void setEndDatesOfCardNumbers(ArrayList<String> endDatesOfCardNumbers) {
        this.endDatesOfCardNumbers = endDatesOfCardNumbers;
    }

    public boolean[] getCardStateStolenLost() {
        return cardStateStolenLost;
    }

    public void setCardStateStolenLost(boolean[] cardStateStolenLost) {
        this.cardStateStolenLost = cardStateStolenLost;
    }

    /**
     * The photo array is shared the same way, so changing its bytes after setPhoto changes the
     * card's photo.
     */
    public byte[] getPhoto() {
        return photo;
    }

    public void setPhoto(byte[] photo) {
        this.photo = photo;
    }

    public String[] getCardInfos() {
        return cardInfos;
    }

    public void setCardInfos(String[] cardInfos) {
        this.cardInfos = cardInfos;
    }
}
