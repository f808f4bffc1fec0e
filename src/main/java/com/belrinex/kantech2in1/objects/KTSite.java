package com.belrinex.kantech2in1.objects;

/**
 * A site of the server: its id, its description as name, and the component type code of its
 * gateway.
 */
public class KTSite {

    String id;
    String name;
    String object;

    public KTSite() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getObject() {
        return object;
    }

    public void setObject(String object) {
        this.object = object;
    }
}
