/*
 * Jackson model of a share-message reply holding one message string, which has no setter and is
 * filled only by Jackson through the annotated field; it parcels as JSON text.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reply of a share-message request: the text to share with the short link.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class ShareGetMessageResponse extends AbstractAPIObject {

    private static final long serialVersionUID = 1L;

    public static final Creator<ShareGetMessageResponse> CREATOR = JsonParcels.creator(ShareGetMessageResponse.class);

    /**
     * Stays null when the reply has no message key.
     */
    @JsonProperty(PROPERTY_MESSAGE)
    private String mMessage;

    public String getMessage() {
        return mMessage;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        JsonParcels.write(dest, this);
    }
}
