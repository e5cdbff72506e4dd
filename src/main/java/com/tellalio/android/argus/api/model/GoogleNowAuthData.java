/*
 * Wraps an authorisation code so that Jackson writes it under the auth-token property. There is no
 * getter, so the value leaves the object only through JSON or the JsonParcels parcel.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Google Now authorisation code sent to, and checked by, the server.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class GoogleNowAuthData extends AbstractAPIObject {

    private static final long serialVersionUID = 1L;

    public static final Creator<GoogleNowAuthData> CREATOR = JsonParcels.creator(GoogleNowAuthData.class);

    @JsonProperty(PROPERTY_GOOGLE_NOW_AUTH_TOKEN)
    private String mAuthToken;

    /**
     * No-argument constructor used to rebuild an instance from JSON; it is private so that app
     * code must pass a code.
     */
    private GoogleNowAuthData() {
    }

    public GoogleNowAuthData(String authCode) {
        mAuthToken = authCode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        JsonParcels.write(dest, this);
    }
}
