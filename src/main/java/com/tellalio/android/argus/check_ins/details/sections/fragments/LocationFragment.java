package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellalio.android.argus.api.model.APIObject;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.check_ins.details.sections.LocationPresenter;

import java.util.List;
import java.util.Map;

/**
 * The place tagged in the check-in.
 */
public class LocationFragment extends CheckinDetailFragment {

    public static final String TAG = "LocationFragment";

    private TextView mTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTextView = newTextSection(inflater.getContext(), 16);
        refresh(getCheckIns());
        return mTextView;
    }

    @Override
    public void refresh(List<ICheckIn> checkIns) {
        new LocationPresenter(mTextView.getContext()).setTagText(mTextView, getPlaceName());
    }

    private String getPlaceName() {
        ICheckIn checkIn = getOldestCheckIn();
        Map<String, Object> place = checkIn != null && checkIn.containsProperty(APIObject.PROPERTY_PLACE) ? checkIn.getPropertyAsMap(APIObject.PROPERTY_PLACE) : null;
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
