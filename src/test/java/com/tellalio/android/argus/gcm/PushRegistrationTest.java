/*
 * Covers two push paths. The first starts a local BackendServer, points the API at it, runs the
 * application's onCreate, signs up a user and waits for a GCM token, then signs in through the
 * form in AuthenticationActivity and waits until the server lists the prefixed token for that
 * address. The second hands a push to GcmBroadcastReceiver with no session, checks that it holds a
 * wake lock and starts a service, then runs GcmNotificationIntentService on that intent and checks
 * the lock is released. tearDown resets the API target and stops the server if one was started.
 */
package com.tellalio.android.argus.gcm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.tellalio.android.argus.ArgusApplication;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.StandInBackend;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.request.SignRequest;
import com.tellalio.android.argus.authentication.AuthenticationActivity;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.stubs.server.BackendServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.concurrent.Callable;

/**
 * A sign-in through the form registers the GCM token (with its "android_" prefix) for push on
 * the server; a push handled while signed out lets its wake lock go.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    /**
     * Set only by the first test; it stays null in the other, hence the null check in tearDown.
     */
    private BackendServer mServer;

    @After
    public void tearDown() {
        // Runs after every test, including the one that never started a server.
        StandInBackend.pointApiAt(null);
        if (mServer != null) {
            mServer.stop();
        }
    }

    @Test
    public void signInRegistersTheTokenForPush() throws Exception {
        Robolectric.setupContentProvider(ApplicationContextProvider.class);
        // Port 0 asks for any free port; baseUri gives the address actually used.
        mServer = BackendServer.start(0);
        StandInBackend.pointApiAt(Uri.parse(mServer.baseUri()));
        ((ArgusApplication) RuntimeEnvironment.getApplication()).onCreate();
        // Creates the account that the form below signs in with.
        API.getInstance().callRequest(new SignRequest("push@example.com", "secret-1", SignRequest.Mode.UP));
        // The token arrives asynchronously, so the check is polled with the main looper drained
        // between tries.
        waitFor(() -> GcmRegister.getInstance().getGcmToken() != null);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthenticationActivity.class);
        AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class, intent).setup().get();
        View form = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_sign_in).getView();
        ((EditText) form.findViewById(R.id.edit_text_email)).setText("push@example.com");
        ((EditText) form.findViewById(R.id.edit_text_password)).setText("secret-1");
        form.findViewById(R.id.action_sign_in).performClick();

        // The server stores the token with the "android_" prefix, so the expected value carries it
        // too.
        String token = "android_" + GcmRegister.getInstance().getGcmToken();
        waitFor(() -> mServer.pushTokens("push@example.com").contains(token));
    }

    @Test
    public void aPushWhileSignedOutReleasesItsWakeLock() {
        Robolectric.setupContentProvider(ApplicationContextProvider.class);
        SessionController.setDefaultSession(null);
        // An intent with the GCM receive action; the receiver takes a wake lock and starts a
        // service for the work.
        new GcmBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("aps", "{}"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // The service intent the receiver started, taken from the application's queue.
        Intent push = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // handleIntent runs the service's work synchronously; even with no session it must release
        // the lock.
        Robolectric.buildIntentService(GcmNotificationIntentService.class, push).create().handleIntent();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * Polls every 20 ms for up to ten seconds, draining the main looper before each check so
     * posted callbacks can run; on timeout fail throws an AssertionError, and an exception from
     * the condition itself propagates.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out");
            }
            Thread.sleep(20);
        }
    }
}
