package com.belrinex.kantech2in1.objects;

/**
 * An elevator has the lock, open and reader states of a door; it is its own class so that the
 * hosts can tell it from a door.
 */
public class KTElevator extends KTDoor {

    /**
     * Adds no fields of its own; all of its state comes from KTDoor.
     */
    public KTElevator() {
    }
}
