/*
 * Draws a bar chart from the y values of the oldest check-in's first chart entry. getValues pulls
 * the numbers out of the loosely typed charts property. refresh hands them to the inner BarsView
 * and invalidates it, and shouldShowFragment hides the section when no numbers are found.
 * onCreateView must run before refresh, because refresh writes into mBarsView; it also colours the
 * view's paint with the section text colour.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tellalio.android.argus.api.model.APIObject;
import com.tellalio.android.argus.api.model.ICheckIn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Bar chart of the check-in's first chart series (its "charts" y values, e.g. the sleep depth of
 * each epoch of a night).
 */
public class BarGraphFragment extends CheckinDetailFragment {

    public static final String TAG = "BarGraphFragment";

    private BarsView mBarsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBarsView = new BarsView(inflater.getContext());
        mBarsView.setBackgroundColor(getBackgroundColor());
        mBarsView.mPaint.setColor(getTextColor());
        // The view has a fixed height of 160 dp converted to pixels; for example, a density of 2.0
        // gives 320 px.
        mBarsView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (160 * getResources().getDisplayMetrics().density)));
        refresh(getCheckIns());
        return mBarsView;
    }

    @Override
    public void refresh(List<ICheckIn> checkIns) {
        // The argument is not read here; the values come from the check-ins stored in the fragment
        // arguments.
        mBarsView.mValues = getValues();
        mBarsView.invalidate();
    }

    private List<Number> getValues() {
        ICheckIn checkIn = getOldestCheckIn();
        List<Object> charts = checkIn != null && checkIn.containsProperty(APIObject.PROPERTY_CHARTS) ? checkIn.getPropertyAsList(APIObject.PROPERTY_CHARTS) : null;
        ArrayList<Number> values = new ArrayList<>();
        // An unexpected shape yields fewer or no values rather than an error. This covers no
        // charts, an empty list, a first entry that is not a map, y that is not a list, and
        // non-numeric items.
        if (charts != null && !charts.isEmpty() && charts.get(0) instanceof Map) {
            Object y = ((Map<?, ?>) charts.get(0)).get(APIObject.PROPERTY_SLEEPTIME_Y_AXIS);
            if (y instanceof List) {
                for (Object value : (List<?>) y) {
                    if (value instanceof Number) {
                        values.add((Number) value);
                    }
                }
            }
        }
        return values;
    }

    @Override
    public String getDetailFragmentTag() {
        return TAG;
    }

    @Override
    public boolean shouldShowFragment() {
        // Recomputes the values from the arguments, so this works before the view exists.
        return !getValues().isEmpty();
    }

    private static class BarsView extends View {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private List<Number> mValues = new ArrayList<>();

        BarsView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Bars are scaled to the largest value. When that maximum is zero or less, including
            // an empty list, nothing is drawn, which also avoids dividing the width by a size of
            // zero.
            double max = 0;
            for (Number value : mValues) {
                max = Math.max(max, value.doubleValue());
            }
            if (max <= 0) {
                return;
            }
            // Each value gets an equal slot of the inner width. The bar fills 80% of the slot, at
            // least 1 px, leaving a gap before the next one.
            float width = (float) (getWidth() - getPaddingLeft() - getPaddingRight()) / mValues.size();
            float height = getHeight() - getPaddingTop() - getPaddingBottom();
            for (int i = 0; i < mValues.size(); i++) {
                float left = getPaddingLeft() + i * width;
                // The top is set by the value's share of the maximum: with a height of 100, value
                // 3 and max 4, the top sits 25 px below the top padding.
                float top = getPaddingTop() + (float) (height * (1 - mValues.get(i).doubleValue() / max));
                canvas.drawRect(left, top, left + Math.max(1f, width * 0.8f), getPaddingTop() + height, mPaint);
            }
        }
    }
}
