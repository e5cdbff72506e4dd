/*
 * Lets the presenter reach the screen's views and context, and schedule delayed work on it,
 * without depending on the concrete screen class.
 */
package com.tellalio.android.argus.reports;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.tellalio.android.argus.settings.SettingsFragment;
import com.tellalio.android.argus.view.EdgeDetectingScrollView;

/**
 * The reports screen as seen by {@link ReportsPresenter}.
 */
public interface ReportsScreen {

    SettingsFragment getSettingsFragment();

    RecyclerView getReportsList();

    EdgeDetectingScrollView getMainScrollView();

    TextView getNoArchivedReportsCaption();

    void showReportSuccessfullyRequested();

    Context getContext();

    void postDelayed(Runnable action, int delayMillis);
}
