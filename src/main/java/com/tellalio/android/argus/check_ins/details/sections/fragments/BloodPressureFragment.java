/*
 * Shows the oldest check-in's systolic and diastolic readings as one large rounded figure followed
 * by the unit. onCreateView inflates the layout, adds a centred text view in the section colours
 * and font, and fills it through refresh. shouldShowFragment requires both readings to be present,
 * which also guards the formatting in refresh.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.utils.TextUtils;

import java.util.List;

/**
 * Systolic over diastolic pressure of the check-in, in mmHg.
 */
public class BloodPressureFragment extends CheckinDetailFragment {

    public static final String TAG = "BloodPressureFragment";
    /**
     * These are property names read through getPropertyAsDouble.
     */
    private static final String SYSTOLIC = "systolic";
    private static final String DIASTOLIC = "diastolic";

    private TextView mValueView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.fragment_blood_pressure, container, false);
        root.setBackgroundColor(getBackgroundColor());
        mValueView = new TextView(inflater.getContext());
        mValueView.setGravity(Gravity.CENTER);
        // The size is set in pixels because getDimension already returns pixels.
        mValueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fragment_weight_value_text_size));
        mValueView.setTypeface(TextUtils.loadTypefaceFromAssets(inflater.getContext(), getString(R.string.font_path_league_gothic_regular)));
        root.addView(mValueView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        refresh(getCheckIns());
        return root;
    }

    @Override
    public void refresh(List<ICheckIn> checkIns) {
        ICheckIn checkIn = getOldestCheckIn();
        // Passing shouldShowFragment means both Doubles are non-null, so unboxing them in
        // Math.round cannot throw; otherwise the text is left empty.
        if (checkIn != null && shouldShowFragment()) {
            // Example: 119.6 and 79.4 become "120/79".
            String pressure = Math.round(checkIn.getPropertyAsDouble(SYSTOLIC)) + "/" + Math.round(checkIn.getPropertyAsDouble(DIASTOLIC));
            // The unit is passed with a scale of 0.5 and a space separator, both in the section
            // text colour.
            mValueView.setText(TextUtils.createSpannable(pressure, getTextColor(), "mmHg", getTextColor(), 0.5f, " ", null));
        }
    }

    @Override
    public String getDetailFragmentTag() {
        return TAG;
    }

    @Override
    public boolean shouldShowFragment() {
        ICheckIn checkIn = getOldestCheckIn();
        return checkIn != null && checkIn.getPropertyAsDouble(SYSTOLIC) != null && checkIn.getPropertyAsDouble(DIASTOLIC) != null;
    }
}
