/*
 * Turns a start click from the clock fragment into a running sleep session. start reads the alarm
 * settings from the user profile, falling back to defaults when values are missing, and packs them
 * with the wake-up time into SleepTimeParameters. It then starts SleepTimeService with a start
 * action carrying those parameters. Finally it opens NightActivity for a result under
 * REQUEST_INTRO, with a fade transition.
 */
package com.tellalio.android.sleeptime;

import android.app.Activity;
import android.content.Intent;

import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.SnoozeType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.sleeptime.media.SleepTimeAlarmReferences;
import com.tellalio.android.sleeptime.service.SleepTimeParameters;
import com.tellalio.android.sleeptime.service.SleepTimeService;

/**
 * This handler executes the onFragmentClockStartClick procedure for starting the SleepTimeService
 */
public class DefaultOnFragmentClockStartClickHandler {

    /**
     * NightActivity is launched with this request code, so its result comes back to the activity
     * under 1337.
     */
    public final static int REQUEST_INTRO = 1337;
    private final static String LOG_TAG = "DefaultOnFragmentClockStartClickHandler";

    public void onFragmentClockStartClick(Activity activity, FragmentClock fragmentClock,
                                          long nativeWakeUpTime, UserProfile userProfile) {
        Log.i(LOG_TAG, "onStartClick");

        start(activity, nativeWakeUpTime, userProfile);
    }

    private void start(final Activity activity, long nativeWakeUpTime, UserProfile userProfile) {
        if (userProfile == null) {
            // The host may not have its profile yet; the defaults below then apply.
            userProfile = new UserProfile();
        }

        int snoozeTime;
        // With snooze on, AUTOMATIC uses a fixed 10 and any other type uses the profile duration,
        // defaulting to 10. With snooze off, the type becomes null and the time -1, and both are
        // passed on that way.
        SnoozeType snoozeType = userProfile.getSnoozeType(SnoozeType.AUTOMATIC);
		boolean snoozeEnabled = userProfile.isSnoozeEnabled(true);
        if(snoozeEnabled){
            if(snoozeType == SnoozeType.AUTOMATIC){
                snoozeTime = 10;
            } else {
                snoozeTime = userProfile.getSnoozeDuration(10);
            }
        } else {
            snoozeType   = null;
            snoozeTime   = -1;
        }

        CheckIn checkIn = new CheckIn("sleepreport");
        APIObjectUtils.tryAttachCurrentUserIdToCheckIn(checkIn);
        // The wake-up phase defaults to 30 when the profile holds none.
        int wakeUpPhase = userProfile.getWakeUpPhase(30);

        String ringtone   = userProfile.getRingtone(SleepTimeAlarmReferences.TITLES_LIST.get(0));
        boolean isVibrate = userProfile.isVibrateEnabled(false);
        // Converts the volume fraction to a whole percent and clamps it to 0..100. For example
        // 0.456 gives 46, 1.3 gives 130 and then 100, and -0.2 gives -20 and then 0.
        int veryEffectiveVolume = (int) Math.max(0, Math.min(Math.round(userProfile.getRingtoneVolume(1.0)*100), 100));

        SleepTimeParameters sleepTimeParameters = new SleepTimeParameters(checkIn, nativeWakeUpTime,
                wakeUpPhase,snoozeType,snoozeTime,veryEffectiveVolume,ringtone, isVibrate);
        Intent serviceIntent = new Intent(activity, SleepTimeService.class);
        serviceIntent.putExtra("ActionType", "com.tellalio.android.sleeptime.sensor.SLEEP_TIME_START");
        serviceIntent.putExtra("SleepTimeParameters", sleepTimeParameters);
        // The service starts through the application context, and the night screen is opened only
        // after that request is made.
        activity.getApplicationContext().startService(serviceIntent);
        final Intent nightActivityIntent = new Intent(activity, NightActivity.class);
        nightActivityIntent.putExtra("intro", true);
        activity.startActivityForResult(nightActivityIntent, REQUEST_INTRO);
        // This call must follow startActivityForResult so that the fade applies to that
        // transition.
        activity.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }
}
