/*
 * Base of the two-double parcelables: writeToParcel writes the first value, then the second, and
 * creator builds the matching Parcelable.Creator from a constructor reference.
 */
package com.tellalio.matlab;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.function.BiFunction;
import java.util.function.IntFunction;

/**
 * A value of two doubles that the motion processor hands to the screens; it travels as the two
 * doubles in order.
 */
abstract class TwoDoubles implements Parcelable {
    private final double mFirst;
    private final double mSecond;

    TwoDoubles(double first, double second) {
        mFirst = first;
        mSecond = second;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(mFirst);
        dest.writeDouble(mSecond);
    }

    static <T> Creator<T> creator(final BiFunction<Double, Double, T> create, final IntFunction<T[]> newArray) {
        return new Creator<T>() {
            @Override
            public T createFromParcel(Parcel in) {
                // Java evaluates arguments left to right, so the first read feeds the first
                // constructor parameter, matching the write order; subclass constructors must take
                // their values in the order they pass to super.
                return create.apply(in.readDouble(), in.readDouble());
            }

            @Override
            public T[] newArray(int size) {
                return newArray.apply(size);
            }
        };
    }
}
