/*
 * Wraps the class-loader overload of Parcel.readArrayList, hiding its unchecked and deprecation
 * warnings, so callers get a typed list.
 */
package oss.common;

import android.os.Parcel;

import java.util.ArrayList;

public final class ParcelHelper {

    /**
     * Reads a list written by Parcel.writeList, its items loaded through this package's class
     * loader. Null for a list written as null.
     */
    @SuppressWarnings({"unchecked", "deprecation"})
    public static <T> ArrayList<T> readArrayList(Parcel parcel) {
        return parcel.readArrayList(ParcelHelper.class.getClassLoader());
    }
}
