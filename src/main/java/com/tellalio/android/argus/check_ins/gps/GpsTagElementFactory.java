/*
 * Registers the GPS screen values once, in a singleton, keyed by their ids, and returns them on
 * request.
 */
package com.tellalio.android.argus.check_ins.gps;

import com.tellalio.android.argus.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The values a GPS screen can show, by id.
 */
public class GpsTagElementFactory {
    private static final GpsTagElementFactory INSTANCE = new GpsTagElementFactory();
    /**
     * Keys are the elements' ids, which are the same strings CustomGpsLayoutManager asks for.
     */
    private final Map<String, GpsTextViewHolderElement> mElements = new HashMap<>();

    private GpsTagElementFactory() {
        add(new GpsTextViewHolderElement("duration", R.string.layout_duration));
        add(new GpsTextViewHolderElement("distance", R.string.gps_element_distance));
        add(new GpsTextViewHolderElement("avg-pace", R.string.gps_element_avg_pace));
        add(new GpsTextViewHolderElement("avg-speed", R.string.gps_element_avg_speed));
    }

    private void add(GpsTextViewHolderElement element) {
        // A repeated id would replace the earlier element.
        mElements.put(element.getId(), element);
    }

    public static GpsTagElementFactory getInstance() {
        return INSTANCE;
    }

    public GpsTextViewHolderElement getElement(String name) {
        // An unregistered name yields null, as HashMap.get does.
        return mElements.get(name);
    }
}
