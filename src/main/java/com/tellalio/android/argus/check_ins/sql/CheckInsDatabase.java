/*
 * Keeps check-ins in one SQLite table and tells listeners and open cursors about each write. A row
 * stores the check-in's JSON with its fragment properties moved to a separate column, where marker
 * flags stand in for them. It also copies a few properties into indexed columns for filtering and
 * records a sync state, and readRows puts the fragments back when a row is read. saveFromServer
 * skips rows that still hold local changes, and markDeleted keeps a deletion as a hidden row until
 * it is uploaded. Queries build a Selection whose base clause hides rows pending deletion, and the
 * returned cursors are held weakly so notifyChange can refresh them on the main thread.
 */
package com.tellalio.android.argus.check_ins.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tellalio.android.argus.api.model.APIObject;
import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.check_ins.ActivityPriority;
import com.tellalio.android.argus.check_ins.CheckInsCursor;
import com.tellalio.android.argus.check_ins.timeline.TimelineCursor;
import com.tellalio.android.argus.db.Statistic;
import com.tellalio.android.argus.db.StatisticType;
import com.tellalio.android.argus.reports.App;
import com.tellalio.android.argus.settings.MonthAndYear;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The local SQLite store of check-ins. Each row keeps the check-in as JSON without its large
 * properties (fragments, kept apart and marked in the JSON) and its sync state. Listeners and open
 * cursors hear of every change on the main thread.
 */
public class CheckInsDatabase implements com.tellalio.android.argus.check_ins.CheckInsDatabase {

    /**
     * Sync states in the state column. SYNCED matches the server, PENDING holds a local change to
     * upload, and PENDING_DELETE is a deletion to upload that most queries hide.
     */
    public static final int STATE_SYNCED = 0;
    public static final int STATE_PENDING = 1;
    public static final int STATE_PENDING_DELETE = 2;

    private static final String LOG_TAG = "CheckInsDatabase";
    private static final String TABLE = "checkins";
    /**
     * Newest first; when timestamps tie, _id DESC puts the later-inserted row first.
     */
    private static final String ORDER = "timestamp DESC, _id DESC";
    /**
     * Properties with their own column, which withProperty can filter in SQL instead of parsing
     * every row's JSON.
     */
    private static final Map<String, String> COLUMNS_BY_PROPERTY = new LinkedHashMap<>();
    /**
     * Milliseconds in a day, 86,400,000; offsetFromMidnight splits it at 43,200,000 (noon).
     */
    private static final long DAY = 24 * 3600000L;

    static {
        COLUMNS_BY_PROPERTY.put(APIObject.PROPERTY_ID, "id");
        COLUMNS_BY_PROPERTY.put(APIObject.PROPERTY_REMOTE_ID, "remoteid");
        COLUMNS_BY_PROPERTY.put(APIObject.PROPERTY_USERID, "userid");
        COLUMNS_BY_PROPERTY.put(APIObject.PROPERTY_TYPE, "type");
        COLUMNS_BY_PROPERTY.put(APIObject.PROPERTY_SUBTYPE, "subtype");
    }

    /**
     * Guards sHelper, from which every instance takes its SQLiteDatabase.
     */
    private static final Object sLock = new Object();
    private static Helper sHelper;
    /**
     * Weak keys let cursors nobody holds be collected without unregistering. The set itself is not
     * thread-safe, so it is only touched under its own lock.
     */
    private static final Set<CheckInsCursor> sOpenCursors = Collections.newSetFromMap(new WeakHashMap<CheckInsCursor, Boolean>());
    /**
     * Copy-on-write lets notifyChange iterate on the main thread while other threads add or remove
     * listeners.
     */
    private static final List<OnObjectDatabaseChangeListener<ICheckIn>> sListeners = new CopyOnWriteArrayList<>();
    /**
     * Change callbacks run on the main looper whatever thread did the write.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final SQLiteDatabase mDatabase;

    public CheckInsDatabase() {
        this(ApplicationContextProvider.getApplicationContext());
    }

    public CheckInsDatabase(Context context) {
        // Comparing application contexts lets any context of the same app reuse the helper. A
        // different application context closes the old helper and opens a new one.
        Context applicationContext = context.getApplicationContext();
        synchronized (sLock) {
            if (sHelper == null || sHelper.mContext != applicationContext) {
                if (sHelper != null) {
                    sHelper.close();
                }
                sHelper = new Helper(applicationContext);
            }
            // Called under the lock, so a concurrent constructor cannot close the helper between
            // its creation and this call.
            mDatabase = sHelper.getWritableDatabase();
        }
    }

    /** A check-in read back from the store with its row id and sync state. */
    public static class Row {
        public final long localId;
        public final int state;
        public final CheckIn checkIn;

        Row(long localId, int state, CheckIn checkIn) {
            this.localId = localId;
            this.state = state;
            this.checkIn = checkIn;
        }
    }

    // Listeners ----------------------------------------------------------------------------------

    public void addOnObjectDatabaseChangeListener(OnObjectDatabaseChangeListener<ICheckIn> listener) {
        // A listener already present is not added again, so it hears each change once.
        if (listener != null && !sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    public void removeOnObjectDatabaseChangeListener(OnObjectDatabaseChangeListener<ICheckIn> listener) {
        sListeners.remove(listener);
    }

    private void notifyChange(final List<ICheckIn> added, final List<ICheckIn> changed, final List<ICheckIn> removed) {
        // Nothing is posted for a change that touched no check-in, e.g. saveFromServer on a list
        // whose rows were all skipped as pending.
        if (added.isEmpty() && changed.isEmpty() && removed.isEmpty()) {
            return;
        }
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Each listener gets the added, then the changed, then the removed list, skipping
                // empty ones.
                for (OnObjectDatabaseChangeListener<ICheckIn> listener : sListeners) {
                    if (!added.isEmpty()) {
                        listener.onObjectsAdded(added);
                    }
                    if (!changed.isEmpty()) {
                        listener.onObjectsChanged(changed);
                    }
                    if (!removed.isEmpty()) {
                        listener.onObjectsRemoved(removed);
                    }
                }
                List<CheckInsCursor> cursors;
                // Snapshot taken under the lock, since register may add cursors from another
                // thread while the loop runs.
                synchronized (sOpenCursors) {
                    cursors = new ArrayList<>(sOpenCursors);
                }
                for (CheckInsCursor cursor : cursors) {
                    // Closed cursors stay in the weak set until they are collected, so they are
                    // skipped here.
                    if (!cursor.isClosed()) {
                        cursor.onContentChanged();
                    }
                }
            }
        });
    }

    // Writing ------------------------------------------------------------------------------------

    /** Stores the check-in over the row of the same id or remote id, or as a new row. */
    public long save(ICheckIn checkIn, int state) {
        // An id match wins over a remote-id match. With neither, the check-in is inserted and
        // reported as added; otherwise it is reported as changed.
        Row existing = findRow(checkIn);
        long localId = write(existing, toCheckIn(checkIn), state);
        notifyChange(existing == null ? list(checkIn) : empty(), existing != null ? list(checkIn) : empty(), empty());
        return localId;
    }

    /** Puts the server's copy in place of a row (after an upload). */
    public void replace(long localId, ICheckIn checkIn, int state) {
        // If no row has this _id, existing is null and write inserts a new row; listeners are
        // still told of a change.
        Row existing = findRow("_id = ?", String.valueOf(localId));
        write(existing, toCheckIn(checkIn), state);
        notifyChange(empty(), list(checkIn), empty());
    }

    /**
     * Takes in check-ins from the server: deleted ones leave the store, the others replace their
     * rows unless the row holds a local change not uploaded yet.
     */
    public void saveFromServer(List<ICheckIn> checkIns) {
        List<ICheckIn> added = new ArrayList<>(), changed = new ArrayList<>(), removed = new ArrayList<>();
        // One transaction covers the whole batch, so listeners hear only after every row is
        // written. An exception rolls back every row and skips notifyChange.
        mDatabase.beginTransaction();
        try {
            for (ICheckIn checkIn : checkIns) {
                Row existing = findRow(checkIn);
                // A PENDING or PENDING_DELETE row keeps its local version, and the server copy is
                // dropped without notification.
                if (existing != null && existing.state != STATE_SYNCED) {
                    continue;
                }
                // A server deletion of a check-in with no row is ignored. Stored rows are reported
                // as removed using the stored copy.
                if (Boolean.TRUE.equals(checkIn.getProperty(APIObject.PROPERTY_DELETED))) {
                    if (existing != null) {
                        mDatabase.delete(TABLE, "_id = ?", new String[]{String.valueOf(existing.localId)});
                        removed.add(existing.checkIn);
                    }
                } else {
                    write(existing, toCheckIn(checkIn), STATE_SYNCED);
                    (existing == null ? added : changed).add(checkIn);
                }
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
        notifyChange(added, changed, removed);
    }

    /**
     * Marks the check-in for deletion on the server; one the server never had is removed at once.
     */
    public void markDeleted(ICheckIn checkIn) {
        Row existing = findRow(checkIn);
        // A check-in with no server id on either copy never reached the server. Its row is dropped
        // at once, with delete reporting the removal, and with no row there is nothing to do.
        if (checkIn.getId() == null && (existing == null || existing.checkIn.getId() == null)) {
            if (existing != null) {
                delete(existing.localId);
            }
            return;
        }
        CheckIn deleted = toCheckIn(checkIn);
        // Getting here with no id means the stored row has one, since the branch above returned
        // otherwise, so existing is non-null.
        if (deleted.getId() == null) {
            deleted.setProperty(APIObject.PROPERTY_ID, existing.checkIn.getId());
        }
        deleted.setProperty(APIObject.PROPERTY_DELETED, true);
        // When the given id has no row, existing is null and a new PENDING_DELETE row is inserted
        // to carry the deletion.
        write(existing, deleted, STATE_PENDING_DELETE);
        // Reported as removed because the main queries hide PENDING_DELETE rows.
        notifyChange(empty(), empty(), list(checkIn));
    }

    public void delete(long localId) {
        // Read first so listeners can be handed the removed check-in. An unknown _id deletes
        // nothing and notifies no one.
        Row existing = findRow("_id = ?", String.valueOf(localId));
        mDatabase.delete(TABLE, "_id = ?", new String[]{String.valueOf(localId)});
        if (existing != null) {
            notifyChange(empty(), empty(), list(existing.checkIn));
        }
    }

    public void clear() {
        List<ICheckIn> removed = new ArrayList<>();
        // queryAll hides PENDING_DELETE rows, so only visible check-ins are reported, while the
        // delete below also drops the hidden ones.
        CheckInsCursor cursor = queryAll();
        try {
            for (int i = 0; i < cursor.getCount(); i++) {
                removed.add(cursor.getObjectAtPosition(i));
            }
        } finally {
            cursor.close();
        }
        mDatabase.delete(TABLE, null, null);
        notifyChange(empty(), empty(), removed);
    }

    /** Keeps the fragments of a full copy of the check-in (e.g. loaded from the server). */
    public void storeFragments(ICheckIn checkIn, ICheckIn fullCheckIn) {
        // A check-in with no row is ignored. The state is kept and no listener is told, as only
        // fragment properties change.
        Row existing = findRow(checkIn);
        if (existing != null) {
            CheckIn merged = toCheckIn(existing.checkIn);
            // Only the fragment properties present in the full copy are set; the others keep their
            // stored value.
            for (String property : APIObjectUtils.FRAGMENTS_PROPERTIES_SET) {
                if (fullCheckIn.containsProperty(property)) {
                    merged.setProperty(property, fullCheckIn.getProperty(property));
                }
            }
            write(existing, merged, existing.state);
        }
    }

    private long write(Row existing, CheckIn checkIn, int state) {
        // Fragments start from the existing row's stored fragment values, so a write that lacks a
        // fragment property keeps the old value. For example, a row with fragment A saved again
        // without A still has A afterwards.
        Map<String, Object> fragments = new LinkedHashMap<>();
        if (existing != null) {
            fragments.putAll(existing.checkIn.getSecondaryValues());
            fragments.keySet().retainAll(APIObjectUtils.FRAGMENTS_PROPERTIES_SET);
        }
        CheckIn stored = toCheckIn(checkIn);
        for (String property : APIObjectUtils.FRAGMENTS_PROPERTIES_SET) {
            // A fragment value in the new check-in wins and is moved out of the JSON. Every kept
            // fragment, old or new, gets a true marker property so readers of the JSON know it
            // exists.
            if (stored.containsProperty(property)) {
                fragments.put(property, stored.getProperty(property));
                stored.removeProperty(property);
            }
            if (fragments.containsKey(property)) {
                stored.setProperty(APIObjectUtils.createFragmentForProperty(property), true);
            }
        }
        ObjectMapper mapper = ObjectMapperProvider.getSharedJsonInstance();
        ContentValues values = new ContentValues();
        try {
            values.put("json", mapper.writeValueAsString(stored));
            // The fragments column is NULL when there are none, and readRows checks for that
            // before parsing.
            values.put("fragments", fragments.isEmpty() ? null : mapper.writeValueAsString(fragments));
        } catch (Exception e) {
            // A serialization failure is thrown rather than logged, so nothing is written for that
            // check-in.
            throw new IllegalArgumentException("Check-in cannot be written as JSON: " + checkIn, e);
        }
        values.put("id", stored.getId());
        values.put("remoteid", stored.getRemoteId());
        values.put("userid", stored.getUserId());
        values.put("type", stored.getType());
        values.put("subtype", stored.getSubtype());
        values.put("timestamp", stored.getTimeStamp());
        values.put("day", stored.countTimestampInDays());
        // Only a Boolean true counts as live; a missing or non-Boolean value stores 0.
        values.put("live", Boolean.TRUE.equals(stored.getProperty(APIObject.PROPERTY_LIVE)) ? 1 : 0);
        values.put("state", state);
        if (existing == null) {
            // A new row gets an AUTOINCREMENT _id, returned as the local id. insertOrThrow throws
            // on failure instead of returning -1.
            return mDatabase.insertOrThrow(TABLE, null, values);
        }
        mDatabase.update(TABLE, values, "_id = ?", new String[]{String.valueOf(existing.localId)});
        return existing.localId;
    }

    // Reading rows -------------------------------------------------------------------------------

    /** The row holding the check-in (by id, else by remote id), with its fragments. */
    public Row findRow(ICheckIn checkIn) {
        // Looks up by id first, then by remote id. A check-in with neither finds nothing, so save
        // inserts it.
        Row row = checkIn.getId() != null ? findRow("id = ?", checkIn.getId()) : null;
        if (row == null && checkIn.getRemoteId() != null) {
            row = findRow("remoteid = ?", checkIn.getRemoteId());
        }
        return row;
    }

    private Row findRow(String selection, String arg) {
        List<Row> rows = readRows(selection, new String[]{arg});
        // When several rows match, the first one SQLite returns is used.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The rows with changes not uploaded yet, oldest first. */
    public List<Row> queryPending() {
        // The ORDER BY rides in the selection because readRows appends it straight after WHERE.
        // Both PENDING and PENDING_DELETE rows are returned, in insertion order.
        return readRows("state != ? ORDER BY _id", new String[]{String.valueOf(STATE_SYNCED)});
    }

    public int countPending() {
        // Counts PENDING and PENDING_DELETE rows, the same rows queryPending returns.
        Cursor cursor = mDatabase.rawQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE state != ?", new String[]{String.valueOf(STATE_SYNCED)});
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private List<Row> readRows(String selection, String[] args) {
        List<Row> rows = new ArrayList<>();
        // Selection and args go into raw SQL as given, which is how queryPending can append its
        // ORDER BY.
        Cursor cursor = mDatabase.rawQuery("SELECT _id, state, json, fragments FROM " + TABLE + " WHERE " + selection, args);
        try {
            ObjectMapper mapper = ObjectMapperProvider.getSharedJsonInstance();
            while (cursor.moveToNext()) {
                CheckIn checkIn = mapper.readValue(cursor.getString(2), CheckIn.class);
                // Each fragment is restored as a property and its marker removed, so the Row's
                // check-in looks like the full object.
                if (!cursor.isNull(3)) {
                    Map<?, ?> fragments = mapper.readValue(cursor.getString(3), Map.class);
                    for (Map.Entry<?, ?> fragment : fragments.entrySet()) {
                        checkIn.setProperty(fragment.getKey().toString(), fragment.getValue());
                        checkIn.removeProperty(APIObjectUtils.createFragmentForProperty(fragment.getKey().toString()));
                    }
                }
                rows.add(new Row(cursor.getLong(0), cursor.getInt(1), checkIn));
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Could not read check-ins", e);
        } finally {
            cursor.close();
        }
        return rows;
    }

    /** A fragment property of the check-in as kept in the store, or null. */
    public <T> T loadFragmentProperty(ICheckIn checkIn, Class<T> propertyClass, String property) {
        Row row = findRow(checkIn);
        // Reads the whole row with all its fragments, then converts just the one property.
        return row != null ? convert(row.checkIn.getProperty(property), propertyClass) : null;
    }

    /** A property value (as read from JSON) as the given type (e.g. ArrayNode or ArrayList), or null. */
    public static <T> T convert(Object value, Class<T> propertyClass) {
        if (value == null) {
            return null;
        }
        ObjectMapper mapper = ObjectMapperProvider.getSharedJsonInstance();
        // Going through a tree lets a parsed Map or List become either a JsonNode subtype or a
        // bound object. For example, ArrayNode is returned as the node itself, while ArrayList is
        // bound by treeToValue.
        JsonNode node = mapper.valueToTree(value);
        try {
            return propertyClass.isInstance(node) ? propertyClass.cast(node) : mapper.treeToValue(node, propertyClass);
        } catch (Exception e) {
            // A value that cannot be bound is logged and yields null, the same as an absent
            // property.
            Log.e(LOG_TAG, "Value is not a " + propertyClass.getSimpleName() + ": " + value, e);
            return null;
        }
    }

    // Queries ------------------------------------------------------------------------------------

    @Override
    public TimelineCursor queryTimeline() {
        // Unlike cursor(), this one is not registered, so notifyChange does not refresh it.
        return new TimelineCursor(select(new Selection()));
    }

    @Override
    public CheckInsCursor queryByType(String type, String subtype, Long userId) {
        Selection selection = new Selection().type(type, subtype);
        if (userId != null) {
            // The user id is compared as text, since the userid column is TEXT.
            selection.add("userid = ?", String.valueOf(userId));
        }
        return cursor(selection);
    }

    /** The check-ins of the type (and subtype, if given) on one day (days since the epoch in their own time zone). */
    public CheckInsCursor queryByTypeAndDay(String type, String subtype, Long day) {
        Selection selection = new Selection().type(type, subtype);
        if (day != null) {
            // A null day leaves every day of that type in the result.
            selection.add("day = ?", String.valueOf(day));
        }
        return cursor(selection);
    }

    @Override
    public CheckInsCursor queryAll() {
        return cursor(new Selection());
    }

    @Override
    public CheckInsCursor queryLiveCheckIns() {
        return cursor(new Selection().add("live = 1"));
    }

    @Override
    public CheckInsCursor queryLiveCheckInsFromThisDevice() {
        // Live rows whose remote id starts with this device's prefix.
        return cursor(fromThisDevice(new Selection().add("live = 1")));
    }

    @Override
    public CheckInsCursor queryByProperty(String key, Object value) {
        return queryByProperty(key, value, true);
    }

    /** With onlyExistingRecords false, check-ins waiting to be deleted on the server count too. */
    @Override
    public CheckInsCursor queryByProperty(String name, Object value, boolean onlyExistingRecords) {
        Selection selection = new Selection();
        // Drops the base clause that hides PENDING_DELETE rows.
        selection.mIncludeDeleted = !onlyExistingRecords;
        return cursor(withProperty(selection, name, value));
    }

    @Override
    public CheckInsCursor queryLiveCheckIns(String key, Object value) {
        return cursor(withProperty(new Selection().add("live = 1"), key, value));
    }

    @Override
    public CheckInsCursor queryLiveCheckInsFromThisDevice(String key, Object value) {
        return cursor(withProperty(fromThisDevice(new Selection().add("live = 1")), key, value));
    }

    /**
     * Averages each statistic's property over the check-ins of the type whose timestamps lie in
     * [startDate, endDate] (open where null); null where no check-in has the property.
     */
    @Override
    public Number[] queryStatistics(Statistic[] statistics, String type, String subtype, Long startDate, Long endDate) {
        Selection selection = new Selection().type(type, subtype);
        if (startDate != null) {
            selection.add("timestamp >= ?", String.valueOf(startDate));
        }
        if (endDate != null) {
            selection.add("timestamp <= ?", String.valueOf(endDate));
        }
        // Sums and counts are kept per statistic, so each average uses only the check-ins that
        // have that property.
        double[] sums = new double[statistics.length];
        int[] counts = new int[statistics.length];
        CheckInsCursor cursor = cursor(selection);
        try {
            for (int i = 0; i < cursor.getCount(); i++) {
                ICheckIn checkIn = cursor.getObjectAtPosition(i);
                for (int s = 0; s < statistics.length; s++) {
                    // A null from the cursor counts as missing for every statistic.
                    Double value = checkIn != null ? checkIn.getPropertyAsDouble(statistics[s].getProperty()) : null;
                    if (value != null) {
                        // Time-of-day statistics add a signed offset from midnight instead of the
                        // raw timestamp. For example, 23:30 and 00:30 give −30 min and +30 min,
                        // which average to midnight rather than noon.
                        sums[s] += statistics[s].getType() == StatisticType.TIME_OF_DAY_MIDNIGHT_ROUNDED
                                ? offsetFromMidnight(value.longValue(), checkIn) : value;
                        counts[s]++;
                    }
                }
            }
        } finally {
            cursor.close();
        }
        Number[] results = new Number[statistics.length];
        for (int s = 0; s < statistics.length; s++) {
            // For example, values 10 and 20 from two check-ins give 15, and a statistic that no
            // check-in has gives null.
            results[s] = counts[s] > 0 ? sums[s] / counts[s] : null;
        }
        return results;
    }

    /** The local time of day in the check-in's time zone, from -12 h (noon before) to +12 h. */
    private static long offsetFromMidnight(long timestamp, ICheckIn checkIn) {
        long timeOfDay = new DateTime(timestamp, checkIn.countDateTimeZone()).getMillisOfDay();
        // For example, 23:30 local is 84,600,000 ms, which is at least 43,200,000, so it becomes
        // 84,600,000 − 86,400,000 = −1,800,000. 11:00 stays 39,600,000.
        return timeOfDay >= DAY / 2 ? timeOfDay - DAY : timeOfDay;
    }

    @Override
    public SortedSet<ActivityPriority> queryForLatestActivityPriorities() {
        SortedSet<ActivityPriority> priorities = new TreeSet<>();
        // Gives one entry per type and subtype pair with its latest timestamp and row count.
        // PENDING_DELETE rows and rows without a type are left out, and the TreeSet orders the
        // entries by ActivityPriority's own ordering.
        Cursor cursor = mDatabase.rawQuery("SELECT type, subtype, MAX(timestamp), COUNT(*) FROM " + TABLE
                + " WHERE state != ? AND type IS NOT NULL GROUP BY type, subtype", new String[]{String.valueOf(STATE_PENDING_DELETE)});
        try {
            while (cursor.moveToNext()) {
                // A group whose subtype is NULL is given a null subtype.
                priorities.add(new ActivityPriority(cursor.getString(0), cursor.isNull(1) ? null : cursor.getString(1),
                        cursor.getLong(2), cursor.getInt(3)));
            }
        } finally {
            cursor.close();
        }
        return priorities;
    }

    /** The months, newest first, holding check-ins of the type the app's reports cover. */
    public List<MonthAndYear> getAvailableCheckins(App app) {
        List<MonthAndYear> months = new ArrayList<>();
        // The type matches case-insensitively, and rows come newest first.
        Cursor cursor = mDatabase.rawQuery("SELECT timestamp FROM " + TABLE + " WHERE state != ? AND type = ? COLLATE NOCASE ORDER BY timestamp DESC",
                new String[]{String.valueOf(STATE_PENDING_DELETE), app.getExpectedCheckinType()});
        try {
            while (cursor.moveToNext()) {
                MonthAndYear month = new MonthAndYear(cursor.getLong(0));
                // An entry is kept only when its MonthAndYear timestamp differs from the last one
                // added, so each run of equal values in the newest-first rows yields one month.
                if (months.isEmpty() || months.get(months.size() - 1).getTimestamp() != month.getTimestamp()) {
                    months.add(month);
                }
            }
        } finally {
            cursor.close();
        }
        return months;
    }

    private Selection fromThisDevice(Selection selection) {
        String prefix = APIObjectUtils.getDeviceSpecificRemoteIdPrefix();
        // Prefix match: substr takes the remote id's first prefix.length() characters, which must
        // equal the prefix. A NULL remote id never matches.
        return selection.add("substr(remoteid, 1, ?) = ?", String.valueOf(prefix.length()), prefix);
    }

    private Selection withProperty(Selection selection, String key, Object value) {
        // Mapped properties are filtered in SQL. A null value asks for IS NULL, and any other
        // value compares as text ignoring case.
        String column = COLUMNS_BY_PROPERTY.get(key);
        if (column != null) {
            return value == null ? selection.add(column + " IS NULL") : selection.add(column + " = ? COLLATE NOCASE", value.toString());
        }
        List<String> ids = new ArrayList<>();
        // Other properties need the JSON. Rows already passing the selection are parsed and tested
        // one by one, and the _id of each match is collected.
        Cursor rows = mDatabase.rawQuery("SELECT _id, json FROM " + TABLE + " WHERE " + selection.where(), selection.args());
        try {
            ObjectMapper mapper = ObjectMapperProvider.getSharedJsonInstance();
            while (rows.moveToNext()) {
                CheckIn checkIn = mapper.readValue(rows.getString(1), CheckIn.class);
                if (matches(checkIn.getProperty(key), value)) {
                    ids.add(rows.getString(0));
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Could not read check-ins", e);
        } finally {
            rows.close();
        }
        if (ids.isEmpty()) {
            // With no match, an always-false clause is added, so the cursor comes back empty.
            return selection.add("0");
        }
        // One parameter holds every id, so any number of matches stays within SQLite's variable limit.
        StringBuilder list = new StringBuilder(",").append(ids.get(0));
        for (int i = 1; i < ids.size(); i++) {
            list.append(',').append(ids.get(i));
        }
        // The list is wrapped in commas, e.g. ids 3 and 12 give ",3,12,". Row 12 searches for
        // ",12," and matches, while row 1 searches for ",1," and does not, even though 1 is a
        // prefix of 12.
        return selection.add("instr(?, ',' || _id || ',') > 0", list.append(',').toString());
    }

    private static boolean matches(Object actual, Object expected) {
        if (actual == null || expected == null) {
            // Null matches only null.
            return actual == expected;
        }
        if (actual instanceof Number && expected instanceof Number) {
            // Numbers compare by value across types, e.g. Integer 5 matches Double 5.0.
            return ((Number) actual).doubleValue() == ((Number) expected).doubleValue();
        }
        // Anything else compares as text ignoring case, e.g. "Run" matches "run".
        return actual.toString().equalsIgnoreCase(expected.toString());
    }

    private CheckInsCursor cursor(Selection selection) {
        // Registered so that notifyChange can refresh it.
        return register(new CheckInsCursor(select(selection)));
    }

    private Cursor select(Selection selection) {
        return mDatabase.rawQuery("SELECT _id, json FROM " + TABLE + " WHERE " + selection.where() + " ORDER BY " + ORDER, selection.args());
    }

    private static <C extends CheckInsCursor> C register(C cursor) {
        synchronized (sOpenCursors) {
            sOpenCursors.add(cursor);
        }
        return cursor;
    }

    /**
     * Builds a concrete CheckIn from the interface's primary and secondary values, so write and
     * markDeleted can set and remove properties on it.
     */
    private static CheckIn toCheckIn(ICheckIn checkIn) {
        return new CheckIn(checkIn.getPrimaryValues(), checkIn.getSecondaryValues());
    }

    private static List<ICheckIn> list(ICheckIn checkIn) {
        return Collections.singletonList(checkIn);
    }

    private static List<ICheckIn> empty() {
        return Collections.emptyList();
    }

    /** WHERE clauses joined by AND, with their parameters; rows waiting for deletion left out. */
    private static class Selection {
        private final List<String> mClauses = new ArrayList<>();
        private final List<String> mArgs = new ArrayList<>();
        /**
         * When true, the base clause becomes 1 and lets PENDING_DELETE rows through.
         */
        boolean mIncludeDeleted;

        /**
         * Args are appended in the order clauses are added, matching the order of their ?
         * placeholders in where().
         */
        Selection add(String clause, String... args) {
            mClauses.add(clause);
            Collections.addAll(mArgs, args);
            return this;
        }

        Selection type(String type, String subtype) {
            if (type != null) {
                add("type = ? COLLATE NOCASE", type);
            }
            if (subtype != null) {
                add("subtype = ? COLLATE NOCASE", subtype);
            }
            return this;
        }

        String where() {
            // Each clause is wrapped in parentheses, so an OR inside one cannot escape the AND
            // chain.
            StringBuilder where = new StringBuilder(mIncludeDeleted ? "1" : "state != " + STATE_PENDING_DELETE);
            for (String clause : mClauses) {
                where.append(" AND (").append(clause).append(')');
            }
            return where.toString();
        }

        String[] args() {
            return mArgs.toArray(new String[mArgs.size()]);
        }
    }

    private static class Helper extends SQLiteOpenHelper {
        final Context mContext;

        Helper(Context context) {
            // Version 1 of checkins.db; onCreate builds the schema the first time the database is
            // opened.
            super(context, "checkins.db", null, 1);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The indexes below back type queries with time ranges and the findRow lookups by id
            // and by remote id.
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, remoteid TEXT, userid TEXT,"
                    + " type TEXT, subtype TEXT, timestamp INTEGER, day INTEGER, live INTEGER, state INTEGER, json TEXT, fragments TEXT)");
            db.execSQL("CREATE INDEX checkins_type ON " + TABLE + " (type, subtype, timestamp)");
            db.execSQL("CREATE INDEX checkins_id ON " + TABLE + " (id)");
            db.execSQL("CREATE INDEX checkins_remoteid ON " + TABLE + " (remoteid)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
