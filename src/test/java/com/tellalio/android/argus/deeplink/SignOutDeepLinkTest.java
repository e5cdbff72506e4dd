/*
 * Follows the sign-out link from routing to effect. The first test signs up a user through the
 * StandInBackend rule and makes that session the default, resolves the link with the package
 * manager to confirm the manifest sends it to ParseDeepLinkActivity, runs that activity, then
 * checks the cleared local session, the activities started with their flag and extra, and finally
 * polls the server until it rejects the old session. The second test calls launchDeepLinkActivity
 * directly with another user's id and checks that it returns false and keeps the session.
 */
package com.tellalio.android.argus.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIServerException;
import com.tellalio.android.argus.api.StandInBackend;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.request.UserProfileRequest;
import com.tellalio.android.argus.authentication.AuthenticationActivity;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.main_menu.MainActivity;
import com.tellalio.android.sleeptime.service.SleepTimeService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

/**
 * The sign-out link as Settings sends it: the system hands it to ParseDeepLinkActivity, whose
 * handler ends the session here and on the server and shows the sign-in screen over the main one.
 */
@RunWith(RobolectricTestRunner.class)
public class SignOutDeepLinkTest {

    /**
     * JUnit rule whose signUp creates a user and returns that user's session.
     */
    @Rule
    public final StandInBackend mBackend = new StandInBackend();

    @Test
    public void signOutLinkEndsTheSession() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Session session = mBackend.signUp("ada@example.com", "secret");
        SessionController.setDefaultSession(session);

        // The userid parameter carries the signed-in user's own id; the second test shows that a
        // different id is refused.
        Intent link = new Intent(Intent.ACTION_VIEW,
                DeepLinkUtils.URI_SIGN_OUT.buildUpon().appendQueryParameter("userid", session.getUserId()).build());
        // resolveActivity consults the manifest's intent filters, so this fails if no filter
        // accepts the link.
        ResolveInfo resolved = application.getPackageManager().resolveActivity(link, 0);
        assertNotNull("no activity takes the sign-out link", resolved);
        assertEquals(ParseDeepLinkActivity.class.getName(), resolved.activityInfo.name);

        // The same battery and sleep-service wiring as in DeepLinksTest, so the activity's bind is
        // answered.
        application.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100));
        SleepTimeService sleepTimeService = Robolectric.buildService(SleepTimeService.class).create().get();
        Intent bind = new Intent(application, SleepTimeService.class);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), sleepTimeService.onBind(bind));
        // The explicit class name hands buildActivity the intent as the resolved component would
        // receive it.
        link.setClassName(application, resolved.activityInfo.name);
        ActivityController<ParseDeepLinkActivity> controller = Robolectric.buildActivity(ParseDeepLinkActivity.class, link).setup();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(SessionController.getDefaultSession());
        assertTrue(controller.get().isFinishing());
        // Keyed by class name, so if one class is started twice only its last intent is kept.
        Map<String, Intent> started = new HashMap<>();
        for (Intent intent; (intent = shadowOf(controller.get()).getNextStartedActivity()) != null; ) {
            started.put(intent.getComponent().getClassName(), intent);
        }
        // MainActivity must be started with FLAG_ACTIVITY_CLEAR_TASK so earlier screens are
        // dropped; if it was not started at all, the get returns null and the test fails with a
        // NullPointerException.
        assertTrue((started.get(MainActivity.class.getName()).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The default of false means a missing extra fails the check; the extra has to be present
        // and true.
        assertTrue(started.get(AuthenticationActivity.class.getName()).getBooleanExtra("AuthenticationActivity:AllowSkip", false));

        // The request is retried until it fails with 401 or ten seconds pass, allowing for the
        // server-side sign-out to finish after the activity returns.
        int code = 0;
        long deadline = System.currentTimeMillis() + 10000;
        while (code != 401 && System.currentTimeMillis() < deadline) {
            try {
                // A successful call means the old session is still accepted, so the loop waits 50
                // ms and tries again; a server error with any other code is recorded but does not
                // end the loop.
                API.getInstance().callRequest(new UserProfileRequest(session));
                Thread.sleep(50);
            } catch (APIServerException e) {
                code = e.getCode();
            }
            // Lets main-thread callbacks of the sign-out run between attempts.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("the server still accepts the old session", 401, code);
    }

    @Test
    public void signOutLinkOfAnotherUserIsRefused() throws Exception {
        Session session = mBackend.signUp("ada@example.com", "secret");
        SessionController.setDefaultSession(session);

        Uri other = DeepLinkUtils.URI_SIGN_OUT.buildUpon().appendQueryParameter("userid", "someone-else").build();
        // A false return means the link was refused, so the current session must be left
        // untouched.
        assertFalse(ParseDeepLinkActivity.launchDeepLinkActivity(RuntimeEnvironment.getApplication(), other));
        assertEquals(session.getUserId(), SessionController.getDefaultSession().getUserId());
    }
}
