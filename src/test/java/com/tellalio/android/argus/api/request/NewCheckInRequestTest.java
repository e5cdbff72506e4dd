package com.tellalio.android.argus.api.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Application;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.APIServerException;
import com.tellalio.android.argus.api.StandInBackend;
import com.tellalio.android.argus.api.model.APIObject;
import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.Session;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * A check-in's round trip as CheckInsSyncService makes it: uploaded with NewCheckInRequest (new,
 * changed, deleted) and read back with CheckInRequest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NewCheckInRequestTest {

    @Rule
    public final StandInBackend mBackend = new StandInBackend();

    private Session mSession;

    @Before
    public void signUp() throws APIException {
        // Every request below reuses this session, so sign-up must run before any upload.
        mSession = mBackend.signUp("sleeper@example.com", "secret");
    }

    /** A new sleep report, prepared for upload as CheckInsSyncService.prepare does. */
    private CheckIn newSleepReport() {
        CheckIn checkIn = new CheckIn("sleepreport");
        // The end is 28,800,000 ms after the start, which is eight hours.
        checkIn.setStart(1500000000000L);
        checkIn.setEnd(1500028800000L);
        checkIn.setValue(85);
        // The tags include a copy with a leading space and an empty string; the read-back test
        // expects only "calm" to remain.
        checkIn.setTags(Arrays.asList("calm", " calm", ""));
        checkIn.setProperty("phases", Arrays.asList(1, 3, 2));
        // A new remote id is set before the upload, and the read-back must return the same one.
        checkIn.setProperty(APIObject.PROPERTY_REMOTE_ID, APIObjectUtils.generateNewRemoteId());
        // The owner is taken from the session so it matches the user id the server reports on
        // read.
        checkIn.setUserId(mSession.getUserId());
        return checkIn;
    }

    private CheckIn upload(CheckIn checkIn) throws APIException {
        return API.getInstance().callRequest(new NewCheckInRequest(mSession, checkIn));
    }

    private CheckIn read(String id, boolean includeDeleted) throws APIException {
        // includeDeleted lets the deletion test still fetch the check-in after it has been
        // deleted.
        return API.getInstance().callRequest(new CheckInRequest.Builder(id).setSession(mSession)
                .setExpandCheckIns(true).setIncludeDeleted(includeDeleted).build());
    }

    @Test
    public void newCheckInIsStoredAndReadBackWithItsIdAndVersion() throws APIException {
        CheckIn sent = newSleepReport();
        CheckIn saved = upload(sent);
        assertNotNull(saved.getId());
        assertEquals(1, saved.getVersion());

        CheckIn read = read(saved.getId(), false);
        assertEquals(saved.getId(), read.getId());
        assertEquals(1, read.getVersion());
        assertEquals(mSession.getUserId(), read.getUserId());
        assertEquals(sent.getRemoteId(), read.getRemoteId());
        assertEquals("sleepreport", read.getType());
        assertEquals(sent.getTimeStamp(), read.getTimeStamp());
        // The time zone is compared as a float with zero tolerance, so it must come back exactly.
        assertEquals(sent.getTimeZone(), read.getTimeZone(), 0f);
        assertEquals(Long.valueOf(1500028800000L), read.getEnd());
        assertEquals(85d, read.getValue(), 0d);
        assertEquals(Arrays.asList("calm"), read.getTags());
        // A custom property holding a list comes back as the same list of integers in the same
        // order.
        assertEquals(Arrays.asList(1, 3, 2), read.getProperty("phases"));
    }

    @Test
    public void uploadingTheSavedCheckInAgainUpdatesOrDeletesIt() throws APIException {
        CheckIn saved = upload(newSleepReport());
        saved.setNote("slept well");
        // Uploading the object returned by the first save, which now carries its id, updates that
        // check-in: the id stays the same and the version rises to 2.
        CheckIn updated = upload(saved);
        assertEquals(saved.getId(), updated.getId());
        assertEquals(2, updated.getVersion());
        assertEquals("slept well", read(saved.getId(), false).getPropertyAsString(APIObject.PROPERTY_NOTE));

        // Deletion is also an update, made by setting the deleted property on the latest saved
        // copy.
        updated.setProperty(APIObject.PROPERTY_DELETED, true);
        upload(updated);
        try {
            // After deletion a plain read is refused with HTTP 404.
            read(saved.getId(), false);
            fail("A deleted check-in was read");
        } catch (APIServerException e) {
            assertEquals(404, e.getCode());
        }
        // Only a read with includeDeleted still returns the check-in, marked as deleted.
        assertEquals(Boolean.TRUE, read(saved.getId(), true).getProperty(APIObject.PROPERTY_DELETED));
    }
}
