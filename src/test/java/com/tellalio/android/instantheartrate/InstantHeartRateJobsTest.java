/*
 * Runs the heart-rate check-in under Robolectric, from the deep-link launcher to the saved
 * check-in. setUp signs up against the StandInBackend rule and stores a profile whose resting and
 * maximum rates fix the zone texts. tearDown clears both statics so no test sees another's login.
 * heartRateCheckIn produces the launch intent that both tests build HeartRateResolverActivity
 * from. The first test answers the zones screen's result by hand. The second advances the main
 * looper between synthetic preview frames handed straight to the fragment's static hb, then reads
 * the outcome from the started-service queue.
 */
package com.tellalio.android.instantheartrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.StandInBackend;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.UserProfileRequest;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.check_ins.CheckinDetailActivity;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.details.HeartRateResolverActivity;
import com.tellalio.android.argus.deeplink.ParseDeepLinkActivity;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.instantheartrate.info.InstantHeartRateInfoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

/**
 * The heart-rate check-in as SelectActivity opens it: the first time the info and zones screen
 * comes first; a measurement reads camera frames whose red brightness pulses at 72 beats
 * a minute and saves about that rate.
 */
@RunWith(RobolectricTestRunner.class)
public class InstantHeartRateJobsTest {

    /**
     * Drives both the sine in the frames and the expected saved value, so changing it moves the
     * pulse and the assertion together; 72 a minute is one beat every 60000 / 72 ≈ 833 ms.
     */
    private static final double BPM = 72;

    /**
     * Public and annotated as a rule so JUnit wraps each test with it; signUp and the profile
     * request in setUp go to it.
     */
    @Rule
    public final StandInBackend mBackend = new StandInBackend();

    private Application mApplication;

    @Before
    public void setUp() throws Exception {
        mApplication = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ApplicationContextProvider.class);
        // Granted before any activity is built, since the measurement opens the camera and its
        // flash.
        shadowOf(mApplication).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.FLASHLIGHT);
        Session session = mBackend.signUp("ann@example.com", "secret");
        SessionController.setDefaultSession(session);
        // Fetched through the API singleton so the profile is the one the backend holds for this
        // session, then edited locally.
        UserProfile profile = API.getInstance().callRequest(new UserProfileRequest(session));
        // Resting 60 and maximum 180 leave a gap of 120, which the zone texts asserted below
        // match: 60 + 0.5 × 120 = 120 up to 60 + 0.6 × 120 = 132 for warm-up, with 0.7–0.8 and
        // 0.9–1.0 of the gap for the other two zones.
        profile.setRestingHeartRate(60);
        profile.setMaximumHeartRate(180);
        profile.setBasedOnAgeEnabled(false);
        UserProfileManager.setLoggedUserProfile(profile);
    }

    @After
    public void tearDown() {
        // Session and profile live in statics that outlive the test instance, so they are reset
        // here.
        SessionController.setDefaultSession(null);
        UserProfileManager.setLoggedUserProfile(null);
    }

    /**
     * Calls the launcher from a bare Activity and takes the intent it started, asserting that it
     * targets HeartRateResolverActivity; tests build that activity with this exact intent so the
     * check-in definition's extras come along.
     */
    private Intent heartRateCheckIn() {
        Activity select = Robolectric.buildActivity(Activity.class).setup().get();
        ParseDeepLinkActivity.launchAddCheckInActivity(select, ActivityDefinitionsProvider.getInstance().getActivityForType("heartrate", null));
        Intent intent = shadowOf(select).getNextStartedActivity();
        assertEquals(HeartRateResolverActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void firstMeasurementShowsTheZonesScreenFirst() {
        HeartRateResolverActivity measurement = Robolectric.buildActivity(HeartRateResolverActivity.class, heartRateCheckIn()).setup().get();
        // On a first launch the resolver opens the zones screen for a result; this request intent
        // is reused to build that screen and to answer it.
        Intent tutorial = shadowOf(measurement).getNextStartedActivityForResult().intent;
        // turned while shown: the recreated screen still offers the way back to the measurement
        InstantHeartRateInfoActivity info = Robolectric.buildActivity(InstantHeartRateInfoActivity.class, tutorial).setup().recreate().get();

        assertEquals("120bpm - 132bpm", ((TextView) info.findViewById(R.id.warmup_bpm)).getText().toString());
        assertEquals("144bpm - 156bpm", ((TextView) info.findViewById(R.id.cardio_bpm)).getText().toString());
        assertEquals("168bpm - 180bpm", ((TextView) info.findViewById(R.id.max_bpm)).getText().toString());
        assertTrue(measurement.isShowingTutorial());
        assertEquals(View.VISIBLE, info.findViewById(R.id.bottom_layout).getVisibility());
        // The start button finishes the zones screen. Robolectric does not pass its result back to
        // the separately built measurement, so receiveResult does it with the screen's own result
        // code.
        info.findViewById(R.id.btnStarted).performClick();
        assertTrue(info.isFinishing());
        shadowOf(measurement).receiveResult(tutorial, shadowOf(info).getResultCode(), null);
        assertFalse(measurement.isShowingTutorial());
    }

    @Test
    public void pulsingFramesGiveTheirRate() throws Exception {
        // Read once before the activity exists; unlike the first test, no zones screen is answered
        // here, and the measurement is expected to be running within 600 ms.
        new InstantHeartRateParameters(mApplication).isFirstLaunch();
        HeartRateResolverActivity measurement = Robolectric.buildActivity(HeartRateResolverActivity.class, heartRateCheckIn()).setup().get();
        // Lets the measurement's delayed start run on the paused main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(InstantHeartRateFragment.hb.isRunning());

        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Preview frames are NV21: a width × height luma plane followed by half as many
        // interleaved chroma bytes, hence the 3 / 2.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Chroma stays at 188 for the whole run; only the luma plane is rewritten per frame.
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 188);
        // Steps of 33 ms give about 30 frames a second, so each 833 ms beat spans about 25 frames.
        // The loop ends as soon as the activity finishes, or after 40 s.
        for (int t = 0; t < 40000 && !measurement.isFinishing(); t += 33) {
            // A finger on the lit lens: bright red, a little darker with each pulse of blood.
            Arrays.fill(frame, 0, size.width * size.height,
                    (byte) (110 - 8 * Math.sin(2 * Math.PI * t * BPM / 60000)));
            // The looper moves 33 ms before each frame, so consecutive frames arrive 33 ms apart;
            // luma swings between 102 and 118.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            InstantHeartRateFragment.hb.onPreviewFrame(frame, camera);
        }

        assertTrue("the measurement did not end", measurement.isFinishing());
        // The saved check-in leaves as a started-service intent, read from the application's queue
        // rather than delivered.
        Intent saved = shadowOf(mApplication).getNextStartedService();
        assertNotNull(saved);
        assertEquals("INSERT", saved.getStringExtra("ACTION TYPE"));
        ICheckIn checkIn = saved.getParcelableExtra("CHECK IN");
        assertEquals("heartrate", checkIn.getType());
        // Within 3 beats a minute of the rate the frames were built with.
        assertEquals(BPM, checkIn.getValue(), 3);
        // After saving, the measurement opens the check-in's detail screen.
        assertEquals(CheckinDetailActivity.class.getName(), shadowOf(mApplication).getNextStartedActivity().getComponent().getClassName());
    }
}
