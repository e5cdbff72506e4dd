/*
 * Builds and fills the insights list rows for sleep check-ins, along with the empty-list view and
 * the text for unsynced items. createView builds each row in code and returns a SleepViewHolder
 * with four text views. renderView later casts the holder back and fills or clears those views, so
 * any holder passed to it must come from createView. Dates and times are formatted in the time
 * zone stored with each check-in, not the device's.
 */
package com.tellalio.android.argus.main_menu;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.check_ins.timeline.formatters.HourAndMinutesDurationFormatter;
import com.tellalio.android.argus.check_ins.timeline.formatters.PercentageFormatter;
import com.tellalio.android.argus.insights.CheckInListViewBinder;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Rows of the sleep history: the night's date, bed and wake-up time, duration and efficiency,
 * in the time zone the night was recorded in.
 */
public class SleepTimeCheckInListViewBinder implements CheckInListViewBinder {

    private static final long serialVersionUID = 1L;

    private final HourAndMinutesDurationFormatter mDurationFormatter = new HourAndMinutesDurationFormatter();
    private final PercentageFormatter mEfficiencyFormatter = new PercentageFormatter();

    @Override
    public View createListEmptyView(LayoutInflater inflater, ViewGroup parent) {
        TextView view = new TextView(inflater.getContext());
        // Fills the parent so the centred text sits in the middle of the empty list area.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setGravity(Gravity.CENTER);
        // 32 dp converted to pixels for the current screen density.
        int padding = dp(inflater.getContext(), 32);
        view.setPadding(padding, padding, padding, padding);
        view.setText(R.string.insights_sleep_reports_empty);
        return view;
    }

    @Override
    public Drawable createSeparatorDrawable(Context context) {
        return null;
    }

    @Override
    public CharSequence getUnsyncedItemsText(Context context, int count) {
        // count is passed twice: once to choose the plural form and once as the format argument.
        // For example, 3 selects the "other" form with 3 filled in.
        return context.getResources().getQuantityString(R.plurals.insights_sleep_reports_unsynced, count, count);
    }

    @Override
    public CheckInViewHolder createView(LayoutInflater inflater, ViewGroup parent) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // AbsListView.LayoutParams because the row becomes a child of a list view.
        root.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int padding = dp(context, 16);
        // Vertical padding is half the horizontal padding: 16 dp at the sides, 8 dp at the top and
        // bottom.
        root.setPadding(padding, padding / 2, padding, padding / 2);
        SleepViewHolder holder = new SleepViewHolder(root);
        holder.dateView = new TextView(context);
        holder.dateView.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(holder.dateView);
        LinearLayout line = new LinearLayout(context);
        root.addView(line);
        // The times view gets weight 1 and takes all spare width, which pushes duration and
        // efficiency, at their natural widths, to the right end of the line.
        holder.timesView = addText(line, 1f);
        holder.durationView = addText(line, 0f);
        holder.efficiencyView = addText(line, 0f);
        holder.efficiencyView.setPadding(padding, 0, 0, 0);
        return holder;
    }

    @Override
    public void renderView(ICheckIn checkIn, CheckInViewHolder viewHolder) {
        SleepViewHolder holder = (SleepViewHolder) viewHolder;
        // A null check-in clears every field, so a recycled row never shows the previous night's
        // values.
        if (checkIn == null) {
            holder.dateView.setText(null);
            holder.timesView.setText(null);
            holder.durationView.setText(null);
            holder.efficiencyView.setText(null);
            return;
        }
        TimeZone timeZone = checkIn.countDateTimeZone().toTimeZone();
        // New formats are built per call because each one is set to the current check-in's zone
        // below.
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
        // This time format follows the user's 12- or 24-hour setting.
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(holder.rootView.getContext());
        dateFormat.setTimeZone(timeZone);
        timeFormat.setTimeZone(timeZone);
        // Without an end time, the timestamp is used as the end. The date shown is the end's date,
        // so a night from 23:00 to 07:00 is listed under the second day.
        long end = checkIn.getEnd() != null ? checkIn.getEnd() : checkIn.getTimeStamp();
        holder.dateView.setText(dateFormat.format(new Date(end)));
        // The time range appears only when the start is known, for example "23:10 – 06:45";
        // otherwise the view is cleared.
        holder.timesView.setText(checkIn.getStart() != null
                ? timeFormat.format(new Date(checkIn.getStart())) + " \u2013 " + timeFormat.format(new Date(end)) : null);
        holder.durationView.setText(checkIn.getDuration() != null ? mDurationFormatter.format(checkIn.getDuration()) : null);
        holder.efficiencyView.setText(checkIn.getValue() != null ? mEfficiencyFormatter.format(checkIn.getValue()) : null);
    }

    private static TextView addText(LinearLayout line, float weight) {
        TextView view = new TextView(line.getContext());
        // Width 0 with a positive weight lets the LinearLayout share out spare width by weight;
        // weight 0 keeps wrap_content.
        view.setLayoutParams(new LinearLayout.LayoutParams(weight > 0 ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, weight));
        line.addView(view);
        return view;
    }

    private static int dp(Context context, int dp) {
        // applyDimension returns float pixels and the cast truncates them. For example, 16 dp at
        // density 1.5 gives 24 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    private static class SleepViewHolder extends CheckInViewHolder {
        TextView dateView;
        TextView timesView;
        TextView durationView;
        TextView efficiencyView;

        SleepViewHolder(View rootView) {
            super(rootView);
        }
    }
}
