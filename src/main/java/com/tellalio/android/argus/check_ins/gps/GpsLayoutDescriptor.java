package com.tellalio.android.argus.check_ins.gps;

import java.util.ArrayList;

/**
 * A GPS screen layout and the values its {@code DetailedValue}s show, in layout order.
 */
public class GpsLayoutDescriptor {
    private final int mLayoutId;
    private final ArrayList<GpsTextViewHolderElement> mElements;

    GpsLayoutDescriptor(int layoutId, ArrayList<GpsTextViewHolderElement> elements) {
        mLayoutId = layoutId;
        mElements = elements;
    }

    public ArrayList<GpsTextViewHolderElement> getElements() {
        return mElements;
    }

    public int getLayoutId() {
        return mLayoutId;
    }
}
