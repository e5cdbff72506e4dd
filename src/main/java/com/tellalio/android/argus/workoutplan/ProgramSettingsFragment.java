/*
 * Builds the screen for the current program's schedule and saves the chosen weekdays. onCreateView
 * creates every view in code. Without a program it shows only a button that opens
 * PlanRecommendationActivity. With a program it shows the program name, that button, one checkbox
 * per weekday and a save button. save reads the boxes kept in mDays and writes the day list into
 * the stored settings. It then sends the schedule through ProgramEngine and, on success, opens the
 * download screen and leaves this fragment.
 */
package com.tellalio.android.argus.workoutplan;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.APIObject;
import com.tellalio.android.argus.calories.common.BaseFragment;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgram;
import com.tellalio.android.argus.workoutplan.globals.ProgramEngine;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansPreferences;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Edits the workout days of the user's program schedule, saves the schedule on the server and
 * then downloads the program. Days are Calendar day numbers (Sunday = 1). "Choose a program" opens
 * the recommendation, where a program is chosen, changed or cancelled.
 */
public class ProgramSettingsFragment extends BaseFragment {

    /**
     * Set through setPlannedProgram before save runs. When true, save stores a fresh start date
     * and sends the schedule with POST even if a schedule id already exists.
     */
    private boolean mPlannedProgram;
    /**
     * Weekday checkboxes in Sunday-to-Saturday order, filled by onCreateView and read by save. The
     * list stays empty when there is no program.
     */
    private final List<CheckBox> mDays = new ArrayList<CheckBox>();

    /** True when the program was just chosen, so a new schedule is created. */
    public void setPlannedProgram(boolean plannedProgram) {
        mPlannedProgram = plannedProgram;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final TPUserSettings settings = WorkoutPlansPreferences.getInstance().getTPUserSettings();
        final DataProgram program = settings.getProg();
        // 16 dp in pixels: at a density of 2.0 this gives 32 px of padding on each side.
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, pad);
        Button button = new Button(getActivity());
        button.setText(R.string.workout_settings_choose_program);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), PlanRecommendationActivity.class));
            }
        });
        if (program != null) {
            TextView name = new TextView(getActivity());
            name.setText(program.programName);
            content.addView(name);
            // A running program is changed or cancelled through the recommendation's cards.
            content.addView(button);
            // From here on, button is a new save button. The choose button was already added
            // above, and the single addView after the if adds whichever button is current.
            button = new Button(getActivity());
            TextView daysTitle = new TextView(getActivity());
            daysTitle.setText(R.string.workout_settings_days);
            content.addView(daysTitle);
            String[] dayNames = new DateFormatSymbols().getWeekdays();
            // The running schedule's days, for example "[2, 4, 6]", start ticked.
            String scheduled = settings.getScheduleDays();
            // Cleared so that a recreated view does not keep the boxes of an earlier view in the
            // list that save reads.
            mDays.clear();
            for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
                CheckBox box = new CheckBox(getActivity());
                // getWeekdays is indexed by the Calendar constants 1 to 7, and index 0 is unused.
                box.setText(dayNames[day]);
                box.setTag(day);
                // A substring test on the stored list text. It works because every day number has
                // one digit, so "[1, 7]" ticks Sunday and Saturday.
                box.setChecked(scheduled != null && scheduled.contains(String.valueOf(day)));
                mDays.add(box);
                content.addView(box);
            }
            button.setText(R.string.workout_settings_save);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    save();
                }
            });
        }
        content.addView(button);
        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.addView(content);
        return scrollView;
    }

    /**
     * Stores the days and the upload flag in the preferences before the network call, then sends
     * the schedule. If no day is ticked, it returns without storing anything or telling the user.
     */
    private void save() {
        // Tags are read in box order, so ticking Thursday and Monday gives [2, 5].
        List<Integer> days = new ArrayList<Integer>();
        for (CheckBox box : mDays) {
            if (box.isChecked()) {
                days.add((Integer) box.getTag());
            }
        }
        if (days.isEmpty()) {
            return;
        }
        TPUserSettings settings = WorkoutPlansPreferences.getInstance().getTPUserSettings();
        // Stored as List.toString text, such as "[2, 5]", which is the same form onCreateView
        // tests against.
        settings.setScheduleDays(days.toString());
        // A new schedule starts now, in epoch milliseconds; an existing schedule keeps its stored
        // start date.
        if (mPlannedProgram || settings.getScheduleId() == null) {
            settings.setScheduleStartDate(System.currentTimeMillis());
        }
        settings.setUpload(true);
        WorkoutPlansPreferences.getInstance().setTPUserSettings(settings);
        // Uses the same test as the start date: POST creates a schedule, and PUT updates the one
        // whose id is stored.
        String method = mPlannedProgram || settings.getScheduleId() == null ? "POST" : "PUT";
        ProgramEngine.getInstance().postToServer(method, new ProgramEngine.POSTListener() {
            @Override
            public void success(APIObject scheduleID) {
                // The reply can arrive after the user has left this screen, and getActivity could
                // not be used then.
                if (!ContextUtils.isAttachedToNotFinishing(ProgramSettingsFragment.this)) {
                    return;
                }
                startActivity(new Intent(getActivity(), SettingsProgamsDownloadActivity.class));
                // When hosted by WorkoutPlanActivity, pop is called on the parent; anywhere else,
                // the hosting activity is finished.
                if (getParent() instanceof WorkoutPlanActivity) {
                    getParent().pop();
                } else {
                    getActivity().finish();
                }
            }

            @Override
            public void failure(Exception error) {
                // A failure keeps the settings already stored above, with upload still set to
                // true.
                if (ContextUtils.isAttachedToNotFinishing(ProgramSettingsFragment.this)) {
                    ToastUtils.makeErrorToast(getActivity(), getString(R.string.errorTitle), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
