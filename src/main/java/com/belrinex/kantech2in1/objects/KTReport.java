package com.belrinex.kantech2in1.objects;

/**
 * A report that the server can send by e-mail.
 */
public class KTReport {

    String id;
    String name;

    public KTReport() {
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
}
