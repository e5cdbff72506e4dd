/*
 * Declares the check-in queries on top of the generic object database. They find check-ins by type
 * and subtype with an optional user, by property, by live status (all, or only those from this
 * device) and by property within those live sets. They also compute requested statistics over a
 * type, subtype and date range, and read the latest activity priorities.
 */
package com.tellalio.android.argus.check_ins;

import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.check_ins.timeline.TimelineCursor;
import com.tellalio.android.argus.db.ObjectDatabase;
import com.tellalio.android.argus.db.Statistic;

import java.util.SortedSet;

public interface CheckInsDatabase extends ObjectDatabase<ICheckIn> {
    TimelineCursor queryTimeline();
    CheckInsCursor queryByType(String type, String subtype, Long userId);
    CheckInsCursor queryAll();

    CheckInsCursor queryLiveCheckIns();
    CheckInsCursor queryLiveCheckInsFromThisDevice();

    Number[] queryStatistics(Statistic[] statistic, String type, String subtype, Long startDate, Long endDate);
    CheckInsCursor queryByProperty(String key, Object value);
    /**
     * Adds a flag to the two-argument property query; the flag's effect is left to the
     * implementing class.
     */
    CheckInsCursor queryByProperty(String name, Object value, boolean onlyExistingRecords);
    CheckInsCursor queryLiveCheckIns(String key, Object value);
    CheckInsCursor queryLiveCheckInsFromThisDevice(String key, Object value);

    /**
     * Queries the latest activity priorities
     * @return {@link SortedSet} whose order corresponds to
     * order defined (forced) on set of {@link ActivityPriority}
     * */
    SortedSet<ActivityPriority> queryForLatestActivityPriorities();
}
