/*
 * Models a door as a KTOperationObject that adds a lock status, a reader number, an open status
 * and an exist flag. It is parceled by writing the superclass fields first and its own three ints
 * after them. The Parcel constructor reads them back in that same order through readFromParcel.
 */
package com.belrinex.kantech2in1.objects;

import android.os.Parcel;
import android.os.Parcelable;

public class KTDoor extends KTOperationObject implements Parcelable {

    int lockStatus;
    int reader;
    /**
     * The open status is -1 until it is set or read from a parcel.
     */
    int openStatus = -1;
    boolean exist;

    public KTDoor() {
    }

    public KTDoor(Parcel in){
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The superclass part must come first on both the write and the read side so that its
        // values line up.
        super.writeToParcel(out, flags);
        out.writeInt(lockStatus);
        out.writeInt(reader);
        // exist is not written, so a door rebuilt from a parcel has exist set to false.
        out.writeInt(openStatus);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        // This read must mirror the write order: superclass fields, then lockStatus, reader and
        // openStatus.
        super.readFromParcel(in);
        this.lockStatus = in.readInt();
        this.reader = in.readInt();
        this.openStatus = in.readInt();
    }

    public int getReader() {
        return reader;
    }

    public void setReader(int reader) {
        this.reader = reader;
    }

    public int getLockStatus() {
        return lockStatus;
    }

    public void setLockStatus(int lockStatus) {
        this.lockStatus = lockStatus;
    }

    public int getOpenStatus() {
        return openStatus;
    }

    public void setOpenStatus(int openStatus) {
        this.openStatus = openStatus;
    }

    public boolean isExist() {
        return exist;
    }

    public void setExist(boolean exist) {
        this.exist = exist;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public KTDoor createFromParcel(Parcel in) {
            return new KTDoor(in);
        }

        @Override
        public KTDoor[] newArray(int size) {
            return new KTDoor[size];
        }
    };
}
