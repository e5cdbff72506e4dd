package com.tellalio.android.argus.api.model;

import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A tag in a text (e.g. a hashtag or a mentioned user): the tagged text and the link it opens.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class Tag extends AbstractAPIObject {

    private static final long serialVersionUID = 1L;

    public static final Creator<Tag> CREATOR = JsonParcels.creator(Tag.class);

    @JsonProperty(PROPERTY_TEXT)
    private String mText;

    @JsonProperty(PROPERTY_URL)
    private String mUrl;

    public String getText() {
        return mText;
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        JsonParcels.write(dest, this);
    }
}
