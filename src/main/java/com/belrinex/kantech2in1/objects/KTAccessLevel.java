/*
 * Lets an access level travel between Android components inside a Parcel. writeToParcel and
 * readFromParcel handle the same five fields in the same order. The Parcel constructor hands off
 * to readFromParcel, and CREATOR lets the framework rebuild single instances and arrays. The item
 * list is stored as nested Parcelable KTAccessLevelItem objects.
 */
package com.belrinex.kantech2in1.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Access level carried between Android components as a Parcelable: an id, two names, the list
 * of items it grants and whether it can be modified.
 */
public class KTAccessLevel implements Parcelable {

    String id;
    String name;
    String secondaryName;
    ArrayList<KTAccessLevelItem> listItems;

    boolean isModifiable;

    public KTAccessLevel() {
    }

    public KTAccessLevel(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Returning 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(name);
        out.writeString(secondaryName);
        // writeList writes a count and then each item together with its class name, and a null
        // list is written as -1 and read back as null.
        out.writeList(listItems);
        // The flag is written as an int, 1 for true and 0 for false.
        out.writeInt(isModifiable ? 1 : 0);
    }

    /**
     * A Parcel has no field names, so this read order must match writeToParcel exactly; reordering
     * either side shifts every value after the change.
     */
    protected void readFromParcel(Parcel in) {
        id = in.readString();
        name = in.readString();
        secondaryName = in.readString();
        // Rebuilding each element from its stored class name needs this class loader to find
        // KTAccessLevelItem.
        listItems = in.readArrayList(KTAccessLevelItem.class.getClassLoader());
        // Any nonzero int reads back as true.
        isModifiable = in.readInt() != 0;
    }

    /**
     * Android looks up this public static CREATOR field by name when unparceling the class.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public KTAccessLevel createFromParcel(Parcel in) {
            return new KTAccessLevel(in);
        }

        @Override
        public KTAccessLevel[] newArray(int size) {
            return new KTAccessLevel[size];
        }
    };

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

    public ArrayList<KTAccessLevelItem> getListItems() {
        return listItems;
    }

    public void setListItems(ArrayList<KTAccessLevelItem> listItems) {
        this.listItems = listItems;
    }


    public String getSecondaryName() {
        return secondaryName;
    }

    public void setSecondaryName(String secondaryName) {
        this.secondaryName = secondaryName;
    }

    public boolean isModifiable() {
        return isModifiable;
    }

    public void setModifiable(boolean modifiable) {
        isModifiable = modifiable;
    }
}
