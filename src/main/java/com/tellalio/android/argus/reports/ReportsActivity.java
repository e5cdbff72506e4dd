/*
 * Screen that shows insight reports for one App. The static start method resolves the App from a
 * check-in type and packs it with a preselected month into the Intent, and onCreate reads them
 * back to build a ReportsPresenter. The activity wires views and forwards events, and it
 * implements ReportsScreen so the presenter can reach the settings fragment, reports list, scroll
 * view, caption, success dialog and main-thread scheduling. The presenter is attached in onCreate
 * and onResume and detached in onStop.
 */
package com.tellalio.android.argus.reports;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.permissions.DialogActivity;
import com.tellalio.android.argus.settings.MonthAndYear;
import com.tellalio.android.argus.settings.SettingsFragment;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.view.EdgeDetectingScrollView;

import junit.framework.Assert;

public class ReportsActivity extends FragmentActivity implements ReportsScreen {

    private static final String LOG_TAG = ReportsActivity.class.getSimpleName();

    private static final String REPORT_TYPE_KEY = "report_type";
    private static final String PRESELECTED_TIME_KEY = "preselected_time_key";

    private ReportsPresenter mPresenter;

    /**
     * The header is set up before the presenter is created, and the presenter must exist before
     * onResume or onActivityResult run, since both dereference mPresenter unconditionally.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reports);
        setUpHeader();
        setUpStateFromIntent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reattaching here pairs with the detach in onStop; on the first resume the screen was
        // already attached in onCreate, so this only reassigns the same screen.
        mPresenter.attach(this);
        mPresenter.onResume();
    }

    @Override
    protected void onStop() {
        // Detaching before the superclass call drops the presenter's reference to this screen and
        // the archive's data watchers while the screen is not visible.
        mPresenter.detach();
        super.onStop();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded; the presenter itself filters for the month picker's request
        // code and an OK result.
        mPresenter.onGenerateReportDatePickResult(requestCode, resultCode, data);
    }

    private void setUpStateFromIntent() {
        final Intent startingIntent = getIntent();
        // Both extras are put by start() as Serializable values and are cast back to their types
        // here.
        final App app = (App)startingIntent.getSerializableExtra(REPORT_TYPE_KEY);
        final MonthAndYear preselectedValue = (MonthAndYear)startingIntent.getSerializableExtra(PRESELECTED_TIME_KEY);

        mPresenter = new ReportsPresenter(app);
        // attach must come before onCreate, because the presenter's onCreate builds its settings
        // helper from the screen's context, which it only has while attached.
        mPresenter.attach(this);
        mPresenter.onCreate(preselectedValue);

        setUpGenerateButton();
    }

    private void setUpHeader() {
        TextView toolbarTitleView = (TextView) findViewById(R.id.toolbar_text_view_title);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.grey_color));

        toolbarTitleView.setText(R.string.insight_reports);

        // All three color arguments of getControlDrawable get the same black, so the back arrow is
        // tinted with a single color.
        final int BACK_BUTTON_COLOR = getResources().getColor(android.R.color.black);
        final Drawable BACK_BUTTON__DRAWABLE =
                new TintDrawableHelper(this)
                        .getControlDrawable(
                                BACK_BUTTON_COLOR,
                                BACK_BUTTON_COLOR,
                                BACK_BUTTON_COLOR,
                                R.drawable.abc_ic_ab_back_mtrl_am_alpha);

        toolbar.setNavigationIcon(BACK_BUTTON__DRAWABLE);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public SettingsFragment getSettingsFragment() {
        return (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_settings_personal);
    }

    @Override
    public RecyclerView getReportsList() {
        return (RecyclerView) findViewById(R.id.previous_reports);
    }

    @Override
    public EdgeDetectingScrollView getMainScrollView() {
        return (EdgeDetectingScrollView) findViewById(R.id.container_settings_options);
    }

    @Override
    public TextView getNoArchivedReportsCaption() {
        return (TextView) findViewById(R.id.txt_no_archived_reports);
    }

    @Override
    public void showReportSuccessfullyRequested() {
        DialogActivity.show(R.string.report_requested_success_title, R.string.report_requested_success_message);
    }

    private void setUpGenerateButton() {
        final View generateCurrentReport = findViewById(R.id.btn_generate_report);
        generateCurrentReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.generateReport();
            }
        });
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Opens the screen for the App whose expected check-in type matches activityType; the month
     * containing lastCheckInTimestamp becomes the preselected report month. An unrecognized type
     * is logged as an error and no activity is started.
     */
    public static void start(@NonNull final Context context,
                             @NonNull final String activityType,
                             final long lastCheckInTimestamp) {

        Assert.assertNotNull("context", context);
        Assert.assertNotNull("activityType", activityType);
        
        final MonthAndYear monthAndYear = new MonthAndYear(lastCheckInTimestamp);

        final Intent intent = new Intent(context, ReportsActivity.class);
        final App app = getAppForActivityType(activityType);
        if (app == null) {
            final String errorMessage = String.format(
                    "Insight report screen requested for activity of type \"%s\", which is not recognized. " +
                    "Call ignored - screen not opened. " +
                    "Implementation error?", activityType);
            Log.e(LOG_TAG, errorMessage);
        } else {
            intent.putExtra(REPORT_TYPE_KEY, app);
            intent.putExtra(PRESELECTED_TIME_KEY, monthAndYear);
            context.startActivity(intent);
        }
    }

    @Override
    public void postDelayed(final Runnable action, final int delayMillis) {
        // A new Handler on the main looper is created per call, so the action runs on the UI
        // thread after delayMillis regardless of the calling thread.
        new Handler(Looper.getMainLooper()).postDelayed(action, delayMillis);
    }

    /**
     * Linear scan over App.values() with a case-insensitive comparison; returns the first match in
     * declaration order, or null when no App expects this type.
     */
    private static App getAppForActivityType(final String activityType) {

        for (App each : App.values()) {
            if (each.getExpectedCheckinType().equalsIgnoreCase(activityType)) {
                return each;
            }
        }

        return null;
    }
}
