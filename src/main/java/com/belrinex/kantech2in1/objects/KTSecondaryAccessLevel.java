/*
 * Carries one secondary access level as six strings and turns them into an Android Parcel and back
 * again. writeToParcel and readFromParcel walk the fields in one fixed order, and CREATOR rebuilds
 * an instance through the Parcel constructor, so both lists must change together.
 */
package com.belrinex.kantech2in1.objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A secondary access level of a card on one site, with its end date. Id and state stay null for a
 * level that the server does not hold yet. Parcelable so it can travel in intents.
 */
public class KTSecondaryAccessLevel implements Parcelable {

    String id;
    String siteID;
    String accesslevelID;
    String useEndDate;
    String endDate;
    String state;

    public KTSecondaryAccessLevel() {
    }

    public KTSecondaryAccessLevel(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no special content flag is reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order is the parcel format: readFromParcel reads the same six strings back in
        // exactly this order, so adding or moving a field on one side only shifts every later
        // value into the wrong field.
        out.writeString(id);
        out.writeString(siteID);
        out.writeString(accesslevelID);
        out.writeString(useEndDate);
        out.writeString(endDate);
        out.writeString(state);
    }

    protected void readFromParcel(Parcel in) {
        id = in.readString();
        siteID = in.readString();
        accesslevelID = in.readString();
        useEndDate = in.readString();
        endDate = in.readString();
        state = in.readString();
    }

    /**
     * Android finds this static field by its name when it unparcels, and newArray sizes typed
     * arrays of this class when a whole array is read.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public KTSecondaryAccessLevel createFromParcel(Parcel in) {
            return new KTSecondaryAccessLevel(in);
        }

        @Override
        public KTSecondaryAccessLevel[] newArray(int size) {
            return new KTSecondaryAccessLevel[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSiteID() {
        return siteID;
    }

    public void setSiteID(String siteID) {
        this.siteID = siteID;
    }

    public String getAccesslevelID() {
        return accesslevelID;
    }

    public void setAccesslevelID(String accesslevelID) {
        this.accesslevelID = accesslevelID;
    }

    public String getUseEndDate() {
        return useEndDate;
    }

    public void setUseEndDate(String useEndDate) {
        this.useEndDate = useEndDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
