/*
 * Lists the durations of a check-in's splits under a heading, one numbered line each, in a 16 sp
 * text section. getSplits reads the splits property of the oldest check-in. That list both fills
 * the text in refresh and decides, by being non-empty, whether the section is shown.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.APIObject;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.check_ins.timeline.formatters.DurationFormatter;

import java.util.List;
import java.util.Map;

/**
 * The time of each kilometre (or mile) of a GPS activity, from its "splits" (seconds each).
 */
public class SplitFragment extends TextSectionFragment {

    public static final String TAG = "SplitFragment";

    public SplitFragment() {
        super(16);
    }

    @Override
    public void refresh(List<ICheckIn> checkIns) {
        List<Object> splits = getSplits();
        // The heading is always set, even when there are no splits.
        StringBuilder text = new StringBuilder(getString(R.string.details_splits));
        DurationFormatter formatter = new DurationFormatter();
        for (int i = 0; splits != null && i < splits.size(); i++) {
            Object split = splits.get(i);
            // Each split may be a map carrying a duration entry or a bare number of seconds;
            // anything else yields no usable duration.
            Object seconds = split instanceof Map ? ((Map<?, ?>) split).get(APIObject.PROPERTY_DURATION) : split;
            if (seconds instanceof Number) {
                // Numbering follows list position, so a skipped entry leaves a gap. For example,
                // if the second entry has no number, the lines read 1 and 3.
                text.append('\n').append(i + 1).append(".  ").append(formatter.format((Number) seconds));
            }
        }
        mTextView.setText(text);
    }

    private List<Object> getSplits() {
        ICheckIn checkIn = getOldestCheckIn();
        // The property is read as a list only when it is present; otherwise the result is null.
        return checkIn != null && checkIn.containsProperty(APIObject.PROPERTY_SPLITS) ? checkIn.<Object>getPropertyAsList(APIObject.PROPERTY_SPLITS) : null;
    }

    @Override
    public String getDetailFragmentTag() {
        return TAG;
    }

    @Override
    public boolean shouldShowFragment() {
        List<Object> splits = getSplits();
        return splits != null && !splits.isEmpty();
    }
}
