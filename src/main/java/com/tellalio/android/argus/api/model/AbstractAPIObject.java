/*
 * Base for API model classes: it gives them the shared Jackson mapper, logs JSON keys they have no
 * field for instead of failing, and omits null fields when they are serialized.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcelable;

import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public abstract class AbstractAPIObject implements APIObject, Serializable, Parcelable {

    private final static String LOG_TAG = "AbstractJSONObject";

    protected static final ObjectMapper getSharedObjectMapper() {

        return ObjectMapperProvider.getSharedJsonInstance();

    }

    /**
     * used with @JsonAnySetter to handle unknown properties
     * keys and values of which are passed by Jackson
     */
    @JsonAnySetter
    protected void handleUnknownJsonKeyValuePair(String key, Object value) {

        // Logs a warning naming the concrete subclass and the key; the value itself is not stored.
        Class<?> clazz = this.getClass();
        final String description = String.format("Object of class \"%s\" does not handle property for key \"%s\"", clazz.getCanonicalName(), key);

        Log.w(LOG_TAG, description);

    }

    @Override
    public int describeContents() {
        // Returning 0 declares no file descriptors in the parcel; concrete subclasses still have
        // to supply writeToParcel.
        return 0;
    }

}
