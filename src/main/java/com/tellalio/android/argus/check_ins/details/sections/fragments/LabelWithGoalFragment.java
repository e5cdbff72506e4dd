/*
 * Shows a check-in's amount as a label and, when the activity has a positive default goal, as
 * "value of goal" with a horizontal progress bar. refresh and shouldShowFragment both go through
 * getAmount, so the section is shown exactly when refresh has a number to draw. The amount is the
 * check-in's value, or else its steps property.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.APIObject;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.check_ins.timeline.formatters.NumberFormatter;

import java.util.List;

/**
 * The check-in's value against the daily goal of its activity (for example steps of 10000).
 */
public class LabelWithGoalFragment extends CheckinDetailFragment {

    public static final String TAG = "LabelWithGoalFragment";

    private TextView mLabelView;
    private ProgressBar mProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(getBackgroundColor());
        mLabelView = newTextSection(inflater.getContext(), 24);
        // Passing the horizontal progress bar style attribute gives a bar rather than a spinner.
        mProgressBar = new ProgressBar(inflater.getContext(), null, android.R.attr.progressBarStyleHorizontal);
        int margin = getResources().getDimensionPixelSize(R.dimen.outer_margin_checkins);
        mProgressBar.setPadding(margin, 0, margin, margin);
        root.addView(mLabelView);
        root.addView(mProgressBar);
        refresh(getCheckIns());
        return root;
    }

    @Override
    public void refresh(List<ICheckIn> checkIns) {
        ICheckIn checkIn = getOldestCheckIn();
        // A null amount leaves the label and bar untouched.
        Double amount = getAmount(checkIn);
        if (amount == null) {
            return;
        }
        // Rounds to a whole number for display and for the bar, for example 7432.6 becomes 7433.
        long value = Math.round(amount);
        ActivityDefinition definition = getActivityDefinition();
        // A missing definition or missing goal counts as goal 0, which selects the no-goal branch.
        int goal = definition != null && definition.getGoal() != null ? definition.getGoal().getDefault() : 0;
        NumberFormatter formatter = new NumberFormatter();
        if (goal > 0) {
            mLabelView.setText(getString(R.string.details_value_of_goal, formatter.format(value), formatter.format(goal)));
            mProgressBar.setMax(goal);
            // Progress is capped at the goal, so with value 12000 and goal 10000 the bar shows
            // full at 10000. The cast to int is safe after the cap, since goal is an int.
            mProgressBar.setProgress((int) Math.min(value, goal));
        } else {
            mLabelView.setText(formatter.format(value));
            // With no goal only the plain number is shown, and the bar is removed from layout.
            mProgressBar.setVisibility(View.GONE);
        }
    }

    private static Double getAmount(ICheckIn checkIn) {
        if (checkIn == null) {
            return null;
        }
        // An explicit value takes precedence; the steps property is used only when the value is
        // null.
        return checkIn.getValue() != null ? checkIn.getValue() : checkIn.getPropertyAsDouble(APIObject.PROPERTY_STEPS);
    }

    @Override
    public String getDetailFragmentTag() {
        return TAG;
    }

    @Override
    public boolean shouldShowFragment() {
        // Uses the same lookup as refresh, so the section is hidden whenever refresh would return
        // early.
        return getAmount(getOldestCheckIn()) != null;
    }
}
