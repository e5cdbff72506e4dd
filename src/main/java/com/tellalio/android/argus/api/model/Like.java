/*
 * Holds, as a Jackson model, the single "from" user of a like, read from its JSON field and
 * parcelled as that same JSON text through JsonParcels.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A like of a check-in: who liked it.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class Like extends AbstractAPIObject {

    private static final long serialVersionUID = 1L;

    public static final Creator<Like> CREATOR = JsonParcels.creator(Like.class);

    /**
     * Filled by Jackson through the field itself, since getter and setter detection is off and
     * there is no setter.
     */
    @JsonProperty(PROPERTY_FROM)
    private UserPointer mFrom;

    public UserPointer getFrom() {
        return mFrom;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        JsonParcels.write(dest, this);
    }
}
