/*
 * Jackson model of a preset value for new check-ins, kept as a single string and parcelled as its
 * JSON text through JsonParcels.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Preset value a new check-in of an activity starts with (e.g. one glass of water).
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class TemplateDefinition extends AbstractAPIObject {

    private static final long serialVersionUID = 1L;

    public static final Creator<TemplateDefinition> CREATOR = JsonParcels.creator(TemplateDefinition.class);

    /**
     * Stored as text whatever the activity, so callers convert it to the number they need; null
     * when the JSON has no value key.
     */
    @JsonProperty(PROPERTY_VALUE)
    private String mValue;

    public String getValue() {
        return mValue;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        JsonParcels.write(dest, this);
    }
}
