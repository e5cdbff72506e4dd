/*
 * Drives the reports screen: loads the logged-in user's profile, fills the settings fragment with
 * editable personal fields and a report-month row, shows archived reports in a paged list, and
 * sends new-report requests for the chosen month. The expected order is attach, onCreate, then the
 * asynchronous onRetrieved, which builds the archive collection and sets up fields and list if a
 * screen is attached. onResume finishes that setup when the profile arrived while detached, and
 * otherwise reattaches the archive's watchers and reloads it. The screen field is the shared
 * state: detach nulls it, and the API callbacks and delayed reload skip their UI work then.
 */
package com.tellalio.android.argus.reports;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.ReportData;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.check_ins.sql.CheckInsDatabase;
import com.tellalio.android.argus.fragments.OptionsFragment;
import com.tellalio.android.argus.settings.MonthAndYear;
import com.tellalio.android.argus.settings.MonthPickerActivity;
import com.tellalio.android.argus.settings.SettingsFragment;
import com.tellalio.android.argus.settings.SettingsHelper;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.exceptions.ExceptionHandlerResolver;
import com.tellalio.android.argus.view.EdgeDetectingScrollView;

import java.util.List;

import junit.framework.Assert;

import org.solovyev.android.views.llm.LinearLayoutManager;

public class ReportsPresenter implements UserProfileRetriever.UserRetrieveListener {
    
    private static final String LOG_TAG = ReportsPresenter.class.getSimpleName();

    /**
     * Delay in milliseconds between a successful new-report request and the archive reload: 5000
     * ms is five seconds.
     */
    private static final int DELAY_TO_RELOAD_REPORTS_MS = 5000;

    private final App app;

    /**
     * Null while detached; getContext() returns null in that state too, so code reading either
     * must run while attached.
     */
    private ReportsScreen screen;

    private UserProfileRetriever mUserProfileRetriever;
    private SettingsHelper settingsHelper;

    /**
     * Created in onRetrieved, so it stays null until the profile has been retrieved.
     */
    private ArchivedReportsCollection archivedReports;
    /**
     * Non-null once the list has been set up; onResume uses this to tell whether setup already
     * happened.
     */
    private ArchivedReportsAdapter mAdapter;

    private MonthAndYear preselectedValue;
    /**
     * Starts at the current month and is replaced by the preselected month when the month row is
     * built, then by each picked month.
     */
    private SelectedMonth selectedMonth = new SelectedMonth();

    public ReportsPresenter(@NonNull final App app) {
        super();
        Assert.assertNotNull("app", app);
        this.app = app;
    }

    @Override
    public void onRetrieved(@NonNull final UserProfile profile) {
        archivedReports = new ArchivedReportsCollection(app, settingsHelper.getUserProfile());
        setUpUserData(preselectedValue);
        setUpArchivedReportsList();
    }

    public void attach(@NonNull final ReportsScreen screen) {
        Assert.assertNotNull("screen", screen);
        this.screen = screen;
    }

    public void detach() {
        // Null before the profile was retrieved. Clearing the watchers keeps loads that finish
        // while the screen is away from updating the adapter and caption.
        if (archivedReports != null) {
            archivedReports.clearDataWatchers();
        }
        screen = null;
    }

    public void generateReport() {
        // The check also marks the gender row as required, so a tap without a gender shows the
        // error instead of sending a request.
        if (!hasGender()) {
            return;
        }
        // Uses the month currently held by selectedMonth, which is the current month if the month
        // row was never built.
        final ReportRequester requester = new ReportRequester(app, selectedMonth.selectedValue);
        requester.requestNewReport(settingsHelper.getUserProfile(), createGenerateReportCallback());
    }

    public void onGenerateReportDatePickResult(final int requestCode,
                                               final int resultCode,
                                               final Intent data) {
        // Only month picker results with RESULT_OK change the selection; cancellations and other
        // request codes are ignored.
        if (requestCode == MonthPickerActivity.REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                final MonthAndYear monthAndYear = MonthAndYear.fromIntent(data);
                if (monthAndYear == null) {
                    Log.e(LOG_TAG, "Date picker dialog did not pass any results, even though user seems to have tapped OK. Implementation error?");
                } else {
                    selectedMonth.setValue(monthAndYear);
                }
            }
        }
    }

    private void setUpUserData(final MonthAndYear firstValue) {
        // Does nothing while detached; onResume calls this again once a screen is attached and the
        // list is still missing.
        if (isAttached()) {
            final SettingsFragment settings = screen.getSettingsFragment();

            if (settings == null) {
                Log.e(LOG_TAG, "Fragment was not present in the screen's layout!");
            } else {
                settingsHelper.addEditableFullName(settings);
                settingsHelper.addEditableEmail(settings);
                settingsHelper.addBirthDay(settings);
                settingsHelper.addGender(settings);
                settings.setOnOptionValueChangeListener(new OptionsFragment.OnOptionValueChangeListener() {
                    @Override
                    public void onOptionValueChanged(final OptionsFragment fragment, final int optionId,
                                                     final Object oldValue, final Object newValue) {
                        // Every option change goes to the settings helper first; only a gender
                        // change additionally saves the profile and retries loading the archive.
                        settingsHelper.onOptionValueChanged(fragment, optionId, oldValue, newValue);
                        // The archive waits for the gender its request needs.
                        if (optionId == SettingsHelper.OPTION_ID_PERSONAL_GENDER && isAttached()) {
                            mUserProfileRetriever.trySaveProfile((Activity) getContext());
                            loadArchivedReports();
                        }
                    }

                    @Override
                    public boolean onOptionValueLaunchUri(final OptionsFragment fragment, final int optionId, final Uri launchUri) {
                        return settingsHelper.onOptionValueLaunchUri(fragment, optionId, launchUri);
                    }
                });
                // Option id under which the month row is added; its clicks are handled by the
                // listener set on the returned view below.
                final int arbitraryLargeOptionId = 1024;
                View view = settings.addOptionWithTextValue(arbitraryLargeOptionId,
                        true,
                        getContext().getString(R.string.reports_month_of_report_headline),
                        firstValue.toFormattedString(),
                        Uri.EMPTY);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        openMonthPicker();
                    }
                });
                final View selectedDate = view.findViewById(R.id.text_view_value);
                if (selectedDate instanceof TextView) {
                    TextView selectedDateTextView = (TextView)selectedDate;
                    // A failed color lookup is swallowed, leaving the value in the fragment's
                    // default color.
                    try {
                        selectedDateTextView.setTextColor(
                                ContextCompat.getColor(screen.getContext(), R.color.report_selected_month));
                    } catch (Throwable t) {
                        // Ignored - the default color of the settings view stays.
                    }
                    // Binding the text view makes it show the current selection at once.
                    selectedMonth.setTextView(selectedDateTextView);
                }
                selectedDate.requestFocus();

                // Replaces the current-month default with the preselected month and shows it in
                // the row.
                selectedMonth.setValue(firstValue);
            }

        }
    }

    private void openMonthPicker() {
        // Months come from the local check-in database for this App; an empty list keeps the
        // picker closed.
        final List<MonthAndYear> monthsToPickFrom = getAvailableMonths();
        if (monthsToPickFrom.isEmpty()) {
            final String errorMessage =
                    "No available months detected. It should never happen - there must have been at least one checkin that could be included in an insights report. " +
                    "Otherwise we wouldn't be able to navigate to this screen at all. " +
                    "Month picker not opened so as to prevent a crash." +
                    "Most likely an implementation error";
            Log.e(LOG_TAG, errorMessage);
        } else {
            final Context context = screen.getContext();
            // MonthPickerActivity needs an Activity to start for a result; its answer returns
            // through the activity's onActivityResult to onGenerateReportDatePickResult.
            if (context instanceof Activity) {
                MonthPickerActivity.startForResult((Activity) context, monthsToPickFrom, null);
            } else {
                Log.w(LOG_TAG, "Context of the screen is not an Activity - month picker not opened");
            }
        }
    }

    private List<MonthAndYear> getAvailableMonths() {
        final CheckInsDatabase database = new CheckInsDatabase();
        return database.getAvailableCheckins(app);
    }

    private boolean isAttached() {
        return screen != null;
    }

    /**
     * Needs an attached screen: the settings helper is created from getContext(), which is null
     * otherwise. Profile retrieval ends asynchronously in onRetrieved.
     */
    public void onCreate(final MonthAndYear preselectedValue) {
        this.preselectedValue = preselectedValue;

        settingsHelper = new SettingsHelper(getContext());
        mUserProfileRetriever = new UserProfileRetriever(settingsHelper);
        mUserProfileRetriever.setRetrieveListener(this);
        mUserProfileRetriever.retrieve(UserProfileSources.LOGGED);
    }

    public void onResume() {
        setClickPreviousItemsEnabled(true);
        // detach() dropped the archive's watchers: they come back with the screen, which is brought up
        // to date (a reload while it was away was skipped).
        if (mAdapter != null) {
            // An existing adapter means setup already ran, so only the watchers and the data are
            // refreshed.
            watchArchivedReports();
            loadArchivedReports();
        } else if (archivedReports != null && isAttached()) {
            // The profile arrived while detached, so the fields and list are set up now.
            setUpUserData(preselectedValue);
            setUpArchivedReportsList();
        }
    }

    /**
     * Loads the archive once the profile has the gender that report requests need; until then the
     * gender row asks for it.
     */
    private void loadArchivedReports() {
        if (hasGender()) {
            archivedReports.loadLatest();
        }
    }

    /** Whether the profile has a gender; the gender row is marked as required while it has none. */
    private boolean hasGender() {
        // Reads the screen and the settings fragment's view unconditionally, so callers must be
        // attached and the fragment must have its view; the gender row is found by its radio
        // container id.
        final boolean known = settingsHelper.getUserProfile().getGender() != null;
        final View genderRow = screen.getSettingsFragment().getView().findViewById(R.id.option_radio_container_id);
        ((TextView) genderRow.findViewById(R.id.text_view_name))
                .setError(known ? null : getContext().getText(R.string.error_field_required));
        return known;
    }

    private void setUpArchivedReportsList() {
        if (!isAttached()) {
            return;
        }
        final RecyclerView list = screen.getReportsList();

        // Vertical, non-reversed layout manager from the llm library rather than the support one.
        final LinearLayoutManager layoutManager =
                new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        list.setLayoutManager(layoutManager);

        // Clicking an archived report hands it to onArchivedReportClicked, which shares it.
        mAdapter = new ArchivedReportsAdapter(getContext(), archivedReports, new OnArchivedReportClickListener() {
            @Override
            public void onClick(final ReportData archivedReport) {
                onArchivedReportClicked(archivedReport);
            }
        });
        list.setAdapter(mAdapter);

        // Reaching the bottom of the outer scroll view pages in older archived reports.
        screen.getMainScrollView()
                .setOnBottomReachedListener(new EdgeDetectingScrollView.OnBottomReachedListener() {
                    @Override
                    public void onBottomReached() {
                        archivedReports.loadOlder();
                    }
                });

        watchArchivedReports();
        // Failures of archive loads go to this listener; loaded data reaches the screen through
        // the watchers.
        archivedReports.setFailureListener(createFailedToFetchPreviousReportsCallback());

        // Loads only if the gender is known; otherwise the gender row shows the required error and
        // the gender change listener loads later.
        loadArchivedReports();
    }

    private void watchArchivedReports() {
        // Clearing first lets this run again from onResume without stacking duplicate watchers.
        archivedReports.clearDataWatchers();
        archivedReports.addDataWatcher(mAdapter);
        archivedReports.addDataWatcher(new ArchivedReportsCollection.DataChangedListener() {
            @Override
            public void onDataChanged() {
                // Recomputed on each data change: an empty archive shows the caption, any entry
                // hides it.
                updateNoArchivedReportsCaption(
                        archivedReports.isEmpty() ?
                                ArchivedReportsListState.NO_DATA
                                :
                                ArchivedReportsListState.DATA_PRESENT);
            }
        });
    }

    private void updateNoArchivedReportsCaption(final ArchivedReportsListState state) {
        final TextView noArchivedReportsCaption = screen.getNoArchivedReportsCaption();
        switch (state) {
            case DATA_PRESENT:
                noArchivedReportsCaption.setVisibility(View.GONE);
                break;
            case NO_DATA:
            case NO_DATA_DUE_TO_FAILURE:
                // Both empty states show the caption and differ only in its text: NO_DATA says
                // none were generated, NO_DATA_DUE_TO_FAILURE says they could not be loaded.
                noArchivedReportsCaption.setText(
                        state == ArchivedReportsListState.NO_DATA ?
                                R.string.no_prior_reports_generated
                                :
                                R.string.no_prior_reports_could_be_loaded);
                noArchivedReportsCaption.setVisibility(View.VISIBLE);
                break;
        }
    }

    private Context getContext() {
        // Null while detached, so callers must not rely on a context in that state.
        return isAttached() ? screen.getContext() : null;
    }

    private void setClickPreviousItemsEnabled(final boolean enabled) {
        if (mAdapter != null) {
            mAdapter.setClickItemsEnabled(enabled);
        }
    }

    private void onArchivedReportClicked(final ReportData archivedReport) {
        // Clicks stay disabled while the report is shared, so repeated taps do not start several
        // shares; onResume enables them again when the screen returns.
        mAdapter.setClickItemsEnabled(false);
        final ArchivedReportSharer sharer =
                new ArchivedReportSharer(screen.getContext(), app);
        sharer.share(archivedReport);
    }

    private void apiFailed(final APIRequest<List<ReportData>> request, final APIException exception) {
        // Only a FragmentActivity context can be handed to the exception resolver; with any other
        // context the failure is not reported.
        if (screen.getContext() instanceof FragmentActivity) {
            ExceptionHandlerResolver.resolveApiFailure((FragmentActivity) screen.getContext(),
                    request,
                    exception,
                    null);

        }
    }

    private API.OnAPIAsyncResponse<List<ReportData>> createFailedToFetchPreviousReportsCallback() {
        return new API.OnAPIAsyncResponse<List<ReportData>>() {
            @Override
            public void onAPIRequestSuccess(final APIRequest<List<ReportData>> request,
                                            final List<ReportData> response) {
            }

            @Override
            public void onAPIRequestFailure(final APIRequest<List<ReportData>> request,
                                            final APIException exception) {
                if (isAttached()) {
                    apiFailed(request, exception);
                    // Reports already shown stay visible; the failure caption appears only when no
                    // reports are loaded at all.
                    if (archivedReports.isEmpty()) {
                        updateNoArchivedReportsCaption(ArchivedReportsListState.NO_DATA_DUE_TO_FAILURE);
                    }
                }
            }
        };
    }

    private API.OnAPIAsyncResponse<List<ReportData>> createGenerateReportCallback() {
        return new API.OnAPIAsyncResponse<List<ReportData>>() {
            @Override
            public void onAPIRequestSuccess(final APIRequest<List<ReportData>> request,
                                            final List<ReportData> response) {
                if (isAttached()) {
                    // The archive is reloaded after DELAY_TO_RELOAD_REPORTS_MS rather than
                    // immediately, while the success dialog is shown at once.
                    reloadReportsListAfter(DELAY_TO_RELOAD_REPORTS_MS);
                    screen.showReportSuccessfullyRequested();
                }
            }

            @Override
            public void onAPIRequestFailure(final APIRequest<List<ReportData>> request,
                                            final APIException exception) {
                if (isAttached()) {
                    apiFailed(request, exception);
                }
            }
        };
    }

    private void reloadReportsListAfter(final int milis) {
        screen.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delay can outlast the screen, so attachment is checked when the runnable
                // runs, not when it is posted.
                if (isAttached()) {
                    archivedReports.loadLatest();
                }
            }
        }, milis);
    }

    private enum ArchivedReportsListState {
        DATA_PRESENT, NO_DATA, NO_DATA_DUE_TO_FAILURE
    }

    /**
     * Holds the month a new report is requested for and mirrors it into the bound text view, if
     * any, so the value survives until a view is bound.
     */
    private class SelectedMonth {
        private TextView view;
        private MonthAndYear selectedValue = MonthAndYear.now();

        public void setValue(MonthAndYear value) {
            selectedValue = value;
            if (view != null) {
                view.setText(value.toFormattedString());
            }
        }

        /**
         * Binding writes the current value into the new view, so a month set before the row
         * existed is still displayed.
         */
        public void setTextView(TextView textView) {
            view = textView;
            setValue(selectedValue);
        }
    }

}
