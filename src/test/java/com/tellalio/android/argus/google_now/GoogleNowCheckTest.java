/*
 * Runs the Google Now check chain by hand under Robolectric, which records started services but
 * does not run them. A session from a fresh sign-up is set and the daily alarm is scheduled, then
 * the alarm's PendingIntent is sent. Each service the chain starts is checked against the manifest
 * and then run directly. The chain must stop after the auth-code service, with nothing more
 * queued.
 */
package com.tellalio.android.argus.google_now;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.tellalio.android.argus.api.StandInBackend;
import com.tellalio.android.argus.authentication.SessionController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The daily alarm that a sign-in sets starts the credentials check; the server holds none yet, so
 * the check asks Google Now for an auth code, which the stand-in refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleNowCheckTest {

    @Rule
    public final StandInBackend mBackend = new StandInBackend();

    @Test
    public void alarmStartsTheCheckWhichAsksForAnAuthCode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SessionController.setDefaultSession(mBackend.signUp("now@example.com", "secret-1"));
        GoogleNowGetAuthCodeService.scheduleGoogleNowCheckIntent(app);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Sending the scheduled PendingIntent by hand is what starts the check service; the shadow
        // only queues the started intent.
        alarms.getNextScheduledAlarm().operation.send();
        Intent check = shadowOf(app).getNextStartedService();
        // resolveService returns null when no manifest entry matches, so an intent that would only
        // work under the shadow fails here.
        assertNotNull("the check service is not declared", app.getPackageManager().resolveService(check, 0));
        // onHandleIntent is called directly on the test thread, so the check has finished and
        // queued its next service before the next line reads it.
        Robolectric.buildService(GoogleNowHooksHttpService.class, check).create().get().onHandleIntent(check);

        Intent authCode = shadowOf(app).getNextStartedService();
        assertEquals(GoogleNowGetAuthCodeService.class.getName(), authCode.getComponent().getClassName());
        assertNotNull("the auth-code service is not declared", app.getPackageManager().resolveService(authCode, 0));
        Robolectric.buildService(GoogleNowGetAuthCodeService.class, authCode).create().get().onHandleIntent(authCode);
        // Null means the auth-code service, once refused, started nothing further.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
