/*
 * Drives CheckInsSyncService end to end against a local backend reached through the recording
 * pass-through of SyncTestSupport. Each test feeds the service start intents, or calls its
 * listener and binder methods, and then polls with SyncTestSupport.await until the server copy,
 * the local CheckInsDatabase rows and the recorded request lines agree. Check-ins made on the
 * device go up as uploads, edits and deletes. Check-ins posted straight to the server come down
 * through LOAD NEWER commands, loadNewest and loadOlder. A new support object, set of servers and
 * service is built before each test and stopped after it, so no test sees another's data.
 */
package com.tellalio.android.argus.check_ins.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.CheckIns;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.MutableCheckIn;
import com.tellalio.android.argus.api.request.CheckInsRequest;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.check_ins.CheckInsCursor;
import com.tellalio.android.argus.check_ins.sql.CheckInsDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Check-ins going up to and coming down from the backend stand-in through the sync service.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckInsSyncServiceTest {

    private Application mApplication;
    private SyncTestSupport mSupport;
    private CheckInsDatabase mDatabase;
    /**
     * Start id handed to onStartCommand. It is pre-incremented in send, so the first command gets
     * 1 and each later command gets a new id.
     */
    private int mStartId;

    @Before
    public void setUp() throws Exception {
        mApplication = RuntimeEnvironment.getApplication();
        // Starts the servers, signs up a user and creates the service. It has to come before
        // anything that calls the API or sends a command.
        mSupport = new SyncTestSupport(mApplication);
        // A second handle on the service's check-in database; the tests use it only to read what
        // the service stored and how many rows are still pending.
        mDatabase = new CheckInsDatabase(mApplication);
    }

    @After
    public void tearDown() {
        // Clears the session, destroys the service and stops both servers, so the next test starts
        // from nothing.
        mSupport.stop();
    }

    /**
     * Feeds one command straight to the service's onStartCommand, skipping the platform's start
     * queue. With the key "CHECK IN", only the first check-in is attached, as a single extra. Any
     * other non-null key attaches the whole array. A null key, as used for "LOAD NEWER", sends
     * only the action.
     */
    private void send(String action, String key, ICheckIn... checkIns) {
        Intent intent = new Intent(mApplication, CheckInsSyncService.class).putExtra("ACTION TYPE", action);
        if ("CHECK IN".equals(key)) {
            intent.putExtra(key, checkIns[0]);
        } else if (key != null) {
            intent.putExtra(key, checkIns);
        }
        mSupport.service.onStartCommand(intent, 0, ++mStartId);
    }

    /**
     * Renders the server's values for a type in List.toString form, so a single check-in with
     * value 72 reads "[72.0]". The server is queried again each time a polling condition calls
     * this.
     */
    private String serverValues(String type) {
        List<Double> values = new ArrayList<>();
        for (ICheckIn checkIn : mSupport.serverCheckIns(type)) {
            values.add(checkIn.getValue());
        }
        return values.toString();
    }

    /**
     * Reads every locally stored row of the type in cursor order. The cursor is closed before
     * returning, so this can be called repeatedly inside polling lambdas.
     */
    private List<ICheckIn> local(String type) {
        List<ICheckIn> checkIns = new ArrayList<>();
        CheckInsCursor cursor = mDatabase.queryByType(type, null, null);
        for (int i = 0; i < cursor.getCount(); i++) {
            checkIns.add(cursor.getObjectAtPosition(i));
        }
        cursor.close();
        return checkIns;
    }

    @Test
    public void checkInMadeOnTheDeviceGoesUpWithTheWeatherAndItsEditAndDeleteFollow() throws Exception {
        // The fine-location grant and the fresh last-known GPS fix give the service a position,
        // whose coordinates must show up in the weather request checked below.
        shadowOf(mApplication).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(46.05);
        here.setLongitude(14.5);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) mApplication.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        CheckIn heartRate = new CheckIn("heartrate");
        heartRate.setValue(72);
        // The wait needs both the server value and zero pending rows, so the local row has been
        // marked as synced and not only sent.
        send("INSERT", "CHECK IN", heartRate);
        SyncTestSupport.await("the upload", () -> "[72.0]".equals(serverValues("heartrate")) && mDatabase.countPending() == 0);
        // After the upload, the local row carries the id the server gave it and the signed-in
        // user's id.
        ICheckIn uploaded = local("heartrate").get(0);
        assertNotNull(uploaded.getId());
        assertEquals(mSupport.serverCheckIns("heartrate").get(0).getId(), uploaded.getId());
        assertEquals(mSupport.session.getUserId(), uploaded.getUserId());
        // The weather lookup is visible only in the recorded request lines, and the coordinates
        // must appear in its query string.
        SyncTestSupport.await("the weather", () -> mSupport.requests.stream()
                .anyMatch(r -> r.startsWith("GET /v2/myweather") && r.contains("lat=46.05") && r.contains("long=14.5")));
        // The local row gains the weather property only after newer changes are pulled down.
        send("LOAD NEWER", null);
        SyncTestSupport.await("the weather on the check-in", () -> local("heartrate").get(0).containsProperty("weather"));

        // The edit starts from the stored row, so it keeps the server id. After this one edit, the
        // server's version reads 2.
        MutableCheckIn edited = CheckIn.toMutable(uploaded);
        edited.setValue(80);
        send("UPDATE", "CHECK IN", edited);
        SyncTestSupport.await("the edit", () -> "[80.0]".equals(serverValues("heartrate")));
        assertEquals(2, mSupport.serverCheckIns("heartrate").get(0).getVersion());
        assertEquals(Double.valueOf(80), local("heartrate").get(0).getValue());

        // The delete is a copy of the edited values with the version raised by one, sent under the
        // array key "CHECK INS". The test is done once the row is gone on both sides and nothing
        // is pending.
        CheckIn deleted = new CheckIn(edited.getPrimaryValues(), edited.getSecondaryValues());
        deleted.setVersion(deleted.getVersion() + 1);
        send("DELETE", "CHECK INS", deleted);
        SyncTestSupport.await("the delete", () -> mSupport.serverCheckIns("heartrate").isEmpty()
                && local("heartrate").isEmpty() && mDatabase.countPending() == 0);
    }

    @Test
    public void checkInMadeSignedOutWaitsForForceSyncAndStepsArePinged() throws Exception {
        // With no default session the insert cannot go up. It stays as one pending local row, and
        // the service reports no older page to load.
        SessionController.setDefaultSession(null);
        CheckIn status = new CheckIn("status");
        status.setNote("Rested");
        send("INSERT", "CHECK IN", status);
        SyncTestSupport.await("the local copy", () -> mDatabase.countPending() == 1);
        assertTrue(mSupport.serverCheckIns("status").isEmpty());
        assertFalse(mSupport.service.canLoadOlder());

        // Restoring the session does not upload anything by itself. forceSyncCheckIn pushes the
        // pending row and reports through the listener, and a failure is turned into an
        // AssertionError.
        SessionController.setDefaultSession(mSupport.session);
        final List<ICheckIn> synced = new ArrayList<>();
        mSupport.service.forceSyncCheckIn(local("status").get(0), new CheckInsSyncService.OnCheckInForceSyncListener() {
            @Override
            public void onCheckInSyncSucceed(ICheckIn checkIn) {
                synced.add(checkIn);
            }

            @Override
            public void onCheckInSyncFailed(APIException exception) {
                throw new AssertionError(exception);
            }
        });
        SyncTestSupport.await("the force sync", () -> !synced.isEmpty());
        // The synced copy must carry the server id and the note, and the local row must no longer
        // be pending.
        assertEquals(mSupport.serverCheckIns("status").get(0).getId(), synced.get(0).getId());
        assertEquals("Rested", synced.get(0).getPropertyAsString("note"));
        assertEquals(0, mDatabase.countPending());

        // Exercises the service through its binder interface rather than the object itself; the
        // session the binder exposes must be the signed-in one.
        ICheckInsSyncService binder = CheckInsSyncServiceBinder.asInterface(mSupport.service.onBind(null));
        assertEquals(mSupport.session.getUserId(), binder.getSession().getUserId());
        binder.sendStepsPing(1234, 20000L, System.currentTimeMillis(), 2.0);
        // The ping counts as sent only once its exact request line, with no query string, has been
        // recorded.
        SyncTestSupport.await("the steps ping", () -> mSupport.requests.contains("POST /v2/ping"));
    }

    @Test
    public void changesMadeElsewhereComeDown() throws Exception {
        List<ICheckIn> stored = new ArrayList<>();
        // Three sleep reports are posted directly to the server, as if from another device. They
        // are dated one, two and three days back, with values 61, 62 and 63.
        for (int i = 1; i <= 3; i++) {
            CheckIn sleep = new CheckIn("sleepreport");
            sleep.setTimestamp(System.currentTimeMillis() - i * 86400000L);
            sleep.setValue(60 + i);
            stored.add(mSupport.post(sleep));
        }
        // All three fit in the first page, so nothing older remains to load.
        load(true);
        assertEquals(3, local("sleepreport").size());
        assertFalse(mSupport.service.canLoadOlder());

        // One remote edit sets the newest report to 55, and one remote delete marks the middle
        // report with the deleted property.
        MutableCheckIn edited = CheckIn.toMutable(stored.get(0));
        edited.setValue(55);
        mSupport.post(edited);
        MutableCheckIn deleted = CheckIn.toMutable(stored.get(1));
        deleted.setProperty("deleted", true);
        mSupport.post(deleted);
        // After newer changes are pulled, two rows remain, newest first: the edited report, then
        // the oldest one (i = 3).
        send("LOAD NEWER", null);
        SyncTestSupport.await("the changes", () -> local("sleepreport").size() == 2
                && Double.valueOf(55).equals(local("sleepreport").get(0).getValue()));
        assertEquals(stored.get(2).getId(), local("sleepreport").get(1).getId());
    }

    /**
     * Runs loadNewest when newer is true and loadOlder otherwise, then waits until the listener
     * has received one page. A load failure becomes an AssertionError.
     */
    private void load(boolean newer) throws InterruptedException {
        final List<CheckIns> pages = new ArrayList<>();
        CheckInsSyncService.OnLoadResultsListener listener = new CheckInsSyncService.OnLoadResultsListener() {
            @Override
            public void onLoadResultsSuccess(CheckInsRequest request, CheckIns checkIns) {
                pages.add(checkIns);
            }

            @Override
            public void onLoadResultsFailure(CheckInsRequest request, APIException exception) {
                throw new AssertionError(exception);
            }
        };
        if (newer) {
            mSupport.service.loadNewest(listener);
        } else {
            mSupport.service.loadOlder(listener);
        }
        SyncTestSupport.await("the load", () -> !pages.isEmpty());
    }

    @Test
    public void olderPageChangedLastLeavesNewerChangesToComeDown() throws Exception {
        List<ICheckIn> stored = new ArrayList<>();
        // Twenty-one reports are posted, one day apart going back from now. The first newest-first
        // load brings twenty of them, so one older page remains.
        for (int i = 1; i <= 21; i++) {
            CheckIn sleep = new CheckIn("sleepreport");
            sleep.setTimestamp(System.currentTimeMillis() - i * 86400000L);
            sleep.setValue(60);
            stored.add(mSupport.post(sleep));
        }
        load(true);
        assertEquals(20, local("sleepreport").size());
        assertTrue(mSupport.service.canLoadOlder());

        // Both ends change on the server before the older page is loaded: the newest report to 55
        // and the oldest to 50.
        MutableCheckIn newest = CheckIn.toMutable(stored.get(0));
        newest.setValue(55);
        mSupport.post(newest);
        MutableCheckIn oldest = CheckIn.toMutable(stored.get(20));
        oldest.setValue(50);
        mSupport.post(oldest);
        // Loading the older page picks up the edit to the oldest report at position 20. The edit
        // to the newest report must still come down on the next loadNewest.
        load(false);
        assertEquals(Double.valueOf(50), local("sleepreport").get(20).getValue());
        load(true);
        assertEquals(Double.valueOf(55), local("sleepreport").get(0).getValue());
    }
}
