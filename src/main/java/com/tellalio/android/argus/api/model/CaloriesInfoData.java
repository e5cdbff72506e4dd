package com.tellalio.android.argus.api.model;

import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * How a nutrient is measured: its unit ("g", "mg", "%", ...) and its daily reference value.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class CaloriesInfoData extends AbstractAPIObject {

    private static final long serialVersionUID = 1L;

    public static final Creator<CaloriesInfoData> CREATOR = JsonParcels.creator(CaloriesInfoData.class);

    @JsonProperty(PROPERTY_UNIT)
    private String mUnit;
    @JsonProperty(PROPERTY_DRV)
    private String mDrv;

    public String getUnit() {
        return mUnit;
    }

    /** Daily reference value, as a number in text. */
    public String getDrv() {
        return mDrv;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        JsonParcels.write(dest, this);
    }
}
