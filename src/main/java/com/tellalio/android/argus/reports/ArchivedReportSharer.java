/*
 * Puts the report URL into a plain-text ACTION_SEND intent with the insight-reports string as
 * subject. It then opens that intent through a chooser with the same title, so the user picks the
 * target app.
 */
package com.tellalio.android.argus.reports;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ReportData;

/**
 * Shares the link of an archived report through the system chooser.
 */
public class ArchivedReportSharer {

    private final Context mContext;

    public ArchivedReportSharer(Context context, App app) {
        mContext = context;
    }

    public void share(ReportData report) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.insight_reports))
                .putExtra(Intent.EXTRA_TEXT, report.getUrl());
        Intent chooser = Intent.createChooser(send, mContext.getString(R.string.insight_reports));
        // A non-activity context cannot start the chooser without FLAG_ACTIVITY_NEW_TASK.
        if (!(mContext instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mContext.startActivity(chooser);
    }
}
