/*
 * Handles each incoming GCM push intent on a worker thread. It requires a logged-in session, shows
 * error toasts for send-error and deleted-messages types, and for ordinary messages may start a
 * check-in sync and turn the extras into a Notification model. That model goes to registered
 * observers and is then posted to the status bar, either as its own notification or merged into
 * one running social summary. State shared with GcmOnNotificationActionReceiver lives in a private
 * SharedPreferences file: the ids of the newest plain notifications, and the social notification's
 * id, stored lines and message count, with lists kept as JSON arrays through the static helpers.
 * The wake lock taken by the broadcast receiver is released in the finally block whenever the
 * intent is non-null.
 */
package com.tellalio.android.argus.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.Aps;
import com.tellalio.android.argus.api.model.Notification;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.LooperAwareObservable;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.tellalio.android.argus.utils.Observer;
import com.tellalio.android.argus.utils.ToastUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class GcmNotificationIntentService extends IntentService {
    //region preferences keys
    public static final String SHARED_PREFERENCES_NAME = "GcmNotifications";
    /**
     * Keys inside that preferences file; GcmOnNotificationActionReceiver reads and removes the
     * same keys through these constants, and changing a value leaves data stored under the old key
     * unread.
     */
    public static final String SHARED_PREFERENCES_KEY_NEW_SOCIAL_MESSAGES = "NewSocialMessages";
    public static final String SHARED_PREFERENCES_KEY_NEW_SOCIAL_MESSAGES_COUNT = "NewSocialMessagesCount";
    public static final String SHARED_PREFERENCES_KEY_SOCIAL_MESSAGES_ID = "SocialMessagesId";
    public static final String SHARED_PREFERENCES_KEY_OTHER_NOTIFICATIONS_IDS = "OtherNotificationsIds";
    //endregion
    private static final String DATA_CHANGED_KEY = "data_changed";

    //region models fields keys
    static final String MESSAGE_KEY = "message";
    //endregion

    private static final String LOG_TAG = "GcmNotificationIntentService";

    /**
     * Group key set on the social summary; it is only applied on the social path, which runs on
     * Jelly Bean and later.
     */
    private static final String SOCIAL_NOTIFICATION_GROUP = "com.tellalio.android.sleeptime:social";

    /**
     * Number of plain notification ids kept; when a fourth arrives, the oldest is cancelled from
     * the status bar.
     */
    private static final int OTHER_NOTIFICATIONS_LIMIT = 3;
    /**
     * Maximum number of stored lines for the social inbox view; older lines are dropped while the
     * message count keeps growing.
     */
    private static final int SOCIAL_NOTIFICATION_LINES_LIMIT = 4;

    /**
     * Static and shared by every service instance; observers receive each Notification built from
     * a message carrying aps, before it is posted.
     */
    private static LooperAwareObservable<com.tellalio.android.argus.api.model.Notification> sLooperAwareObservable = new LooperAwareObservable<>();

    /**
     * Same as the two-argument overload with a null looper.
     */
    public static void addOnNotificationReceivedObserver(Observer<com.tellalio.android.argus.api.model.Notification> observer) {
        sLooperAwareObservable.addObserver(observer, null);
    }

    /**
     * Registers the observer together with the Looper handed to LooperAwareObservable for it.
     */
    public static void addOnNotificationReceivedObserver(Observer<com.tellalio.android.argus.api.model.Notification> observer, Looper looper) {
        sLooperAwareObservable.addObserver(observer, looper);
    }

    public static void deleteOnNotificationReceivedObserver(Observer<com.tellalio.android.argus.api.model.Notification> observer) {
        sLooperAwareObservable.deleteObserver(observer);
    }

    /**
     * IntentService needs a name for its worker thread; the log tag is reused for it.
     */
    public GcmNotificationIntentService() {
        super(LOG_TAG);
    }

    /**
     * Appends the ints stored as a JSON array under key to outList and keeps any entries already
     * there. A missing key, an empty array or text that fails to parse leaves outList unchanged,
     * and parse errors are only logged. For example, the stored text [5,3] appends 5 and then 3.
     */
    public static void getIntArrayIntoListFromSharedPreferences(SharedPreferences sp, String key, List<Integer> outList) {
        String string = sp.getString(key, null);
        if(string != null) {
            try {
                ObjectMapper json = ObjectMapperProvider.getSharedJsonInstance();
                int[] ints = json.readValue(string, int[].class);
                if(ints != null && ints.length > 0) {
                    for(int val : ints) {
                        outList.add(val);
                    }
                }
            } catch(Throwable ex) {
                Log.w(LOG_TAG, "Could not deserialize int array for property \"" + key + "\"!", ex);
            }
        }
    }

    /**
     * Writes inList into the editor as a JSON array string such as [5,3]; the caller must still
     * apply or commit. On a serialization error nothing is put for the key.
     */
    public static void putListAsIntArrayIntoSharedPreference(SharedPreferences.Editor editor, String key, List<Integer> inList) {
        try {
            ObjectMapper json = ObjectMapperProvider.getSharedJsonInstance();
            String string = json.writeValueAsString(inList);
            editor.putString(key, string);
        } catch(Throwable ex) {
            Log.w(LOG_TAG, "Could not serialize int array for property \"" + key + "\"!", ex);
        }
    }

    /**
     * String counterpart of the int reader, with the same append-only and log-on-failure
     * behaviour.
     */
    public static void getStringArrayIntoListFromSharedPreferences(SharedPreferences sp, String key, List<String> outList) {
        String string = sp.getString(key, null);
        if(string != null) {
            try {
                ObjectMapper json = ObjectMapperProvider.getSharedJsonInstance();
                String[] strings = json.readValue(string, String[].class);
                if(strings != null && strings.length > 0) {
                    for(String val : strings) {
                        outList.add(val);
                    }
                }
            } catch(Throwable ex) {
                Log.w(LOG_TAG, "Could not deserialize string array for property \"" + key + "\"!", ex);
            }
        }
    }

    /**
     * String counterpart of the int writer; the caller applies the editor.
     */
    public static void putListAsStringArrayIntoSharedPreference(SharedPreferences.Editor editor, String key, List<String> inList) {
        try {
            ObjectMapper json = ObjectMapperProvider.getSharedJsonInstance();
            String string = json.writeValueAsString(inList);
            editor.putString(key, string);
        } catch(Throwable ex) {
            Log.w(LOG_TAG, "Could not serialize string array for property \"" + key + "\"!", ex);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The outer try exists so that the finally block releases the wake lock on every return
        // below, including the early ones.
        try {
        Session session = null;
        // Any failure while fetching the session is treated like having no session.
        try {
            session = SessionController.getDefaultSession();
        } catch(Throwable ex) {
            Log.e(LOG_TAG, "Could not get session data!", ex);
        }
        // Without a logged-in session nothing is synced or shown, but the finally block still
        // runs.
        if(session == null) {
            Log.w(LOG_TAG, "User not logged in! Notification skipped!");
            return;
        }
        if(intent == null) {
            Log.w(LOG_TAG, "Intent is null! Notification skipped!");
            return;
        }
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if(!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type. This should always be sent as "gcm".
             * If it's something else, there may have been some errors.
             */
            if(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // Send errors and deleted-message reports are shown as long error toasts that
                // contain the raw extras.
                Toast errorToast = ToastUtils
                        .makeErrorToast(ApplicationContextProvider.getApplicationContext(),
                                "Send error: " + extras.toString(), Toast.LENGTH_LONG);
                errorToast.show();
            } else if(GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Toast errorToast = ToastUtils
                        .makeErrorToast(ApplicationContextProvider.getApplicationContext(),
                                "Deleted messages on server: " + extras.toString(), Toast.LENGTH_LONG);
                errorToast.show();
            } else if(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // If it's a regular GCM message, do some work.
                SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);

                //data_changed notification: load newer check-ins.
                if(extras.containsKey(DATA_CHANGED_KEY)){
                    // The key is removed so that createNotificationFromBundle does not log it as
                    // unhandled.
                    extras.remove(DATA_CHANGED_KEY);
                    Intent syncIntent = new Intent(this, CheckInsSyncService.class);
                    // The extra key and value are literal strings, so they must stay in step with
                    // what CheckInsSyncService reads.
                    syncIntent.putExtra("ACTION TYPE", "LOAD NEWER");
                    startService(syncIntent);
                }

                // Only messages with an aps entry become visible notifications; a data_changed
                // message without aps only triggers the sync.
                if(extras.containsKey("aps")) {
                    Log.d(LOG_TAG, "Received new push notification: " + intent + "\nextras:\n" + extras);
                    // createNotificationFromBundle removes every key it reads from extras.
                    Notification notification = createNotificationFromBundle(extras);
                    // Observers are told before anything is posted, whichever branch follows.
                    sLooperAwareObservable.notifyObservers(notification);
                    //region Normal case (post to notification bar)
                    {
                        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

                        // Below Jelly Bean, or when the URL mentions neither comments nor likes,
                        // each message gets its own notification; otherwise it is merged into the
                        // single social summary.
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || !isSocialNotification(notification)) {
                            //for non-social (or for android < 4.1): new notification
                            int notificationID = Long.valueOf(new Date().getTime()).intValue();
                            android.app.Notification androidNotification = createNewAndroidNotification(notificationID, notification);

                            // Ids are kept newest first: the new id goes to the front and the tail
                            // is trimmed.
                            List<Integer> otherNotificationsIds = new LinkedList<>();
                            getIntArrayIntoListFromSharedPreferences(sp, SHARED_PREFERENCES_KEY_OTHER_NOTIFICATIONS_IDS, otherNotificationsIds);
                            otherNotificationsIds.add(0, notificationID);
                            // With the limit of 3 and a stored [c,b,a], adding d gives [d,c,b,a];
                            // a is removed and its notification cancelled, leaving [d,c,b].
                            while(otherNotificationsIds.size() > OTHER_NOTIFICATIONS_LIMIT) {
                                int deletedIDToCancel = otherNotificationsIds.remove(otherNotificationsIds.size() - 1);
                                notificationManager.cancel(deletedIDToCancel);
                            }
                            // The receiver later removes an id from this stored list when its
                            // notification is clicked or dismissed.
                            SharedPreferences.Editor editor = sp.edit();
                            putListAsIntArrayIntoSharedPreference(editor, SHARED_PREFERENCES_KEY_OTHER_NOTIFICATIONS_IDS, otherNotificationsIds);
                            editor.apply();

                            notificationManager.notify(notificationID, androidNotification);
                        } else {
                            //for social: add the new notification to the previous social notification.
                            int socialNotificationID = Long.valueOf(new Date().getTime()).intValue();
                            // The time-based id is only a fallback. Once a social id is stored,
                            // every later social message reuses it, so notify replaces the
                            // existing summary instead of adding another.
                            socialNotificationID = sp.getInt(SHARED_PREFERENCES_KEY_SOCIAL_MESSAGES_ID, socialNotificationID);//if there is already a social notification - get the id for it

                            Notification newSocialNotification = notification;
                            // When the result is null, nothing is posted and no id is stored.
                            android.app.Notification socialAndroidNotification = createSocialAndroidNotification(socialNotificationID, sp, newSocialNotification);
                            if(socialAndroidNotification != null) {
                                notificationManager.notify(socialNotificationID, socialAndroidNotification);

                                // The receiver compares this stored id with the id in a click or
                                // dismiss broadcast to decide which stored state to clear.
                                sp.edit().putInt(SHARED_PREFERENCES_KEY_SOCIAL_MESSAGES_ID, socialNotificationID).apply();//permanently add it to the shared preferences
                            }
                        }
                    }
                    //endregion
                } else {
                    Log.d(LOG_TAG, "Received new silent push notification (without aps)");
                }
            } else {
                // Other message types are only logged, and only when GCM reported a type at all.
                if(messageType != null) {
                    Log.d(LOG_TAG, "Received new push notification of unknown type \"" + messageType + "\": " + intent + "\nextras:\n" + extras);
                }
            }
        } else {
            if(messageType != null) {
                Log.w(LOG_TAG, "Received new push notification of type \"" + messageType + "\" with no extras!");
            }
        }
        } finally {
            // Release the wake lock provided by the WakefulBroadcastReceiver.
            if(intent != null) {
                GcmBroadcastReceiver.completeWakefulIntent(intent);
            }
        }
    }

    /**
     * Builds a Notification model from the message extras and removes each recognised key as it
     * goes, so only unexpected keys remain to be logged at the end; the caller's bundle is
     * changed. ts and timeout arrive as strings and stay 0 when absent or not numeric; for example
     * "abc" logs an error and keeps 0. tags and images are null when absent or not stored as
     * string lists. aps stays null if its JSON fails to parse.
     */
    private Notification createNotificationFromBundle(Bundle extras) {
        String type = extras.getString("type");
        extras.remove("type");
        String subtype = extras.getString("subtype");
        extras.remove("subtype");
        String from = extras.getString("from");
        extras.remove("from");
        long ts = 0;
        try {
            String strValue = extras.getString("ts", "0");
            ts = Long.valueOf(strValue);
        } catch(Throwable ex) {
            Log.e(LOG_TAG, "Could not parse property \"ts\"!", ex);
        }
        extras.remove("ts");
        String url = extras.getString("url");
        extras.remove("url");
        List<String> tags = extras.getStringArrayList("tags");
        extras.remove("tags");
        long timeout = 0;
        try {
            String strValue = extras.getString("timeout", "0");
            timeout = Long.valueOf(strValue);
        } catch(Throwable ex) {
            Log.e(LOG_TAG, "Could not parse property \"timeout\"!", ex);
        }
        extras.remove("timeout");
        List<String> images = extras.getStringArrayList("images");
        extras.remove("images");

        Aps aps = null;
        if(extras.containsKey("aps")) {
            ObjectMapper json = ObjectMapperProvider.getSharedJsonInstance();
            try {
                // aps arrives as a JSON string; it is read as a tree and then mapped onto Aps.
                JsonNode jAps = json.readTree(extras.getString("aps"));
                aps = json.treeToValue(jAps, Aps.class);
            } catch(Throwable ex) {
                Log.e(LOG_TAG, "Could extract property \"aps\" from notification!", ex);
            }
            extras.remove("aps");
        }

        //log all other extras sent from the server but not handled.
        if(extras.size() > 0) {
            Set<String> keys = extras.keySet();
            for(String key : keys) {
                // Skips the wake-lock id that the support library's WakefulBroadcastReceiver adds
                // to the intent, since it is not server data.
                if("android.support.content.wakelockid".equals(key)) continue;
                Log.w(LOG_TAG, "Property \"" + key + "\" with value \"" + extras.get(key) + "\" has not been handled!");
            }
        }

        com.tellalio.android.argus.api.model.Notification notification = new com.tellalio.android.argus.api.model.Notification(type, subtype, from, ts, url, tags, timeout, images, aps);
        return notification;
    }

    /**
     * Returns true when the URL contains the text comments or likes anywhere; a null notification
     * or an empty URL gives false. For example, a URL ending in /posts/7/likes counts as social.
     */
    private static final boolean isSocialNotification(Notification notification) {
        if(notification != null) {
            String url = notification.getURL();
            if(!TextUtils.isEmpty(url)) {
                if(url.contains("comments") || url.contains("likes")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the merged social summary from the stored lines and count plus the new message, saves
     * the updated lines and count, and returns the built notification. It returns null, leaving
     * stored state untouched, when the URL is empty or mentions neither comments nor likes.
     */
    private android.app.Notification createSocialAndroidNotification(int notificationID, SharedPreferences sp, Notification newSocialNotification) {
        android.app.Notification androidNotification = null;
        String url = newSocialNotification.getURL();
        if(!TextUtils.isEmpty(url)) {
            if(url.contains("comments") || url.contains("likes")) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                builder.setSmallIcon(R.drawable.ic_argus);
                builder.setTicker(null);

                // count is the number of alerts merged since the summary was last cleared, so it
                // can exceed the number of stored lines.
                int count = sp.getInt(SHARED_PREFERENCES_KEY_NEW_SOCIAL_MESSAGES_COUNT, 0);
                NotificationCompat.Style style = null;

                List<String> linesList = new LinkedList<>();
                getStringArrayIntoListFromSharedPreferences(sp, SHARED_PREFERENCES_KEY_NEW_SOCIAL_MESSAGES, linesList);
                String mainText = null;
                if(newSocialNotification.getAps() != null) {
                    mainText = newSocialNotification.getAps().getAlert();
                    if(!TextUtils.isEmpty(mainText)) {
                        // Only a non-empty alert raises the count and becomes the newest line at
                        // the front.
                        count++;
                        linesList.add(0, mainText);
                    }
                }
                // With the limit of 4, five lines [e,d,c,b,a] lose a and keep [e,d,c,b].
                while(linesList.size() > SOCIAL_NOTIFICATION_LINES_LIMIT) {//trim to start at the newest messages
                    linesList.remove(linesList.size() - 1);
                }

                // Both intents go to the same receiver with the same id; the action tells a click
                // from a dismissal.
                Intent onNotificationClickedIntent = new Intent(this, GcmOnNotificationActionReceiver.class);
                onNotificationClickedIntent.putExtra(GcmOnNotificationActionReceiver.EXTRA_NOTIFICATION_ID, notificationID);
                onNotificationClickedIntent.setAction(GcmOnNotificationActionReceiver.ACTION_NOTIFICATION_CLICKED);

                Intent onNotificationCanceledIntent = new Intent(this, GcmOnNotificationActionReceiver.class);
                onNotificationCanceledIntent.putExtra(GcmOnNotificationActionReceiver.EXTRA_NOTIFICATION_ID, notificationID);
                onNotificationCanceledIntent.setAction(GcmOnNotificationActionReceiver.ACTION_NOTIFICATION_CANCELLED);

                Uri uriToParse;
                // With more than one merged message, the summary uses the inbox style and a click
                // opens the notifications link instead of any single URL. For example, a count of
                // 6 shows four lines, the and-more line and a summary text built from 6.
                if(count > 1) {
                    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                    for(String line : linesList) {
                        inboxStyle.addLine(line);
                    }
                    // Above 4, some messages have no stored line, so an extra line says there are
                    // more.
                    if(count > 4) {
                        inboxStyle.addLine(getString(R.string.notification_and_more));
                    }
                    inboxStyle.setBigContentTitle(getString(R.string.app_name));
                    mainText = getString(R.string.notification_x_new_messages, count);
                    inboxStyle.setSummaryText(mainText);

                    style = inboxStyle;
                    uriToParse = DeepLinkUtils.URI_NOTIFICATIONS;
                } else {
                    if(!TextUtils.isEmpty(url)) {
                        uriToParse = Uri.parse(newSocialNotification.getURL());
                    } else {
                        uriToParse = DeepLinkUtils.URI_NOTIFICATIONS;
                    }
                }
                // Reached when the count is at most 1 and the new message had no alert text.
                if(mainText == null) {
                    mainText = getString(R.string.notification_unknown_message);
                }

                // Both intents carry the same data URI, which the receiver uses as the deep link
                // on a click.
                onNotificationClickedIntent.setData(uriToParse);
                onNotificationCanceledIntent.setData(uriToParse);

                // Lines and count are saved before the notification is built or posted.
                SharedPreferences.Editor editor = sp.edit();
                putListAsStringArrayIntoSharedPreference(editor, SHARED_PREFERENCES_KEY_NEW_SOCIAL_MESSAGES, linesList);
                editor.putInt(SHARED_PREFERENCES_KEY_NEW_SOCIAL_MESSAGES_COUNT, count);
                editor.apply();

                builder.setContentTitle(getString(R.string.app_name))
                        .setContentText(mainText)
                        .setGroup(SOCIAL_NOTIFICATION_GROUP)
                        .setGroupSummary(true);
                if(style != null) {
                    builder.setStyle(style);
                }

                // Using notificationID as the request code with FLAG_UPDATE_CURRENT means the
                // reused social id refreshes the data of its pending intents each time. The two
                // intents stay distinct because their actions differ.
                PendingIntent onNotificationClickedPendingIntent = PendingIntent.getBroadcast(this, notificationID, onNotificationClickedIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(onNotificationClickedPendingIntent);

                PendingIntent onNotificationCanceledPendingIntent = PendingIntent.getBroadcast(this, notificationID, onNotificationCanceledIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setDeleteIntent(onNotificationCanceledPendingIntent);
                builder.setDefaults(android.app.Notification.DEFAULT_LIGHTS);
                // Auto-cancel removes the notification on click, and the content intent still
                // fires, so the receiver clears the stored social state on a click as well as on a
                // dismissal.
                builder.setAutoCancel(true);

                androidNotification = builder.build();
            }
        }
        return androidNotification;
    }

    /**
     * Builds a standalone notification for one message. Its text is the aps alert, or the
     * unknown-message string when there is none, and its click and dismiss broadcasts carry
     * notificationID. Without a URL the intents carry no data, so a click opens MainActivity
     * instead of a deep link.
     */
    private android.app.Notification createNewAndroidNotification(int notificationID, Notification newNotification) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_argus);
        builder.setTicker(null);

        String mainText = getString(R.string.notification_unknown_message);
        if(newNotification.getAps() != null && (!TextUtils.isEmpty(newNotification.getAps().getAlert()))) {
            mainText = newNotification.getAps().getAlert();
        }
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(mainText);

        Intent onNotificationClickedIntent = new Intent(this, GcmOnNotificationActionReceiver.class);
        onNotificationClickedIntent.putExtra(GcmOnNotificationActionReceiver.EXTRA_NOTIFICATION_ID, notificationID);
        onNotificationClickedIntent.setAction(GcmOnNotificationActionReceiver.ACTION_NOTIFICATION_CLICKED);

        Intent onNotificationCanceledIntent = new Intent(this, GcmOnNotificationActionReceiver.class);
        onNotificationCanceledIntent.putExtra(GcmOnNotificationActionReceiver.EXTRA_NOTIFICATION_ID, notificationID);
        onNotificationCanceledIntent.setAction(GcmOnNotificationActionReceiver.ACTION_NOTIFICATION_CANCELLED);

        String uri = newNotification.getURL();
        if(!TextUtils.isEmpty(uri)) {
            Uri uriToParse = Uri.parse(newNotification.getURL());
            onNotificationClickedIntent.setData(uriToParse);
            onNotificationCanceledIntent.setData(uriToParse);
        }

        // The per-notification id is used as the request code, so the pending intents of different
        // notifications do not overwrite each other under FLAG_UPDATE_CURRENT.
        PendingIntent onNotificationClickedPendingIntent = PendingIntent.getBroadcast(this, notificationID, onNotificationClickedIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(onNotificationClickedPendingIntent);

        PendingIntent onNotificationCanceledPendingIntent = PendingIntent.getBroadcast(this, notificationID, onNotificationCanceledIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setDeleteIntent(onNotificationCanceledPendingIntent);

        builder.setAutoCancel(true);
        builder.setDefaults(android.app.Notification.DEFAULT_LIGHTS);

        android.app.Notification rv = builder.build();
        return rv;
    }
}
