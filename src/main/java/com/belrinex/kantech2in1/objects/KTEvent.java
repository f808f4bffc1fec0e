/*
 * Mutable record of one event, built empty and filled field by field through setters, with each
 * getter returning the stored string as it is.
 */
package com.belrinex.kantech2in1.objects;

/**
 * An event of the server: its colour number, date, description and four detail lines. A value the
 * server did not send reads as an empty string.
 */
public class KTEvent {

    /**
     * Each field starts as an empty string so that a field never set can be shown or compared
     * without a null check; a setter given null still stores null.
     */
    String color = "";
    String date = "";
    String description = "";
    /**
     * The four detail lines are generic slots with no fixed meaning here; whoever calls the
     * setters decides which detail goes into which slot.
     */
    String firstElement = "";
    String secondElement = "";
    String thirdElement = "";
    String fourthElement = "";

    public KTEvent() {
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFirstElement() {
        return firstElement;
    }

    public void setFirstElement(String firstElement) {
        this.firstElement = firstElement;
    }

    public String getSecondElement() {
        return secondElement;
    }

    public void setSecondElement(String secondElement) {
        this.secondElement = secondElement;
    }

    public String getThirdElement() {
        return thirdElement;
    }

    public void setThirdElement(String thirdElement) {
        this.thirdElement = thirdElement;
    }

    public String getFourthElement() {
        return fourthElement;
    }

    public void setFourthElement(String fourthElement) {
        this.fourthElement = fourthElement;
    }
}
