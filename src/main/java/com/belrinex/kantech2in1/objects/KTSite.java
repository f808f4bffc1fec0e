package com.belrinex.kantech2in1.objects;

/**
 * A site of the server: its id, its description as name, and the component type code of its
 * gateway.
 */
public class KTSite extends KTOperationObject {

    /**
     * The gateway's component type code, kept as text; null until set.
     */
    String object;

    public KTSite() {
    }

    public String getObject() {
        return object;
    }

    public void setObject(String object) {
        this.object = object;
    }
}
