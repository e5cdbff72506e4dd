/*
 * Shows the name of the place attached to a check-in, in a 16 sp text section. getPlaceName reads
 * the "name" entry of the check-in's place map. That name drives both the text set in refresh and
 * whether the section is shown.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import com.tellalio.android.argus.api.model.APIObject;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.check_ins.details.sections.LocationPresenter;

import java.util.List;
import java.util.Map;

/**
 * The place tagged in the check-in.
 */
public class LocationFragment extends TextSectionFragment {

    public static final String TAG = "LocationFragment";

    public LocationFragment() {
        super(16);
    }

    @Override
    public void refresh(List<ICheckIn> checkIns) {
        // The name can be null here; LocationPresenter decides how the tag text looks.
        new LocationPresenter(mTextView.getContext()).setTagText(mTextView, getPlaceName());
    }

    private String getPlaceName() {
        ICheckIn checkIn = getOldestCheckIn();
        // The place map is read only when the property exists; otherwise the name lookup sees
        // null.
        Map<String, Object> place = checkIn != null && checkIn.containsProperty(APIObject.PROPERTY_PLACE) ? checkIn.getPropertyAsMap(APIObject.PROPERTY_PLACE) : null;
        // A non-string name is turned into text with toString; a missing or null name yields null.
        return place != null && place.get("name") != null ? place.get("name").toString() : null;
    }

    @Override
    public String getDetailFragmentTag() {
        return TAG;
    }

    @Override
    public boolean shouldShowFragment() {
        return getPlaceName() != null;
    }

    @Override
    public Editability getEditability() {
        return Editability.FROM_COMPLETION_ONLY;
    }
}
