package com.tellalio.android.argus.api.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.StandInBackend;
import com.tellalio.android.argus.api.model.APIObject;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.CheckIns;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.Session;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The filters CheckInsRequest sends select on the server the check-ins they name, and its paging
 * parameters carry CheckInsSyncService's loads of older and of changed check-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CheckInsRequestTest {

    @Rule
    public final StandInBackend mBackend = new StandInBackend();

    private Session mSession;
    private String mRun;
    private String mSleep;
    private String mTreadmill;

    @Before
    public void uploadThreeCheckIns() throws APIException {
        // Sign-up has to come first because every upload and load below carries this session.
        mSession = mBackend.signUp("runner@example.com", "secret");
        // The timestamps are distinct and ordered so each timestamp filter picks a different
        // subset; two check-ins share the type running, and only the last one has a subtype.
        mRun = upload("running", null, 1000L).getId();
        mSleep = upload("sleepreport", null, 2000L).getId();
        mTreadmill = upload("running", "treadmill", 3000L).getId();
    }

    private CheckIn upload(String type, String subtype, long timestamp) throws APIException {
        CheckIn checkIn = new CheckIn(type, subtype);
        checkIn.setTimestamp(timestamp);
        return API.getInstance().callRequest(new NewCheckInRequest(mSession, checkIn));
    }

    private CheckIns load(CheckInsRequest.Builder builder) throws APIException {
        // The session is set here, last, so the builders passed in never need their own.
        return API.getInstance().callRequest(builder.setSession(mSession).build());
    }

    /**
     * Keeps the ids in the order the server returns them, so the assertions check order as well as
     * membership.
     */
    private List<String> ids(CheckInsRequest.Builder builder) throws APIException {
        List<String> ids = new ArrayList<>();
        for (ICheckIn checkIn : load(builder).getCheckIns()) {
            ids.add(checkIn.getId());
        }
        return ids;
    }

    @Test
    public void filtersSelectTheCheckInsTheyName() throws APIException {
        // With no filter all three come back newest first: 3000, 2000, then 1000.
        assertEquals(Arrays.asList(mTreadmill, mSleep, mRun), ids(new CheckInsRequest.Builder()));
        assertEquals(Arrays.asList(mTreadmill, mRun), ids(new CheckInsRequest.Builder().setType("running")));
        assertEquals(Arrays.asList(mTreadmill), ids(new CheckInsRequest.Builder().setType("running").setSubtype("treadmill")));
        // Both bounds are exclusive: before 3000 drops the treadmill run stamped 3000, and after
        // 1000 drops the first run; together they leave only the sleep report at 2000.
        assertEquals(Arrays.asList(mSleep, mRun), ids(new CheckInsRequest.Builder().setTimestampBefore(3000L)));
        assertEquals(Arrays.asList(mTreadmill, mSleep), ids(new CheckInsRequest.Builder().setTimestampAfter(1000L)));
        assertEquals(Arrays.asList(mSleep), ids(new CheckInsRequest.Builder().setTimestampAfter(1000L).setTimestampBefore(3000L)));
    }

    @Test
    public void limitPagesOlderCheckInsAndModifiedAfterBringsDeletions() throws APIException {
        // A limit of 2 against three check-ins leaves one unread, so hasMore is set.
        CheckIns firstPage = load(new CheckInsRequest.Builder().setLimit(2));
        assertTrue(firstPage.hasMore());
        // The largest modified time on the first page is the sync point; the changes query below
        // asks only for what was modified after it.
        long modified = 0;
        for (ICheckIn checkIn : firstPage.getCheckIns()) {
            modified = Math.max(modified, checkIn.getPropertyAsDouble(APIObject.PROPERTY_MODIFIED).longValue());
        }
        // Paging goes on by asking for check-ins older than the oldest timestamp already seen,
        // 2000; only the run at 1000 is left, so hasMore is false.
        CheckIns olderPage = load(new CheckInsRequest.Builder().setLimit(2).setTimestampBefore(2000L));
        assertFalse(olderPage.hasMore());
        assertEquals(mRun, olderPage.getCheckIns().get(0).getId());

        // A deletion is an upload of the fetched check-in with its deleted property set, not a
        // separate request.
        CheckIn deleted = API.getInstance().callRequest(new CheckInRequest.Builder(mSleep).setSession(mSession).build());
        deleted.setProperty(APIObject.PROPERTY_DELETED, true);
        API.getInstance().callRequest(new NewCheckInRequest(mSession, deleted));

        // Without includeDeleted the changed-since query hides the deletion and returns nothing.
        assertEquals(Arrays.asList(), ids(new CheckInsRequest.Builder().setModifiedAfter(modified)));
        // With includeDeleted the one changed check-in, the deleted sleep report, comes back
        // carrying its deleted flag.
        CheckIns changes = load(new CheckInsRequest.Builder().setModifiedAfter(modified).setIncludeDeleted(true));
        assertEquals(1, changes.getCheckIns().size());
        assertEquals(mSleep, changes.getCheckIns().get(0).getId());
        assertEquals(Boolean.TRUE, changes.getCheckIns().get(0).getProperty(APIObject.PROPERTY_DELETED));
    }
}
