package com.tellalio.android.argus.reports;

import com.tellalio.android.argus.api.model.ReportData;

/**
 * Told which archived report row was tapped.
 */
public interface OnArchivedReportClickListener {

    void onClick(ReportData report);
}
