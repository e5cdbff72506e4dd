/*
 * Turns a Jackson-mapped object into one Parcel string and back, using the shared JSON
 * ObjectMapper. The models pair write, called from writeToParcel, with the Creator from creator,
 * whose read consumes exactly that one string, so a class using both must write nothing else into
 * the parcel.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.tellalio.android.argus.utils.ObjectMapperProvider;

import java.io.IOException;
import java.lang.reflect.Array;

/**
 * Parcels a Jackson-mapped model as its JSON text.
 */
final class JsonParcels {

    private JsonParcels() {
    }

    static void write(Parcel dest, Object object) {
        try {
            dest.writeString(ObjectMapperProvider.getSharedJsonInstance().writeValueAsString(object));
        } catch (IOException e) {
            // Failures become unchecked so that writeToParcel keeps the signature Parcelable
            // requires; the cause is kept.
            throw new IllegalStateException("Could not parcel " + object.getClass().getName(), e);
        }
    }

    static <T> T read(Parcel source, Class<T> type) {
        try {
            return ObjectMapperProvider.getSharedJsonInstance().readValue(source.readString(), type);
        } catch (IOException e) {
            throw new IllegalStateException("Could not unparcel " + type.getName(), e);
        }
    }

    static <T> Parcelable.Creator<T> creator(final Class<T> type) {
        return new Parcelable.Creator<T>() {
            @Override
            public T createFromParcel(Parcel source) {
                return read(source, type);
            }

            @SuppressWarnings("unchecked")
            @Override
            public T[] newArray(int size) {
                // Reflection is needed because a generic T[] cannot be created directly; the array
                // really has the given component type.
                return (T[]) Array.newInstance(type, size);
            }
        };
    }
}
