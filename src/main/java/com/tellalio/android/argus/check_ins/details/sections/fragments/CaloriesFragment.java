/*
 * Shows the oldest check-in's calorie total in kcal and, when both active and basal figures exist,
 * a second line with those two parts. getTotal decides both the number shown and, through
 * shouldShowFragment, whether the section appears at all.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.APIObject;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.check_ins.timeline.formatters.NumberFormatter;
import com.tellalio.android.argus.utils.TextUtils;

import java.util.List;

/**
 * Calories of the check-in: the total in kcal, with its active and resting parts when known.
 */
public class CaloriesFragment extends TextSectionFragment {

    public static final String TAG = "CaloriesFragment";

    public CaloriesFragment() {
        super(18);
    }

    @Override
    public void refresh(List<ICheckIn> checkIns) {
        ICheckIn checkIn = getOldestCheckIn();
        Double total = getTotal(checkIn);
        // With no total the text view is left unchanged; shouldShowFragment hides the section in
        // this case.
        if (total == null) {
            return;
        }
        NumberFormatter formatter = new NumberFormatter();
        CharSequence text = TextUtils.createSpannable(formatter.format(Math.round(total)), getTextColor(), "kcal", getTextColor(), 0.6f, " ", null);
        // The check-in is non-null here, because getTotal returns a value only for a non-null
        // check-in.
        Double active = checkIn.getActiveCalories();
        Double basal = checkIn.getPropertyAsDouble(APIObject.PROPERTY_BASAL_CALORIES);
        if (active != null && basal != null) {
            text = android.text.TextUtils.concat(text, "\n", getString(R.string.details_calories_parts,
                    formatter.format(Math.round(active)), formatter.format(Math.round(basal))));
        }
        mTextView.setText(text);
    }

    private static Double getTotal(ICheckIn checkIn) {
        if (checkIn == null) {
            return null;
        }
        // A stored total takes precedence over the sum of the parts.
        if (checkIn.getCalories() != null) {
            return checkIn.getCalories();
        }
        Double active = checkIn.getActiveCalories();
        Double basal = checkIn.getPropertyAsDouble(APIObject.PROPERTY_BASAL_CALORIES);
        // Without a stored total, a missing part counts as zero. Active 300 with no basal gives
        // 300, and both missing gives null.
        return active == null && basal == null ? null : (active != null ? active : 0) + (basal != null ? basal : 0);
    }

    @Override
    public String getDetailFragmentTag() {
        return TAG;
    }

    @Override
    public boolean shouldShowFragment() {
        return getTotal(getOldestCheckIn()) != null;
    }
}
