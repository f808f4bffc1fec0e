package com.belrinex.kantech2in1.objects;

/**
 * Relay state added on top of the KTOperationObject fields: 1 when active, 0 when not.
 */
public class KTRelay extends KTOperationObject {

    int active;
    /**
     * exist is separate from active; they default to 0 and false until set.
     */
    boolean exist;

    public KTRelay() {
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public boolean isExist() {
        return exist;
    }

    public void setExist(boolean exist) {
        this.exist = exist;
    }
}
