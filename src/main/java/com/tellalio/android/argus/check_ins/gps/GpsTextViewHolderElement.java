package com.tellalio.android.argus.check_ins.gps;

import com.tellalio.android.argus.utils.ApplicationContextProvider;

/**
 * A value a GPS screen can show: its decorator id and its caption.
 */
public class GpsTextViewHolderElement {
    private final String mId;
    private final int mDescriptionId;

    GpsTextViewHolderElement(String id, int descriptionId) {
        mId = id;
        mDescriptionId = descriptionId;
    }

    public String getId() {
        return mId;
    }

    public String getDescription() {
        return ApplicationContextProvider.getApplicationContext().getString(mDescriptionId);
    }
}
