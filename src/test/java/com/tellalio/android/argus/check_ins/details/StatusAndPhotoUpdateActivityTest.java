/*
 * Drives the status dialog of the status-and-photo activity under Robolectric. A helper launches
 * the activity through its static launcher, takes the started intent from the shadow application
 * and builds the activity from it, and the tests then type into the dialog's note field and press
 * post or back. A post with text finishes the activity and starts a service with an insert intent
 * carrying the status check-in. An empty post leaves the activity open, and a later back press
 * finishes it with no service started.
 */
package com.tellalio.android.argus.check_ins.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.utils.ApplicationContextProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Posting a status: the dialog's post becomes a check-in insert; an empty post is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusAndPhotoUpdateActivityTest {

    private Application mApplication;

    @Before
    public void setUp() {
        mApplication = RuntimeEnvironment.getApplication();
        // Registers the provider with Robolectric before any activity is launched in the test.
        Robolectric.setupContentProvider(ApplicationContextProvider.class);
    }

    private StatusAndPhotoUpdateActivity launch() {
        StatusAndPhotoUpdateActivity.launchActivity("status", null);
        // The static launcher starts the activity itself, so its intent is taken from the shadow
        // application's queue of started activities and then used to build and set up a real
        // instance.
        Intent intent = shadowOf(mApplication).getNextStartedActivity();
        return Robolectric.buildActivity(StatusAndPhotoUpdateActivity.class, intent).setup().get();
    }

    private static DialogFragment dialog(StatusAndPhotoUpdateActivity activity) {
        // The tag must match the one the activity shows the dialog under; otherwise this returns
        // null and the tests fail on getView.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG:Status and photo dialog");
    }

    @Test
    public void postedStatusIsInserted() {
        StatusAndPhotoUpdateActivity activity = launch();
        DialogFragment dialog = dialog(activity);

        ((EditText) dialog.getView().findViewById(R.id.dialog_fragment_status_photo_update_note)).setText("Out for a walk");
        dialog.getView().findViewById(R.id.dialog_fragment_status_photo_update_post).performClick();
        // Idling the main looper runs the work the click posted, so finishing and the service
        // start are visible to the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        Intent insert = shadowOf(mApplication).getNextStartedService();
        assertEquals("INSERT", insert.getStringExtra("ACTION TYPE"));
        ICheckIn checkIn = insert.getParcelableExtra("CHECK IN");
        assertEquals("status", checkIn.getType());
        assertEquals("Out for a walk", checkIn.getPropertyAsString("note"));
    }

    @Test
    public void emptyPostIsRefusedAndBackThenInsertsNothing() {
        StatusAndPhotoUpdateActivity activity = launch();
        DialogFragment dialog = dialog(activity);

        dialog.getView().findViewById(R.id.dialog_fragment_status_photo_update_post).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        // Back goes to the dialog's own window; the test expects that to finish the activity, and
        // the null below shows that the refused post queued no insert.
        dialog.getDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(mApplication).getNextStartedService());
    }
}
