/*
 * Makes OnTimeSpanRangeChangedListener instances for the insights screen's time-span switch. Each
 * listener either lets the switch work freely or passes every call to a
 * MainActivityOnTimeSpanRangeControllerChangeListener built with the factory's upgrade package.
 * The factory holds only that package id. Each of the three callbacks checks
 * PaidFeaturesPolicyProvider again on every call, rather than once in create.
 */
package com.tellalio.android.argus.main_menu;

import android.app.Activity;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.insights.InsightsStatisticsFragment;
import com.tellalio.android.argus.utils.span_range.MonthSpanRangeController;
import com.tellalio.android.argus.utils.span_range.OnTimeSpanRangeChangedListener;
import com.tellalio.android.argus.utils.span_range.TimeSpanRangeController;
import com.tellalio.android.argus.utils.span_range.WeekSpanRangeController;
import com.tellalio.android.argus.utils.span_range.YearSpanRangeController;

import hell.views.Checkable;

/**
 * Builds the insights time-span policy: users with the paid app or premium status may pick every
 * time span; everyone else keeps the default span, sees locked labels and is asked to upgrade.
 * The choice is made at each call, so a change of premium status applies at once.
 */
public final class TimeSpanChangeListenerFactory {

    /**
     * Fixed for the factory's lifetime and handed to every locked delegate that create builds.
     */
    private final String mUpgradePackageId;

    /**
     * Private, so instances come only from promptingUpgradeTo.
     */
    private TimeSpanChangeListenerFactory(String upgradePackageId) {
        mUpgradePackageId = upgradePackageId;
    }

    /** @param upgradePackageId the store package offered to users whose time spans are locked */
    public static TimeSpanChangeListenerFactory promptingUpgradeTo(String upgradePackageId) {
        return new TimeSpanChangeListenerFactory(upgradePackageId);
    }

    public OnTimeSpanRangeChangedListener create(final Resources resources) {
        // One locked delegate per created listener, built up front even for unlocked users so it
        // is ready if their status changes.
        final OnTimeSpanRangeChangedListener locked = new MainActivityOnTimeSpanRangeControllerChangeListener(mUpgradePackageId);
        return new OnTimeSpanRangeChangedListener() {
            @Override
            public boolean shouldChangeTimeSpanRangeController(Activity activity, InsightsStatisticsFragment fragment,
                                                               @Nullable TimeSpanRangeController controller) {
                // Unlocked users may switch to any controller; otherwise the locked delegate
                // decides and may refuse.
                return isUnlocked(activity) || locked.shouldChangeTimeSpanRangeController(activity, fragment, controller);
            }

            @Override
            public void onChangeTimeSpanRangeController(Activity activity, InsightsStatisticsFragment fragment,
                                                        @Nullable TimeSpanRangeController controller) {
                // Unlocked users need no follow-up on a change; only the locked path reacts.
                if (!isUnlocked(activity)) {
                    locked.onChangeTimeSpanRangeController(activity, fragment, controller);
                }
            }

            @Override
            public void setupTimeSpanRangeViewForController(Activity activity, InsightsStatisticsFragment fragment,
                                                            @Nullable TimeSpanRangeController controller, Checkable view) {
                // When locked, the delegate sets up the view. When unlocked, only TextView-based
                // views get a plain label; other Checkable views are left as they are.
                if (!isUnlocked(activity)) {
                    locked.setupTimeSpanRangeViewForController(activity, fragment, controller, view);
                } else if (view instanceof TextView) {
                    setPlainLabel(resources, controller, (TextView) view);
                }
            }
        };
    }

    private static boolean isUnlocked(Activity activity) {
        return PaidFeaturesPolicyProvider.from(activity).shouldUnlockTimeSpans();
    }

    private static void setPlainLabel(Resources resources, @Nullable TimeSpanRangeController controller, TextView view) {
        CharSequence label = null;
        // Only week, month and year controllers have a label; a null or other controller leaves
        // the view's text untouched.
        if (controller instanceof WeekSpanRangeController) {
            label = resources.getString(R.string.insights_span_week);
        } else if (controller instanceof MonthSpanRangeController) {
            label = resources.getString(R.string.insights_span_month);
        } else if (controller instanceof YearSpanRangeController) {
            label = resources.getString(R.string.insights_span_year);
        }
        if (label != null) {
            // A ToggleButton replaces its text with textOn or textOff whenever its checked state
            // changes. Both are set to the label, or toggling would bring back the old text.
            if (view instanceof ToggleButton) {
                ((ToggleButton) view).setTextOn(label);
                ((ToggleButton) view).setTextOff(label);
            }
            view.setText(label);
        }
    }
}
