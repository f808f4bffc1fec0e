package com.belrinex.kantech2in1.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Models a schedule as a KTOperationObject that adds a second name, a gateway ID and a list of
 * KTInterval entries, reached through plain getters and setters.
 */
public class KTSchedule extends KTOperationObject implements Parcelable {

    String secondName;
    String gatewayID;
    ArrayList<KTInterval> listIntervals;

    public KTSchedule() {
    }

    public KTSchedule(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only the KTOperationObject part is written, so a schedule rebuilt from a parcel has
        // secondName, gatewayID and listIntervals as null.
        super.writeToParcel(out,flags);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        // This reads exactly what writeToParcel wrote, so any field added to the write must be
        // read here in the same position.
        super.readFromParcel(in);
    }

    public String getSecondName() {
        return secondName;
    }

    public void setSecondName(String secondName) {
        this.secondName = secondName;
    }

    public String getGatewayID() {
        return gatewayID;
    }

    public void setGatewayID(String gatewayID) {
        this.gatewayID = gatewayID;
    }

    public ArrayList<KTInterval> getListIntervals() {
        return listIntervals;
    }

    public void setListIntervals(ArrayList<KTInterval> listIntervals) {
        this.listIntervals = listIntervals;
    }

    /**
     * Android finds this CREATOR by name to rebuild a KTSchedule, for example from an Intent
     * extra.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public KTSchedule createFromParcel(Parcel in) {
            return new KTSchedule(in);
        }

        @Override
        public KTSchedule[] newArray(int size) {
            return new KTSchedule[size];
        }
    };
}
