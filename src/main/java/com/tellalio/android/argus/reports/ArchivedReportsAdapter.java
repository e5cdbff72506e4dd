/*
 * Shows ArchivedReportsCollection as two-line rows built from the platform simple_list_item_2
 * layout. Once added with addDataWatcher, it redraws the whole list on each data change. Rows read
 * the collection by position, so the collection's size and order define the list. Each holder
 * keeps the report it was last bound to, and a tap forwards that object instead of looking the
 * position up again.
 */
package com.tellalio.android.argus.reports;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellalio.android.argus.api.model.ReportData;

/**
 * Rows of the archived reports: the month span covered and the creation date; a tap hands the
 * report to the click listener while clicks are enabled.
 */
public class ArchivedReportsAdapter extends RecyclerView.Adapter<ArchivedReportsAdapter.Holder>
        implements ArchivedReportsCollection.DataChangedListener {

    private final Context mContext;
    private final ArchivedReportsCollection mReports;
    private final OnArchivedReportClickListener mListener;
    /**
     * While this is false, taps are ignored but the rows stay visible and bound.
     */
    private boolean mClickItemsEnabled = true;

    public ArchivedReportsAdapter(Context context, ArchivedReportsCollection reports, OnArchivedReportClickListener listener) {
        mContext = context;
        mReports = reports;
        mListener = listener;
    }

    public void setClickItemsEnabled(boolean enabled) {
        mClickItemsEnabled = enabled;
    }

    @Override
    public void onDataChanged() {
        // The collection reports no changed ranges, so every change, whether a refresh or an
        // appended page, rebinds all rows.
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        ReportData report = mReports.get(position);
        holder.mReport = report;
        // The title is the covered span from start to end. The subtitle is the creation date
        // alone, because it passes a null end.
        holder.mTitle.setText(format(report.getFrom(), report.getTo()));
        holder.mSubtitle.setText(format(report.getCreated(), null));
    }

    /**
     * Returns empty text when the start is null. It returns one date when the end is null, and
     * otherwise a date range from formatDateRange; both include the year.
     */
    private CharSequence format(Long from, Long to) {
        if (from == null) {
            return "";
        }
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
        return to == null ? DateUtils.formatDateTime(mContext, from, flags)
                : DateUtils.formatDateRange(mContext, from, to, flags);
    }

    @Override
    public int getItemCount() {
        return mReports.size();
    }

    class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView mTitle;
        final TextView mSubtitle;
        ReportData mReport;

        Holder(View itemView) {
            super(itemView);
            mTitle = (TextView) itemView.findViewById(android.R.id.text1);
            mSubtitle = (TextView) itemView.findViewById(android.R.id.text2);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // mReport stays null until the holder is first bound, so a tap before that does
            // nothing.
            if (mClickItemsEnabled && mReport != null) {
                mListener.onClick(mReport);
            }
        }
    }
}
