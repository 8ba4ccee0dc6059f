/*
 * Immutable entry passed between activities as a Parcelable. It is written field by field in a
 * fixed order and read back through CREATOR in that same order.
 */
package com.velvalin.dialer.callslist;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One call as the calls list shows it; built by CallsManager.getCallsList.
 */
public class CallsListEntry implements Parcelable {
    private final int mCallId;
    private final boolean mIsActive;
    private final String mNumber;
    private final String mName;
    private final Bitmap mPhoto;

    public CallsListEntry(int callId, boolean isActive, String number, String name, Bitmap photo) {
        mCallId = callId;
        mIsActive = isActive;
        mNumber = number;
        mName = name;
        mPhoto = photo;
    }

    public int getCallId() {
        return mCallId;
    }

    public boolean getIsActive() {
        return mIsActive;
    }

    /** The contact name, or the number when the name is empty. */
    public String getLabel() {
        return mName == null || mName.length() == 0 ? mNumber : mName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mCallId);
        // The boolean travels as 1 or 0 and is read back as value == 1.
        dest.writeInt(mIsActive ? 1 : 0);
        dest.writeString(mNumber);
        dest.writeString(mName);
        // The photo may be null; writeParcelable and readParcelable carry null through.
        dest.writeParcelable(mPhoto, flags);
    }

    public static final Parcelable.Creator<CallsListEntry> CREATOR = new Parcelable.Creator<CallsListEntry>() {
        public CallsListEntry createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the constructor's parameter order must
            // equal the write order above.
            return new CallsListEntry(in.readInt(), in.readInt() == 1, in.readString(), in.readString(),
                    (Bitmap) in.readParcelable(Bitmap.class.getClassLoader()));
        }

        public CallsListEntry[] newArray(int size) {
            return new CallsListEntry[size];
        }
    };
}
