/*
 * Jackson model of a share reply holding only the short link, filled through the annotated field
 * and parcelled as its JSON text via JsonParcels.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reply of a share request: the short link of the shared check-in.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class ShareResponse extends AbstractAPIObject {

    private static final long serialVersionUID = 1L;

    public static final Creator<ShareResponse> CREATOR = JsonParcels.creator(ShareResponse.class);

    /**
     * Stays null when the reply carries no short-link key; getShortLink returns it as is.
     */
    @JsonProperty(PROPERTY_SHORT_LINK)
    private String mShortLink;

    public String getShortLink() {
        return mShortLink;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        JsonParcels.write(dest, this);
    }
}
