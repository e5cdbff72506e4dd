/*
 * Holds one app's archived reports, fetched through ReportRequester over a time range from 0 to a
 * cutoff, and notifies watchers after each successful load. loadLatest uses the current time as
 * the cutoff and replaces the list. loadOlder uses one millisecond before the last held report's
 * creation time and appends. Failures leave the list untouched and go only to the optional failure
 * listener.
 */
package com.tellalio.android.argus.reports;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.ReportData;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.utils.span_range.TimeSpanRange;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's archived reports of one app, newest first: loadLatest reloads them, loadOlder adds
 * those created before the oldest one held.
 */
public class ArchivedReportsCollection {

    public interface DataChangedListener {
        void onDataChanged();
    }

    private final App mApp;
    private final UserProfile mUserProfile;
    private final List<ReportData> mReports = new ArrayList<>();
    private final List<DataChangedListener> mWatchers = new ArrayList<>();
    /**
     * Only its onAPIRequestFailure is ever called; successes are reported through the watchers
     * instead.
     */
    private API.OnAPIAsyncResponse<List<ReportData>> mFailureListener;
    /**
     * True from the start of a request until its callback arrives. It drops overlapping loadOlder
     * calls, but a loadLatest still goes ahead.
     */
    private boolean mLoading;

    public ArchivedReportsCollection(App app, UserProfile userProfile) {
        mApp = app;
        mUserProfile = userProfile;
    }

    public void addDataWatcher(DataChangedListener watcher) {
        mWatchers.add(watcher);
    }

    public void clearDataWatchers() {
        mWatchers.clear();
    }

    public void setFailureListener(API.OnAPIAsyncResponse<List<ReportData>> failureListener) {
        mFailureListener = failureListener;
    }

    public void loadLatest() {
        load(System.currentTimeMillis(), true);
    }

    public void loadOlder() {
        if (!mReports.isEmpty()) {
            // The last element is taken as the oldest report, so paging depends on the order in
            // which responses list them. A last report with no creation time stops paging
            // altogether.
            Long created = mReports.get(mReports.size() - 1).getCreated();
            if (created != null) {
                // For example, if the last report was created at 5000 ms, the next range is
                // TimeSpanRange(0, 4999).
                load(created - 1, false);
            }
        }
    }

    public boolean isEmpty() {
        return mReports.isEmpty();
    }

    public int size() {
        return mReports.size();
    }

    public ReportData get(int position) {
        return mReports.get(position);
    }

    private void load(long before, final boolean replace) {
        if (mLoading && !replace) {
            return;
        }
        mLoading = true;
        new ReportRequester(mApp, new TimeSpanRange(0L, before)).retrieveArchivedReports(mUserProfile,
                new API.OnAPIAsyncResponse<List<ReportData>>() {
                    @Override
                    public void onAPIRequestSuccess(APIRequest<List<ReportData>> request, List<ReportData> response) {
                        mLoading = false;
                        if (replace) {
                            // The list is cleared only once a refresh has succeeded, so a failed
                            // refresh keeps the rows already shown.
                            mReports.clear();
                        }
                        for (ReportData report : response) {
                            // Reports whose URL is already held are skipped, so overlapping pages
                            // do not duplicate rows. A report with a null URL never matches and is
                            // always added.
                            if (!contains(report)) {
                                mReports.add(report);
                            }
                        }
                        // Iterating over a copy lets a watcher add or clear watchers during
                        // notification without a ConcurrentModificationException.
                        for (DataChangedListener watcher : new ArrayList<>(mWatchers)) {
                            watcher.onDataChanged();
                        }
                    }

                    @Override
                    public void onAPIRequestFailure(APIRequest<List<ReportData>> request, APIException exception) {
                        mLoading = false;
                        if (mFailureListener != null) {
                            mFailureListener.onAPIRequestFailure(request, exception);
                        }
                    }
                });
    }

    /**
     * Compares by URL only. A held report with a null URL matches nothing.
     */
    private boolean contains(ReportData report) {
        for (ReportData each : mReports) {
            if (each.getUrl() != null && each.getUrl().equals(report.getUrl())) {
                return true;
            }
        }
        return false;
    }
}
