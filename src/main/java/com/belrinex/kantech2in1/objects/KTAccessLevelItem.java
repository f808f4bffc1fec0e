/*
 * Holds one entry of an access level's item list as four ID strings and parcels them so that
 * KTAccessLevel can nest a list of them. writeToParcel and readFromParcel move itemID,
 * floorGroupID, doorID and shceduleID in that order. CREATOR rebuilds each entry when the
 * enclosing list is read back.
 */
package com.belrinex.kantech2in1.objects;

import android.os.Parcel;
import android.os.Parcelable;

public class KTAccessLevelItem implements Parcelable {

    String itemID;
    String floorGroupID;
    String doorID;
    String shceduleID;

    public KTAccessLevelItem() {
    }

    public KTAccessLevelItem(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        // Returning 0 means no file descriptors are in the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(itemID);
        out.writeString(floorGroupID);
        out.writeString(doorID);
        out.writeString(shceduleID);
    }

    /**
     * The read order must match writeToParcel field for field, and a null string that was written
     * comes back as null.
     */
    protected void readFromParcel(Parcel in) {
        itemID = in.readString();
        floorGroupID = in.readString();
        doorID = in.readString();
        shceduleID = in.readString();
    }

    public String getItemID() {
        return itemID;
    }

    public void setItemID(String itemID) {
        this.itemID = itemID;
    }

    public String getFloorGroupID() {
        return floorGroupID;
    }

    public void setFloorGroupID(String floorGroupID) {
        this.floorGroupID = floorGroupID;
    }

    public String getDoorID() {
        return doorID;
    }

    public void setDoorID(String doorID) {
        this.doorID = doorID;
    }

    public String getShceduleID() {
        return shceduleID;
    }

    public void setShceduleID(String shceduleID) {
        this.shceduleID = shceduleID;
    }


    /**
     * When KTAccessLevel reads its list with readArrayList, this CREATOR builds each element once
     * the class has been loaded through the supplied class loader.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public KTAccessLevelItem createFromParcel(Parcel in) {
            return new KTAccessLevelItem(in);
        }

        @Override
        public KTAccessLevelItem[] newArray(int size) {
            return new KTAccessLevelItem[size];
        }
    };
}
