/*
 * Models an input as a KTOperationObject that adds supervision and state strings and an exist
 * flag. It parcels the superclass fields followed by supervision and then state, and
 * readFromParcel reads them back in that order.
 */
package com.belrinex.kantech2in1.objects;

import android.os.Parcel;
import android.os.Parcelable;

public class KTInput extends KTOperationObject implements Parcelable {

    String supervision;
    boolean exist;
    String state;

    public KTInput() {
    }

    public KTInput(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The superclass fields go first here and are read first in readFromParcel, so both sides
        // must keep the same sequence.
        super.writeToParcel(out, flags);
        out.writeString(supervision);
        // exist is not written, so an input rebuilt from a parcel has exist set to false.
        out.writeString(state);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        supervision = in.readString();
        state = in.readString();
    }

    public String getSupervision() {
        return supervision;
    }

    public void setSupervision(String supervision) {
        this.supervision = supervision;
    }

    public boolean isExist() {
        return exist;
    }

    public void setExist(boolean exist) {
        this.exist = exist;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public KTInput createFromParcel(Parcel in) {
            return new KTInput(in);
        }

        @Override
        public KTInput[] newArray(int size) {
            return new KTInput[size];
        }
    };
}
