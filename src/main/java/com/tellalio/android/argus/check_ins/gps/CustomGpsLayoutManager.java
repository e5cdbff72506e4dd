/*
 * Builds the single value layout of the recording screen for an activity as a singleton. The
 * layout always holds duration, distance and either average speed or average pace. Elements come
 * from GpsTagElementFactory by id, and the layout resource is always tab_custom_gps_3.
 */
package com.tellalio.android.argus.check_ins.gps;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.UnitsType;

import java.util.ArrayList;

/**
 * Picks the values of the recording screen: duration, distance, and the pace (speed for rides).
 */
public class CustomGpsLayoutManager {
    private static final CustomGpsLayoutManager INSTANCE = new CustomGpsLayoutManager();

    public static CustomGpsLayoutManager getInstance() {
        return INSTANCE;
    }

    public GpsLayoutDescriptor getLayoutDescriptor(ActivityDefinition activityDefinition, UnitsType unitsType) {
        // A missing definition or subtype becomes "", which matches neither ride keyword.
        // Lowercasing lets "Cycling" match.
        final String subtype = activityDefinition == null || activityDefinition.getSubtype() == null ? "" : activityDefinition.getSubtype().toLowerCase();
        // A substring match counts as a ride. For example, "mountain biking" contains "bik" and so
        // gets avg-speed.
        final boolean ride = subtype.contains("cycl") || subtype.contains("bik");
        GpsTagElementFactory factory = GpsTagElementFactory.getInstance();
        ArrayList<GpsTextViewHolderElement> elements = new ArrayList<>();
        elements.add(factory.getElement("duration"));
        elements.add(factory.getElement("distance"));
        elements.add(factory.getElement(ride ? "avg-speed" : "avg-pace"));
        return new GpsLayoutDescriptor(R.layout.tab_custom_gps_3, elements);
    }
}
