/*
 * A Parcelable that carries a single string: writeToParcel writes only name, and CREATOR reads
 * that one field back in the same order.
 */
package oss.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One library's licence entry as it crosses Binder: the library's name.
 */
public class LicenseItem implements Parcelable {
    public final String name;

    public LicenseItem(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
    }

    /**
     * String conversions of an item show only the library name.
     */
    @Override
    public String toString() {
        return name;
    }

    public static final Creator<LicenseItem> CREATOR = new Creator<LicenseItem>() {
        @Override
        public LicenseItem createFromParcel(Parcel source) {
            return new LicenseItem(source.readString());
        }

        @Override
        public LicenseItem[] newArray(int size) {
            return new LicenseItem[size];
        }
    };
}
