/*
 * Exercises the local check-in database directly on the Robolectric application context, with a
 * new instance built before each test. Check-ins are built with a zero zone offset and timestamps
 * measured from a fixed midnight, saved with a sync state, and read back through cursors,
 * statistics arrays, report month lists and priority lists. The last test registers an observer on
 * a cursor opened before any write and counts the change notices after saves, a replace, a delete
 * mark and a server update, idling the main looper before each count.
 */
package com.tellalio.android.argus.check_ins.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.ContentObserver;
import android.os.Looper;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.check_ins.ActivityPriority;
import com.tellalio.android.argus.check_ins.CheckInsCursor;
import com.tellalio.android.argus.db.Statistic;
import com.tellalio.android.argus.db.StatisticMethod;
import com.tellalio.android.argus.db.StatisticType;
import com.tellalio.android.argus.reports.App;
import com.tellalio.android.argus.settings.MonthAndYear;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The local check-in store: its queries (type, day, property, device, live), statistics, report
 * months, activity priorities, kept-apart fragments, sync states and change notices.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckInsDatabaseTest {
    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;
    /**
     * DAY_INDEX counts whole days since the epoch, so MIDNIGHT is the UTC start of that day, and
     * the day query below takes the same index.
     */
    private static final long DAY_INDEX = 20000L;
    private static final long MIDNIGHT = DAY_INDEX * DAY;

    private CheckInsDatabase mDatabase;

    @Before
    public void setUp() {
        mDatabase = new CheckInsDatabase(RuntimeEnvironment.getApplication());
    }

    private static CheckIn checkIn(String type, String subtype, long timestamp) {
        CheckIn checkIn = new CheckIn(type, subtype);
        checkIn.setTimestamp(timestamp);
        // A zero offset keeps the day and time-of-day maths in UTC, matching MIDNIGHT.
        checkIn.setTimeZone(0f);
        return checkIn;
    }

    /**
     * Builds a sleep report with a start time, a duration property and its main value set to the
     * efficiency.
     */
    private static CheckIn sleep(long start, double duration, int efficiency, long timestamp) {
        CheckIn checkIn = checkIn("sleepreport", null, timestamp);
        checkIn.setStart(start);
        checkIn.setProperty("duration", duration);
        checkIn.setValue(efficiency);
        return checkIn;
    }

    /**
     * Lists each row as type/subtype, writing a null subtype as null, then closes the cursor so
     * callers can pass a fresh query inline.
     */
    private static String types(CheckInsCursor cursor) {
        StringBuilder types = new StringBuilder();
        for (int i = 0; i < cursor.getCount(); i++) {
            ICheckIn checkIn = cursor.getObjectAtPosition(i);
            types.append(checkIn.getType()).append('/').append(checkIn.getSubtype()).append(' ');
        }
        cursor.close();
        return types.toString().trim();
    }

    @Test
    public void queriesByTypeDayPropertyAndPriorities() {
        CheckIn heartRate = checkIn("heartrate", null, MIDNIGHT + 10 * HOUR);
        heartRate.setValue(72);
        mDatabase.save(checkIn("drink", "water", MIDNIGHT + 8 * HOUR), CheckInsDatabase.STATE_SYNCED);
        mDatabase.save(heartRate, CheckInsDatabase.STATE_SYNCED);
        mDatabase.save(checkIn("drink", "water", MIDNIGHT + 20 * HOUR), CheckInsDatabase.STATE_SYNCED);
        mDatabase.save(checkIn("drink", "coffee", MIDNIGHT + DAY + 9 * HOUR), CheckInsDatabase.STATE_PENDING);

        // The type query returns the newest first: the next day's coffee, then the 20:00 water,
        // then the 08:00 water.
        assertEquals("drink/coffee drink/water drink/water", types(mDatabase.queryByType("drink", null, null)));
        // Type and subtype match regardless of case.
        assertEquals("drink/water drink/water", types(mDatabase.queryByType("DRINK", "Water", null)));
        // The day query with no type returns that day's rows oldest first and leaves out the next
        // day's coffee.
        assertEquals("drink/water heartrate/null drink/water", types(mDatabase.queryByTypeAndDay(null, null, DAY_INDEX)));
        // Property queries match stored values and columns such as subtype alike; a value no row
        // has gives an empty string.
        assertEquals("heartrate/null", types(mDatabase.queryByProperty("value", 72)));
        assertEquals("drink/coffee", types(mDatabase.queryByProperty("subtype", "coffee")));
        assertEquals("", types(mDatabase.queryByProperty("value", 73)));
        // The timeline holds all four rows, and only the coffee was saved as pending.
        assertEquals(4, mDatabase.queryTimeline().getCount());
        assertEquals(1, mDatabase.countPending());

        // Priorities come one per type and subtype, most recent first: the next day's coffee,
        // water last seen at 20:00, then heart rate at 10:00.
        Iterator<ActivityPriority> priorities = mDatabase.queryForLatestActivityPriorities().iterator();
        assertEquals("coffee", priorities.next().getSubtype());
        assertEquals("water", priorities.next().getSubtype());
        assertEquals("heartrate", priorities.next().getType());
        assertFalse(priorities.hasNext());
    }

    @Test
    public void statisticsAverageValuesAndBedTimesAroundMidnight() {
        // Two nights end on this day, with bed at 23:00 and at 01:00, durations 28800 and 21600
        // and efficiency 90 and 70; a third, thirty days earlier, starts at 22:00 with 36000 and
        // 50.
        mDatabase.save(sleep(MIDNIGHT - HOUR, 28800, 90, MIDNIGHT + 7 * HOUR), CheckInsDatabase.STATE_SYNCED);
        mDatabase.save(sleep(MIDNIGHT + HOUR, 21600, 70, MIDNIGHT + 7 * HOUR), CheckInsDatabase.STATE_SYNCED);
        mDatabase.save(sleep(MIDNIGHT - 30 * DAY - 2 * HOUR, 36000, 50, MIDNIGHT - 30 * DAY + 8 * HOUR), CheckInsDatabase.STATE_SYNCED);
        // The statistics are average bed time rounded around midnight, average duration, average
        // main value, and one on a property no row has.
        Statistic[] statistics = {
                new Statistic(StatisticMethod.AVERAGE, StatisticType.TIME_OF_DAY_MIDNIGHT_ROUNDED, "start"),
                new Statistic(StatisticMethod.AVERAGE, StatisticType.VALUE, "duration"),
                new Statistic(StatisticMethod.AVERAGE, StatisticType.VALUE, "value"),
                new Statistic(StatisticMethod.AVERAGE, StatisticType.VALUE, "missing")};

        // The range is matched on the timestamp, since the 23:00 start lies before it yet counts;
        // bed times of -60 and +60 minutes average to 0, durations to 25200 and efficiency to 80,
        // and the missing property gives null.
        Number[] lastDay = mDatabase.queryStatistics(statistics, "sleepreport", null, MIDNIGHT, MIDNIGHT + DAY - 1);
        assertEquals(0d, lastDay[0].doubleValue(), 0.001);
        assertEquals(25200d, lastDay[1].doubleValue(), 0.001);
        assertEquals(80d, lastDay[2].doubleValue(), 0.001);
        assertNull(lastDay[3]);

        // With no range all three nights count: (-60 + 60 - 120) / 3 gives -40 minutes, 86400 / 3
        // gives 28800, and 210 / 3 gives 70.
        Number[] all = mDatabase.queryStatistics(statistics, "sleepreport", null, null, null);
        assertEquals(-40 * 60000d, all[0].doubleValue(), 0.001);
        assertEquals(28800d, all[1].doubleValue(), 0.001);
        assertEquals(70d, all[2].doubleValue(), 0.001);
        // A type with no rows gives null rather than zero.
        assertNull(mDatabase.queryStatistics(statistics, "heartrate", null, null, null)[1]);

        // Three reports fall in two months, so each month appears once, and the first entry is the
        // month of the newest report.
        List<MonthAndYear> months = mDatabase.getAvailableCheckins(App.SLEEPTIME);
        assertEquals(2, months.size());
        assertEquals(new MonthAndYear(MIDNIGHT + 7 * HOUR).getTimestamp(), months.get(0).getTimestamp());
        assertTrue(mDatabase.getAvailableCheckins(App.HEARTRATE).isEmpty());
    }

    @Test
    public void fragmentsSyncStatesDevicesAndChangeNotices() throws Exception {
        // A one-element array lets the anonymous observer raise a count that the test reads.
        final int[] changes = {0};
        CheckInsCursor watched = mDatabase.queryAll();
        watched.registerContentObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes[0]++;
            }
        });

        CheckIn run = checkIn("activity", "run", MIDNIGHT);
        // The run gets an id from the generator, while the walk carries a foreign id; only the run
        // is then listed as this device's live check-in.
        run.setProperty("remoteid", APIObjectUtils.generateNewRemoteId());
        // The two path points are stored apart from the row, and the row carries a fragment marker
        // in their place.
        run.setProperty("path", Arrays.asList(Arrays.asList(1, 2), Arrays.asList(3, 4)));
        run.setLive(true);
        long localId = mDatabase.save(run, CheckInsDatabase.STATE_PENDING);
        CheckIn otherDevice = checkIn("activity", "walking", MIDNIGHT + HOUR);
        otherDevice.setProperty("remoteid", "android-other-device-1");
        otherDevice.setLive(true);
        mDatabase.save(otherDevice, CheckInsDatabase.STATE_SYNCED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, changes[0]);

        CheckInsCursor cursor = mDatabase.queryLiveCheckInsFromThisDevice();
        ICheckIn listed = cursor.getObjectAtPosition(0);
        assertEquals(1, cursor.getCount());
        // Listed rows hold the marker instead of the path, and the two points are loaded on
        // demand, while the pending rows handed to upload carry the full path.
        assertFalse(listed.containsProperty("path"));
        assertTrue(listed.containsProperty(APIObjectUtils.createFragmentForProperty("path")));
        assertEquals(2, mDatabase.loadFragmentProperty(listed, ArrayNode.class, "path").size());
        assertEquals(2, mDatabase.queryLiveCheckIns().getCount());
        assertTrue(mDatabase.queryPending().get(0).checkIn.containsProperty("path"));

        // Rebuilds the run as a server copy from its primary values with no other properties, plus
        // a server id.
        CheckIn uploaded = new CheckIn(listed.getPrimaryValues(), Collections.<String, Object>emptyMap());
        uploaded.setProperty("id", "c1");
        mDatabase.replace(localId, uploaded, CheckInsDatabase.STATE_SYNCED);
        assertEquals(0, mDatabase.countPending());
        assertEquals("c1", mDatabase.findRow(run).checkIn.getId());
        // The stored path survives the replace even though the replacement carries none.
        assertEquals(2, mDatabase.loadFragmentProperty(uploaded, ArrayNode.class, "path").size());

        // A delete mark makes the row pending again and hides it from default property queries;
        // passing false brings such rows back.
        mDatabase.markDeleted(uploaded);
        assertEquals(1, mDatabase.countPending());
        assertEquals(0, mDatabase.queryByProperty("id", "c1").getCount());
        assertEquals(1, mDatabase.queryByProperty("id", "c1", false).getCount());

        CheckIn deletedElsewhere = new CheckIn(otherDevice.getPrimaryValues(), null);
        deletedElsewhere.setProperty("deleted", true);
        // A server copy flagged deleted removes the other device's walk, and with the run only
        // marked deleted, queryAll now returns nothing.
        mDatabase.saveFromServer(Collections.<ICheckIn>singletonList(deletedElsewhere));
        assertEquals(0, mDatabase.queryAll().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        // The replace, the delete mark and the server update add one notice each, so 2 plus 3
        // gives 5.
        assertEquals(5, changes[0]);
        watched.close();
    }
}
