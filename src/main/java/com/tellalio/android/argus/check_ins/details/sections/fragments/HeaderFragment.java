/*
 * Builds a vertical block of two text views in code: a large headline figure over a smaller date
 * line. onCreateView creates and styles both views and only then calls refresh, because refresh
 * writes into both fields. refresh reads the check-in from getOldestCheckIn, not from its list
 * argument. It shows that check-in's duration, or else its value followed by the unit of the
 * activity's first value definition. Below that it formats the start-to-end span, or else the
 * single timestamp.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.check_ins.timeline.formatters.HourAndMinutesDurationFormatter;
import com.tellalio.android.argus.check_ins.timeline.formatters.NumberFormatter;
import com.tellalio.android.argus.utils.TextUtils;

import java.util.List;

/**
 * Headline of a check-in: its duration (or else its value and unit) over its date and time span.
 */
public class HeaderFragment extends CheckinDetailFragment {

    public static final String TAG = "HeaderFragment";

    private TextView mValueView;
    private TextView mDateView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        int margin = getResources().getDimensionPixelSize(R.dimen.outer_margin_checkins);
        // The left padding uses the inner margin, while the top, right and bottom use the outer
        // margin.
        root.setPadding(getResources().getDimensionPixelSize(R.dimen.inner_margin_checkins), margin, margin, margin);
        root.setBackgroundColor(getBackgroundColor());
        mValueView = new TextView(inflater.getContext());
        mValueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 56);
        mValueView.setTypeface(TextUtils.loadTypefaceFromAssets(inflater.getContext(), getString(R.string.font_path_league_gothic_regular)));
        mDateView = new TextView(inflater.getContext());
        mDateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mValueView.setTextColor(getTextColor());
        mDateView.setTextColor(getTextColor());
        root.addView(mValueView);
        root.addView(mDateView);
        // Fills the new views at once, so the section is populated as soon as it is shown.
        refresh(getCheckIns());
        return root;
    }

    @Override
    public void refresh(List<ICheckIn> checkIns) {
        // With no check-in the views are left as created and nothing is drawn into them.
        ICheckIn checkIn = getOldestCheckIn();
        if (checkIn == null) {
            return;
        }
        // A duration wins over a value; if the check-in has neither, the headline keeps whatever
        // text it already had.
        if (checkIn.getDuration() != null) {
            mValueView.setText(new HourAndMinutesDurationFormatter().format(checkIn.getDuration()));
        } else if (checkIn.getValue() != null) {
            ActivityDefinition definition = getActivityDefinition();
            // The unit comes only from the first value definition; a missing definition, missing
            // list or empty list gives no unit.
            String unit = definition != null && definition.getValueDefinitions() != null && !definition.getValueDefinitions().isEmpty()
                    ? definition.getValueDefinitions().get(0).getUnit() : null;
            CharSequence value = new NumberFormatter().format(checkIn.getValue());
            // For example, a value formatting as "5" with unit "km" shows "5 km", and with no unit
            // it shows just "5".
            mValueView.setText(unit != null ? value + " " + unit : value);
        }
        Long start = checkIn.getStart();
        Long end = checkIn.getEnd();
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY;
        // The range format is used only when both start and end are present; otherwise the single
        // time stamp is formatted with the same date, time and weekday flags.
        mDateView.setText(start != null && end != null
                ? DateUtils.formatDateRange(getContext(), start, end, flags)
                : DateUtils.formatDateTime(getContext(), checkIn.getTimeStamp(), flags));
    }

    @Override
    public String getDetailFragmentTag() {
        return TAG;
    }

    @Override
    public boolean isAlignedToSecondLine() {
        return true;
    }
}
