/*
 * Receives the click and dismiss broadcasts attached to posted notifications and updates the
 * notification state it shares with GcmNotificationIntentService. A broadcast carrying the stored
 * social id clears all the social summary state; any other id is dropped from the stored list of
 * plain notification ids. On a click it also opens the deep-link screen for the broadcast's URI,
 * or MainActivity when there is none.
 */
package com.tellalio.android.argus.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.tellalio.android.argus.deeplink.ParseDeepLinkActivity;
import com.tellalio.android.argus.main_menu.MainActivity;
import com.tellalio.android.argus.utils.Log;

import java.util.LinkedList;
import java.util.List;

public class GcmOnNotificationActionReceiver extends BroadcastReceiver {
    public static final String ACTION_NOTIFICATION_CLICKED = "com.tellalio.android.sleeptime.NotificationClicked";
    public static final String ACTION_NOTIFICATION_CANCELLED = "com.tellalio.android.sleeptime.NotificationCancelled";
    public static final String EXTRA_NOTIFICATION_ID = "notification_id";

    private static final String LOG_TAG = "GcmOnNotificationActionReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent != null) {
            SharedPreferences sp = context.getSharedPreferences(GcmNotificationIntentService.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

            // The stored id defaults to 0 and a missing extra to -1, so when neither is present
            // the two never match.
            int socialNotificationID = sp.getInt(GcmNotificationIntentService.SHARED_PREFERENCES_KEY_SOCIAL_MESSAGES_ID, 0);
            int canceledNotificationID = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);

            // The state is cleared on a dismissal as well as a click, so the next social message
            // starts a fresh summary with a new id and a count of one.
            if(socialNotificationID == canceledNotificationID) {//is social notification
                sp.edit()
                        .remove(GcmNotificationIntentService.SHARED_PREFERENCES_KEY_NEW_SOCIAL_MESSAGES)
                        .remove(GcmNotificationIntentService.SHARED_PREFERENCES_KEY_NEW_SOCIAL_MESSAGES_COUNT)
                        .remove(GcmNotificationIntentService.SHARED_PREFERENCES_KEY_SOCIAL_MESSAGES_ID)
                        .apply();
            } else {
                List<Integer> otherNotificationsIds = new LinkedList<>();
                GcmNotificationIntentService.getIntArrayIntoListFromSharedPreferences(sp, GcmNotificationIntentService.SHARED_PREFERENCES_KEY_OTHER_NOTIFICATIONS_IDS, otherNotificationsIds);
                // The cast to Integer makes List.remove remove by value instead of by position; an
                // id that is not in the list leaves the list unchanged.
                otherNotificationsIds.remove((Integer)canceledNotificationID);
                SharedPreferences.Editor editor = sp.edit();
                GcmNotificationIntentService.putListAsIntArrayIntoSharedPreference(editor, GcmNotificationIntentService.SHARED_PREFERENCES_KEY_OTHER_NOTIFICATIONS_IDS, otherNotificationsIds);
                editor.apply();
            }

            if(ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {
                Uri data = intent.getData();
                if(data != null) {
                    Intent onClickAction = new Intent(context, ParseDeepLinkActivity.class);
                    onClickAction.setData(intent.getData());
                    // NEW_TASK is needed to start an activity from a receiver's context.
                    onClickAction.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(onClickAction);
                } else {
                    Log.w(LOG_TAG, "Notification without data received... Launching MainActivity instead of DeepLinkActivity!");
                    Intent onClickAction = new Intent(context, MainActivity.class);
                    onClickAction.setData(intent.getData());
                    // CLEAR_TOP and SINGLE_TOP bring an existing MainActivity to the front instead
                    // of stacking a new copy.
                    onClickAction.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(onClickAction);
                }
            }
        }
    }
}
