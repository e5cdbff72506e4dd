/*
 * Drives ParseDeepLinkActivity with one VIEW intent per link and checks where each one lands. The
 * first test wires a created SleepTimeService into Robolectric's bindService so the activity's
 * bind gets an answer, then, for each entry in a map from link to expected target, builds the
 * activity, drains the main looper, and collects by name every activity started from the activity
 * or the application and every service started. The second test creates and destroys the activity
 * before the looper runs and checks that no service connection is left bound.
 */
package com.tellalio.android.argus.deeplink;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;

import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.sleeptime.service.SleepTimeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each link the code makes or names, handed to ParseDeepLinkActivity as a notification tap or a
 * widget button does, opens its screen or starts its action; left before the sleep service
 * answers, it lets go of the service. The sign-out link has its own test.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinksTest {

    @Test
    public void eachLinkOpensItsScreenOrAction() {
        // Robolectric creates the provider and calls its onCreate, as the system does when the
        // process starts.
        Robolectric.setupContentProvider(ApplicationContextProvider.class);
        Application app = RuntimeEnvironment.getApplication();
        // A sticky battery intent at level 100 of scale 100, so registering for
        // ACTION_BATTERY_CHANGED returns this intent instead of null.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100));
        SleepTimeService sleepTimeService = Robolectric.buildService(SleepTimeService.class).create().get();
        Intent bind = new Intent(app, SleepTimeService.class);
        // From here on, binding to SleepTimeService from the application connects to this
        // service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), sleepTimeService.onBind(bind));

        String scheme = DeepLinkUtils.SCHEME + "://";
        // LinkedHashMap keeps insertion order, so links are tried and failures reported as listed;
        // keys must differ, since a repeated key would replace the earlier entry.
        Map<String, String> links = new LinkedHashMap<>();
        links.put(scheme + "checkins/add", "main_menu.SelectActivity");
        // The link is built from the activity definition for type drink with subtype water rather
        // than typed by hand.
        links.put(DeepLinkUtils.newCheckInAddUri(ActivityDefinitionsProvider.getInstance().getActivityForType("drink", "water")).toString(),
                "check_ins.CheckinDetailActivity");
        links.put(scheme + "checkins/add?type=heartrate", "check_ins.details.HeartRateResolverActivity");
        links.put(scheme + "checkins/add?type=sleepreport", "check_ins.details.SleepTimeResolverActivity");
        links.put(scheme + "checkins/add?type=weight", "check_ins.details.UserActivityResolverActivity");
        links.put(scheme + "checkins/add?type=activity&subtype=run", "check_ins.gps.MotionProcessorActivity");
        links.put(scheme + "checkins/add?type=status", "check_ins.details.StatusAndPhotoUpdateActivity");
        links.put(scheme + "checkins/add?type=consumedcalories", "calories.activity.GoalWeightSetupActivity");
        links.put(DeepLinkUtils.URI_RECORDER_STOP.toString(), "check_ins.gps.MotionProcessorActivity");
        links.put(DeepLinkUtils.URI_RECORDER_PAUSE.toString(), "sensor.MotionMonitorService");
        links.put(scheme + "checkin/c1?type=drink&subtype=water", "check_ins.CheckinDetailActivity");
        links.put(scheme + "user/u1", "check_ins.details.UserDetailsActivity");
        links.put(scheme + "friends", "community.FriendsAndFollowersActivity");
        links.put(scheme + "friendRequest", "community.FriendsAndFollowersActivity");
        // Expected values are class names without the app's package prefix, or an action where the
        // started intent has no component, matching what name() returns.
        links.put(DeepLinkUtils.URI_EMAIL_FRIEND_REQUEST.toString(), Intent.ACTION_CHOOSER);
        links.put("market://details?id=com.tellalio.android.sleeptime", Intent.ACTION_VIEW);
        links.put(DeepLinkUtils.URI_MY_ACTIVITY.toString(), "main_menu.MainActivity");
        links.put(DeepLinkUtils.URI_NOTIFICATIONS.toString(), "main_menu.MainActivity");
        links.put(scheme + "sleepreport", "main_menu.MainActivity");
        links.put(scheme + "sleepreport/s1", "check_ins.CheckinDetailActivity");
        links.put(scheme + "web?url=" + Uri.encode("https://example.com/a"), "FullScreenWebViewActivity");
        links.put(DeepLinkUtils.URI_CALORIES_SETUP.toString(), "calories.activity.GoalWeightSetupActivity");
        // A bare word with no scheme parses to a relative Uri, and it is still expected to reach
        // MainActivity.
        links.put("myactivity", "main_menu.MainActivity");

        for (Map.Entry<String, String> link : links.entrySet()) {
            // setClass aims the intent straight at the parsing activity, as a tap through a
            // PendingIntent does.
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link.getKey())).setClass(app, ParseDeepLinkActivity.class);
            ParseDeepLinkActivity activity = Robolectric.buildActivity(ParseDeepLinkActivity.class, view).setup().get();
            // Runs main-thread work posted during setup before anything is collected.
            shadowOf(Looper.getMainLooper()).idle();
            List<String> opened = new ArrayList<>();
            // Each getNext call removes the intent it returns, so draining all three queues leaves
            // nothing to be counted against the next link.
            for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                opened.add(name(i));
            }
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                opened.add(name(i));
            }
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                opened.add(name(i));
            }
            // contains rather than equality: a link may start several things, and the expected one
            // only has to be among them.
            assertTrue(link.getKey() + " opened " + opened, opened.contains(link.getValue()));
            // Every link must also finish the parsing activity.
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void leavingBeforeTheSleepServiceAnswersUnbindsIt() {
        Application app = RuntimeEnvironment.getApplication();
        Intent view = new Intent(Intent.ACTION_VIEW, DeepLinkUtils.URI_MY_ACTIVITY).setClass(app, ParseDeepLinkActivity.class);
        // Destroy follows create with no looper idle in between, so the bind has not been answered
        // when the activity goes away.
        Robolectric.buildActivity(ParseDeepLinkActivity.class, view).create().destroy();
        // An empty list means the activity unbound during destroy.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    /**
     * For example, a component ending in main_menu.MainActivity becomes "main_menu.MainActivity";
     * an intent without a component, such as the chooser, is reported by its action.
     */
    private static String name(Intent intent) {
        return intent.getComponent() == null ? intent.getAction()
                : intent.getComponent().getClassName().replace("com.tellalio.android.argus.", "");
    }
}
