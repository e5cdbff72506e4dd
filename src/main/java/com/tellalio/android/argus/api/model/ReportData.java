/*
 * Jackson model of a report entry with nullable from, to and created numbers plus a URL, read-only
 * after mapping and parcelled as JSON text.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An emailed insight report: the period it covers (ms), where it can be opened and when it was made.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class ReportData extends AbstractAPIObject {

    private static final long serialVersionUID = 1L;

    public static final Creator<ReportData> CREATOR = JsonParcels.creator(ReportData.class);

    /**
     * Boxed Long, so a key missing from the JSON stays null instead of becoming 0; callers must
     * check before unboxing, as for mTo and mCreated.
     */
    @JsonProperty(PROPERTY_FROM)
    private Long mFrom;

    @JsonProperty(PROPERTY_TO)
    private Long mTo;

    @JsonProperty(PROPERTY_URL)
    private String mUrl;

    @JsonProperty(PROPERTY_CREATED)
    private Long mCreated;

    public Long getFrom() {
        return mFrom;
    }

    public Long getTo() {
        return mTo;
    }

    public String getUrl() {
        return mUrl;
    }

    public Long getCreated() {
        return mCreated;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        JsonParcels.write(dest, this);
    }
}
