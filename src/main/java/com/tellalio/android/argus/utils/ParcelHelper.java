package com.tellalio.android.argus.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Writes and reads parcelables that may be null, with a leading presence flag.
 */
public final class ParcelHelper {

    private ParcelHelper() {
    }

    public static void writeNullable(Parcel dest, Parcelable value, int flags) {
        dest.writeByte((byte) (value != null ? 1 : 0));
        if (value != null) {
            dest.writeParcelable(value, flags);
        }
    }

    public static Parcelable readNullableParcelable(Parcel source, ClassLoader classLoader) {
        return source.readByte() != 0 ? source.readParcelable(classLoader) : null;
    }
}
