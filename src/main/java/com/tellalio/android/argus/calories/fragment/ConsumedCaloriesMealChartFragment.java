/*
 * Shows a day's calorie header: a segmented progress circle plus budget, exercise, consumed and
 * remaining figures. On attach the fragment binds to CheckInsSyncService and hands the bound
 * service to its ConsumedCaloriesMealChartController, which onCreate builds with this fragment as
 * its listener. The host sets the check-in, grouped meals and exercise calories, then calls
 * fetchData, which passes the check-in and profile to the controller and redraws at once. The
 * controller reports exercise calories back through onExerciseCaloriesUpdate, which redraws again.
 * Each redraw fills the circle and the consumed text through ConsumedCaloriesMealChartPresenter,
 * then derives the remaining figure from that consumed text.
 */
package com.tellalio.android.argus.calories.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.CaloriesCheckInDataModel;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.calories.controllers.ConsumedCaloriesMealChartController;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.view.CircleProgressSegmentedWithLegend;

import java.util.List;
import java.util.Map;

public class ConsumedCaloriesMealChartFragment extends Fragment implements ConsumedCaloriesMealChartController.CheckinServiceEventListener
{
    private static final String LOG_TAG = ConsumedCaloriesMealChartFragment.class.getSimpleName();
    private ServiceConnection mServiceConnection;
    private CheckInsSyncService mSyncService;
    private CheckIn mCheckIn;

    private TextView txtCaloriesRemaining;
    private TextView txtBudget;
    private TextView txtRemaining;
    private TextView txtConsumed;
    private TextView txtExercises;
    private CircleProgressSegmentedWithLegend mCircleProgress;
    /**
     * Built in onCreate; fetchData and both service callbacks use it without a null check, so it
     * must exist before any of them runs.
     */
    private ConsumedCaloriesMealChartController mConsumedCaloriesMealChartController;
    /**
     * Exercise calories added to the budget when computing remaining calories; stays 0 until the
     * host sets it or the controller reports a value.
     */
    private int mExerciseCalories = 0;
    /**
     * Passed unchanged to the presenter on every redraw; it is still null if setGroupedMeal was
     * never called.
     */
    private Map<String, CaloriesCheckInDataModel> mGroupedMeal;
    /**
     * Kept so the fetch can be repeated with the same profile once the service connects; null
     * until fetchData runs.
     */
    private UserProfile mUserProfile;

    public static ConsumedCaloriesMealChartFragment newInstance()
    {
        ConsumedCaloriesMealChartFragment headerFragment = new ConsumedCaloriesMealChartFragment();
        return headerFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mConsumedCaloriesMealChartController = new ConsumedCaloriesMealChartController(this);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Create the service connection if it was not assigned previously
        if (mServiceConnection == null)
        {
            mServiceConnection = new ServiceConnectionImplementation();
        }

        // BIND_AUTO_CREATE starts the service if it is not running; the connection callback
        // arrives later, so fetchData can reach the controller before it has a service.
        getActivity().bindService(new Intent(getActivity(), CheckInsSyncService.class),
                mServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT
                        | Context.BIND_IMPORTANT);
    }

    @Override
    public void onDetach()
    {
        // Unbinds only while the connection is still set; nulling it here also makes a late
        // onServiceConnected treat the fragment as detached.
        if (mServiceConnection != null)
        {
            getActivity().unbindService(mServiceConnection);
            mServiceConnection = null;
        }
        super.onDetach();
    }

    public CheckIn getCheckIn()
    {
        return mCheckIn;
    }

    /**
     * Must be set before fetchData, which hands the current check-in to the controller.
     */
    public void setCheckIn(CheckIn checkIn)
    {
        mCheckIn = checkIn;
    }

    public void setGroupedMeal(Map<String, CaloriesCheckInDataModel> groupedMeal)
    {
        mGroupedMeal = groupedMeal;
    }

    public void setExerciseCalories(int exerciseCalories)
    {
        mExerciseCalories = exerciseCalories;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState)
    {
        // The views found here are what updateUI reads and writes (it parses txtConsumed and
        // writes both remaining fields), so fetchData and the listener calls need this view
        // created first.
        View view = inflater.inflate(R.layout.cell_group_header, null);
        txtCaloriesRemaining = (TextView) view.findViewById(R.id.txtcaloriesRemaining);
        txtBudget = (TextView) view.findViewById(R.id.txtBudget);
        txtRemaining = (TextView) view.findViewById(R.id.txtRemaining);
        txtConsumed = (TextView) view.findViewById(R.id.txtConsumed);
        txtExercises = (TextView) view.findViewById(R.id.txtExercise);
        mCircleProgress = (CircleProgressSegmentedWithLegend) view.findViewById(R.id.diary_circle);
        // Start and end colors are both white, so the progress arc has no gradient.
        int white = getColor(android.R.color.white);
        this.mCircleProgress.setColorFrom(white);
        this.mCircleProgress.setColorTo(white);
        this.mCircleProgress.setBlankProgressColor(R.color.chart_dark_orange);
        this.mCircleProgress.getUpperText().setTextColor(getColor(R.color.progress_steps_text));
        this.mCircleProgress.getLowerText().setTextColor(getColor(R.color.progress_steps_text));
        this.mCircleProgress.invalidate();
        return view;
    }

    public void fetchData(final UserProfile userProfile)
    {
        // Stored first so that a later onServiceConnected repeats the fetch with this profile.
        mUserProfile = userProfile;
        mConsumedCaloriesMealChartController.setCheckin(mCheckIn);
        mConsumedCaloriesMealChartController.fetchServiceForCalories(userProfile);
        // Redraws right away with the current values; the controller's results arrive later
        // through the listener methods.
        updateUI();
    }

    @Override
    public void onExerciseCaloriesUpdate(int value)
    {
        // Called by the controller; replaces the value the host set, then redraws.
        mExerciseCalories = value;
        updateUI();
    }

    @Override
    public void onActivitiesFromSelectedDayFetched(List<ConsumedCaloriesMealChartController.ActivityStub> activityStubs)
    {}

    private void updateUI()
    {
        if (txtExercises != null)
        {
            txtExercises.setText(String.format(
                    getString(R.string.consumed_calories_meal_chart_calories_format), mExerciseCalories));
        }
        if (txtBudget != null)
        {
            txtBudget.setText(String.valueOf(CaloriesManager.getBudgetCalorie(getActivity()).intValue()));
        }
        // Must run before the parse below: the presenter is given txtConsumed, and the consumed
        // figure is read back from that view's text.
        refreshGraph();
        // Integer.parseInt throws NumberFormatException if the text is empty or not a plain
        // integer.
        int tConsumed = Integer.parseInt(txtConsumed.getText().toString());
        // Remaining is budget plus exercise minus the absolute consumed value; e.g. budget 2000,
        // exercise 300 and consumed 1500 give 800, and a consumed text of -1500 gives the same 800
        // because of Math.abs.
        int caloriesRemaining = CaloriesManager.getBudgetCalorie(getActivity()).intValue()
                + mExerciseCalories - Math.abs(tConsumed);
        txtCaloriesRemaining.setText(String.valueOf(caloriesRemaining));
        txtRemaining.setText(String.valueOf(caloriesRemaining));
    }

    void refreshGraph()
    {
       // A new presenter is created on every redraw and receives the circle, the consumed text
       // view, the budget and the grouped meals.
       ConsumedCaloriesMealChartPresenter presenter = new ConsumedCaloriesMealChartPresenter();
       presenter.present(this.mCircleProgress,this.txtConsumed,CaloriesManager.getBudgetCalorie(getActivity()),mGroupedMeal);
    }

    @ColorInt
    private int getColor(@ColorRes int colorResId)
    {
        // Resolves the color through getActivity(), so it works only while the fragment is
        // attached.
        return ContextCompat.getColor(getActivity(), colorResId);
    }


    /** Implements the {@link android.content.ServiceConnection} interface. */
    private class ServiceConnectionImplementation implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            if (mServiceConnection != null) // This protects us from doing
            // something while the fragment is
            // detached
            {
                // The cast relies on the binder coming from the CheckInsSyncService bound in
                // onAttach.
                mSyncService = ((CheckInsSyncServiceBinder) binder).getService();
                mConsumedCaloriesMealChartController.setService(mSyncService);
                // A fetch asked for before the service was connected skipped its queries.
                mConsumedCaloriesMealChartController.fetchServiceForCalories(mUserProfile);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            mConsumedCaloriesMealChartController.releaseService();
            // With the connection cleared, a later onServiceConnected on this object does nothing,
            // and onDetach finds no connection to unbind.
            mSyncService = null;
            mServiceConnection = null;
        }
    }
}
