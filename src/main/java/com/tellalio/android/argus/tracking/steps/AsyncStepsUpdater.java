/*
 * Stores the day's "steps" check-in in the background: it reads the check-in already stored for
 * that day, merges it with the new count and 5-minute spans, and hands the result to
 * CheckInsSyncService as an insert or update. The merged count and spans are returned so the
 * caller can continue counting from them. The stored data can hold more than the new data, for
 * example when the counter was reset, so each count keeps the larger value.
 */
package com.tellalio.android.argus.tracking.steps;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Pair;

import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.check_ins.CheckInsCursor;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.sql.CheckInsDatabase;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.ICheckInsSyncService;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Writes the day's "steps" check-in (count, span, 5-minute profile under "spans") over the one stored for that day.
 * The stored check-in may hold more (steps counted before the counter was reset); the result is then the larger
 * count and the merged profile, which the caller keeps.
 */
public class AsyncStepsUpdater extends AsyncTask<Void, Void, Pair<Integer, SortedMap<Long, StepSpanData>>> {
    private static final String LOG_TAG = "AsyncStepsUpdater";
    private static final String PROPERTY_SPANS = "spans";

    private final Context mContext;
    private final long mDay;
    private final long mStart;
    private final long mEnd;
    private final int mSteps;
    private final SortedMap<Long, StepSpanData> mSpans;
    private final boolean mLive;

    public AsyncStepsUpdater(Context context, ICheckInsSyncService syncService, long day, long start, long end, int steps,
                             SortedMap<Long, StepSpanData> spans, boolean live) {
        // The application context is kept so the task holds no activity or service context.
        mContext = context.getApplicationContext();
        mDay = day;
        mStart = start;
        mEnd = end;
        mSteps = steps;
        // Copied so later changes by the caller do not reach the background thread.
        mSpans = spans == null ? null : new TreeMap<>(spans);
        mLive = live;
    }

    @Override
    protected Pair<Integer, SortedMap<Long, StepSpanData>> doInBackground(Void... params) {
        ICheckIn stored = null;
        // Looks up the stored "steps" check-in for mDay; only the first row is used.
        CheckInsCursor cursor = new CheckInsDatabase(mContext).queryByTypeAndDay("steps", null, mDay);
        try {
            if (cursor.getCount() > 0) {
                stored = cursor.getObjectAtPosition(0);
            }
        } finally {
            cursor.close();
        }
        // Keyed by each span's end timestamp, oldest first, so spans are encoded in time order.
        SortedMap<Long, StepSpanData> spans = new TreeMap<>(new TimestampComparator());
        if (mSpans != null) {
            spans.putAll(mSpans);
        }
        int steps = mSteps;
        CheckIn checkIn;
        if (stored != null) {
            checkIn = CheckIn.toMutable(stored);
            // The stored check-in is updated in place with its version raised by one.
            checkIn.setVersion(stored.getVersion() + 1);
            if (stored.getValue() != null) {
                // Keeps the larger total; 5000 stored and 1200 counted since a reset gives 5000.
                steps = Math.max(steps, stored.getValue().intValue());
            }
            List<Object> storedSpans = stored.getPropertyAsList(PROPERTY_SPANS);
            if (storedSpans != null) {
                for (Object storedSpan : storedSpans) {
                    StepSpanData span = ObjectMapperProvider.getSharedJsonInstance().convertValue(storedSpan, StepSpanData.class);
                    // Spans with the same end are merged by keeping the larger count: own 40
                    // against stored 55 keeps the stored span; stored spans with new ends are
                    // added.
                    StepSpanData own = spans.get(span.timestampOfEnd);
                    if (own == null || own.stepsCountInSpan < span.stepsCountInSpan) {
                        spans.put(span.timestampOfEnd, span);
                    }
                }
            }
        } else {
            ActivityDefinition definition = ActivityDefinitionsProvider.getInstance().getActivityForType("steps", null);
            checkIn = definition != null ? APIObjectUtils.createCheckInWithCurrentUserId(definition) : new CheckIn("steps");
            // Only a new check-in gets a start; an updated one keeps its stored start.
            checkIn.setStart(mStart);
        }
        checkIn.setValue(steps);
        // End and timestamp are never before the start; an mEnd earlier than mStart gives mStart
        // for both.
        checkIn.setEnd(Math.max(mEnd, mStart));
        checkIn.setTimestamp(Math.max(mEnd, mStart));
        checkIn.setLive(mLive);
        ArrayList<Object> encodedSpans = new ArrayList<>();
        for (StepSpanData span : spans.values()) {
            // Spans are stored as maps so the check-in property holds plain JSON-like values.
            encodedSpans.add(ObjectMapperProvider.getSharedJsonInstance().convertValue(span, Map.class));
        }
        checkIn.setProperty(PROPERTY_SPANS, encodedSpans);
        try {
            Intent intent = new Intent(mContext, CheckInsSyncService.class);
            // The action depends on whether a stored check-in was found.
            intent.putExtra("ACTION TYPE", stored != null ? "UPDATE" : "INSERT");
            intent.putExtra("CHECK IN", checkIn);
            mContext.startService(intent);
        } catch (RuntimeException e) {
            // A failed hand-off is only logged; the merged values are still returned.
            Log.e(LOG_TAG, "Could not hand the steps check-in to the sync service!", e);
        }
        return Pair.create(steps, spans);
    }
}
