/*
 * Shows a date-changer view as one section of the check-in details. Its background colour comes
 * from the activity definition through a resolver and is applied to the view whenever the colour
 * is asked for.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellalio.android.argus.check_ins.details.DetailsBackgroundColorResolver;
import com.tellalio.android.argus.view.DateChangerView;

public class DateChangerFragment extends CheckinDetailFragment {
    public static final String TAG = "DateChangerFragment";
    public static final String CHECK_IN_KEY = "CHECK_IN_KEY";

    /**
     * The arguments bundle is left empty. CHECK_IN_KEY is not filled in here.
     */
    public static DateChangerFragment newInstance() {
        DateChangerFragment checkInDetailsFragment = new DateChangerFragment();
        Bundle arguments = new Bundle();
        checkInDetailsFragment.setArguments(arguments);
        return checkInDetailsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built in code instead of being inflated, so container and savedInstanceState
        // go unused.
        return new DateChangerView(inflater.getContext());
    }

    @Override
    public int getBackgroundColor() {
        // Before onCreateView has run, getView is null and only the colour is returned. Later
        // calls also repaint the existing view.
        int backgroundColor = DetailsBackgroundColorResolver.getBackgroundColor(getActivityDefinition());
        View view = getView();
        if(view != null) {
            view.setBackgroundColor(backgroundColor);
        }
        return backgroundColor;
    }

    @Override
    public String getDetailFragmentTag() {
        return TAG;
    }

    @Override
    public boolean isAlignedToSecondLine() {
        return false;
    }
}
