/*
 * Holds a comment read from the server. Jackson maps it through its four annotated fields, and it
 * is parcelled through JsonParcels.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A comment on a check-in.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class Comment extends AbstractAPIObject {

    private static final long serialVersionUID = 1L;

    public static final Creator<Comment> CREATOR = JsonParcels.creator(Comment.class);

    /**
     * The id and the creation time have no getters; they are kept so that a parcel round trip or
     * re-serialisation carries them along.
     */
    @JsonProperty(PROPERTY_ID)
    private String mId;

    @JsonProperty(PROPERTY_FROM)
    private UserPointer mFrom;

    @JsonProperty(PROPERTY_COMMENT)
    private String mComment;

    /**
     * Boxed, so a missing creation time stays null rather than reading as 0.
     */
    @JsonProperty(PROPERTY_CREATED)
    private Long mCreated;

    public UserPointer getFrom() {
        return mFrom;
    }

    public String getComment() {
        return mComment;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        JsonParcels.write(dest, this);
    }
}
