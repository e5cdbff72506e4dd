/*
 * The recorder's splits page, which turns cumulative distance and duration from step-counter
 * batches into one line per completed kilometre, or per mile for imperial profiles. mSplits is the
 * adapter's backing list and grows only by appending. mLastSplitDuration holds the end time of the
 * latest split, so each line shows only that split's own time. The list view and an empty-state
 * text are added to the shared layout's container, and the accuracy indicator is hidden.
 */
package com.tellalio.android.argus.check_ins.gps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.check_ins.timeline.formatters.DurationFormatter;
import com.tellalio.matlab.MotionProcessorLocation;
import com.tellalio.matlab.MotionProcessorStepCounterDetail;

import java.util.ArrayList;

/**
 * Splits page of the recorder: the time of every kilometre (mile in imperial units).
 */
public class SplitsFragment extends AbstractMotionProcessorFragment {
    /**
     * Metres in one international mile.
     */
    private static final double METRES_PER_MILE = 1609.344;

    private final ArrayList<String> mSplits = new ArrayList<>();
    private final DurationFormatter mDurationFormatter = new DurationFormatter();
    /**
     * Kilometre splits are used until a profile arrives.
     */
    private double mSplitLength = 1000;
    /**
     * Cumulative end time of the last emitted split; each new line shows the difference from it.
     */
    private double mLastSplitDuration;
    private ArrayAdapter<String> mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_motion_processor, container, false);
        ViewGroup content = (ViewGroup) rootView.findViewById(R.id.abstract_dynamic_gps_inflater_fragment_container);
        ListView listView = new ListView(inflater.getContext());
        TextView emptyView = new TextView(inflater.getContext());
        emptyView.setText(R.string.gps_splits_empty);
        emptyView.setGravity(android.view.Gravity.CENTER);
        content.addView(listView);
        content.addView(emptyView);
        listView.setEmptyView(emptyView);
        // The adapter wraps mSplits directly, so appending to the list plus notifyDataSetChanged
        // updates the view.
        mAdapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, mSplits);
        listView.setAdapter(mAdapter);
        rootView.findViewById(R.id.location_accuracy_indicator).setVisibility(View.GONE);
        container.setTag(rootView);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onRetrieved(UserProfile userProfile) {
        super.onRetrieved(userProfile);
        // Only the split length changes; splits already emitted keep their old length.
        mSplitLength = userProfile.getUnitsOrDefault() == UnitsType.IMPERIAL ? METRES_PER_MILE : 1000;
    }

    @Override
    public void onNewMotionProcessorStepCounterDetails(double totalStepsCount, MotionProcessorStepCounterDetail[] newStepCounterDetails) {
        super.onNewMotionProcessorStepCounterDetails(totalStepsCount, newStepCounterDetails);
        if (newStepCounterDetails == null) {
            return;
        }
        for (MotionProcessorStepCounterDetail detail : newStepCounterDetails) {
            // The while loop emits several splits when one detail crosses more than one boundary.
            // The distance > 0 check also guards the division below. For example, with 1000 m
            // splits, distance 2500 and duration 750, it emits split 1 ending at 300 and split 2
            // ending at 600, then stops because 3000 > 2500.
            while (detail.distance >= (mSplits.size() + 1) * mSplitLength && detail.distance > 0) {
                // The split's end time is interpolated by the distance run at the current average speed.
                double end = detail.duration * ((mSplits.size() + 1) * mSplitLength) / detail.distance;
                // The line shows the split number and the time since the previous split's end.
                mSplits.add((mSplits.size() + 1) + ".  " + mDurationFormatter.format(end - mLastSplitDuration, null));
                mLastSplitDuration = end;
            }
        }
        // Details can arrive before the view exists; the list still grows, and the adapter picks
        // the lines up when it is created.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onNewMotionProcessorLocations(MotionProcessorLocation[] newLocations) {
    }

    @Override
    public void onLocationAccuracyChanged(float accuracy) {
    }

    @Override
    public boolean showDescription() {
        return false;
    }

    /** The splits page shows no value holders, so a new value layout leaves it as it is. */
    @Override
    public void changeLayout(int layoutId) {
    }

    @Override
    public void updateLocationAccuracy(float accuracy) {
    }
}
