/*
 * Base for stats sections whose subclasses supply their elements and colour, while the constructor
 * fixes the tag and grid type. fillData first lets StatsFragment put the check-ins, then adds the
 * elements, grid type and background colour under StatsFragment's keys. shouldShowFragment needs
 * an activity definition and passes the same element list to isEnable.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.check_ins.details.sections.descriptors.CheckInFragmentsDescriptor;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A stats section with its own tag, fixed elements, grid type and colour; shown when the check-in
 * has one of the elements.
 */
abstract class FixedStatsFragment extends StatsFragment {

    private final String mTag;
    private final String mType;

    FixedStatsFragment(String tag, String type) {
        mTag = tag;
        mType = type;
    }

    abstract StatElement[] getElementArray();

    abstract int getColor(ActivityDefinition activity);

    /**
     * Returns a fresh ArrayList on each call, because putParcelableArrayList requires an
     * ArrayList.
     */
    private ArrayList<StatElement> getElements() {
        return new ArrayList<>(Arrays.asList(getElementArray()));
    }

    @Override
    public String getDetailFragmentTag() {
        return mTag;
    }

    @Override
    public void fillData(@NonNull Bundle bundle, @NonNull CheckInFragmentsDescriptor detailDescriptor) {
        super.fillData(bundle, detailDescriptor);
        bundle.putParcelableArrayList(ELEMENTS, getElements());
        bundle.putString(TYPE_KEY, mType);
        // getActivityDefinition reads the check-ins from getArguments(), not from bundle, so the
        // colour matches the check-ins just written only when bundle is this fragment's own
        // arguments.
        bundle.putInt(BACKGROUND_COLOR, getColor(getActivityDefinition()));
    }

    @Override
    public boolean shouldShowFragment() {
        // Short-circuits when there is no activity definition, so isEnable is reached only with a
        // non-null one.
        return getActivityDefinition() != null && isEnable(getCheckIns(), getElements(), getActivityDefinition());
    }
}
