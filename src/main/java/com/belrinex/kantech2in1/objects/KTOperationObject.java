package com.belrinex.kantech2in1.objects;

import android.os.Parcel;

/**
 * Id and name shared by the doors, inputs, relays, schedules and floor groups. Subclasses that are
 * Parcelable write these two fields first and read them back in the same order.
 */
public class KTOperationObject {

    String id;
    String name;

    public KTOperationObject() {
    }

    public void writeToParcel(Parcel out, int flags) {
        // A null id or name is written as a null string and read back as null.
        out.writeString(id);
        out.writeString(name);
    }

    /**
     * Must read in the order writeToParcel wrote, id then name. Swapping the two would exchange
     * the values without any error.
     */
    protected void readFromParcel(Parcel in) {
        id = in.readString();
        name = in.readString();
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
