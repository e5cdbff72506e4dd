/*
 * Shows one day as text between two icon-font chevron arrows. Each arrow moves the day by one in
 * its direction and redraws the text.
 */
package com.tellalio.android.argus.view;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;

import java.util.Calendar;

/**
 * Shows a day between a previous-day and a next-day arrow; the arrows step the day shown.
 */
public class DateChangerView extends LinearLayout {

    /**
     * Starts at the current date and time. Arrow steps keep the time of day and change only the
     * date.
     */
    private final Calendar mDay = Calendar.getInstance();
    private final TextView mDateView;

    public DateChangerView(Context context) {
        this(context, null);
    }

    public DateChangerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        mDateView = new TextView(context);
        mDateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mDateView.setGravity(Gravity.CENTER);
        addView(createArrow(context, "chevron_left", -1));
        // Width 0 with weight 1 gives the date text all the room left between the two arrows.
        addView(mDateView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(createArrow(context, "chevron_right", 1));
        showDay();
    }

    /**
     * days is -1 for the left arrow and +1 for the right. It is final so the click listener can
     * capture it.
     */
    private View createArrow(Context context, String icon, final int days) {
        CenteredCustomFontView arrow = new CenteredCustomFontView(context);
        arrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        arrow.setText(MaterialDesignIconMap.getInstance().get(icon));
        arrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding to DAY_OF_MONTH rolls into the previous or next month and year when
                // needed.
                mDay.add(Calendar.DAY_OF_MONTH, days);
                showDay();
            }
        });
        return arrow;
    }

    private void showDay() {
        // Formats the weekday, date and year in the device's locale and date style.
        mDateView.setText(DateUtils.formatDateTime(getContext(), mDay.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR));
    }
}
