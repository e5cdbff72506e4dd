package com.tellalio.android.argus.deeplink;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.deeplink.handlers.CheckInViewUriHandler;
import com.tellalio.android.argus.deeplink.handlers.CheckInsAddUriHandler;
import com.tellalio.android.argus.deeplink.handlers.MarketUriHandler;
import com.tellalio.android.argus.deeplink.handlers.MyActivityUriHandler;
import com.tellalio.android.argus.deeplink.handlers.SetupCaloriesUriHandler;
import com.tellalio.android.argus.deeplink.handlers.SignOutUriHandler;
import com.tellalio.android.argus.deeplink.handlers.SleepReportUriHandler;
import com.tellalio.android.argus.deeplink.handlers.UriHandler;
import com.tellalio.android.argus.deeplink.handlers.UserUriHandler;
import com.tellalio.android.argus.deeplink.handlers.WebUriHandler;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.sleeptime.NightActivity;
import com.tellalio.android.sleeptime.service.ISleepTimeService;
import com.tellalio.android.sleeptime.service.SleepTimeService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>
 * Activity used to launch applications based on intent data URI's.
 * </p>
 */
public class ParseDeepLinkActivity extends Activity {

    /**
     * Launches activity to add new check in to activity feed of currently logged user.
     * @param activity caller activity.
     * @param activityDefinition definition of altered activity to be added.
     * @see #launchAddCheckInActivity(Activity, ActivityDefinition, Bundle)
     */
    public static void launchAddCheckInActivity(@NonNull Activity activity, @NonNull ActivityDefinition activityDefinition) {
        launchAddCheckInActivity(activity, activityDefinition, null);
    }

    /**
     * Launches activity to add new check in to activity feed of currently logged user.
     * @param activity caller activity.
     * @param activityDefinition definition of activity.
     * @param options additional bundle options for starting activity.
     */
    public static void launchAddCheckInActivity(@NonNull Activity activity, @NonNull ActivityDefinition activityDefinition,
            @Nullable Bundle options) {
        // A null uri means building failed and was already logged, so nothing is launched.
        final Uri uri = DeepLinkUtils.newCheckInAddUri(activityDefinition);
        if (uri != null) {
            launchDeepLinkActivity(activity, uri, options);
        }
    }

    /**
     * Launches activity using the provided deep link uri being handled by some registered handlers.
     * Relative uris are resolved against the application scheme.
     * @param context caller context.
     * @param uri deep link uri.
     *
     * @return true in case if launching deep link action was successful.
     * @see #launchDeepLinkActivity(Context, Uri, Bundle)
     */
    public static boolean launchDeepLinkActivity(@NonNull Context context, @NonNull Uri uri) {
        return launchDeepLinkActivity(context, uri, null);
    }

    /**
     * <p>Launches activity using the provided deep link uri being handled by some registered handlers.
     * Relative uris are resolved against the application scheme.</p>
     * <p>If resolving the uri fails with an error, the uri is sent as a VIEW intent in a new task
     * instead, so it can be opened by any activity declaring a matching intent-filter.</p>
     *
     * @param context caller context.
     * @param uri deep link uri.
     * @param options additional bundle options for starting activity.
     *
     * @return true in case if launching deep link action was successful or the fallback was used.
     */
    public static boolean launchDeepLinkActivity(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
        // Stays true when resolving throws, so the method reports success whenever the fallback
        // path runs, whether or not that start succeeds.
        boolean result = true;
        try {
            result = resolveReceivedUrl(context, uri, options);
        } catch (Throwable t) {
            Log.w(LOG_TAG, "Could not launch deep link activity as new task using provided context... "
                    + "App will retry using the work-around callbacks method...", t);
            try {
                // Fall back to a VIEW intent
                final Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                // NEW_TASK is required because the context may not be an Activity.
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(browserIntent);
            } catch (Throwable t2) {
                Log.e(LOG_TAG, "Could not launch deep link activity as new task!", t2);
            }
        }
        return result;
    }

    private final static List<UriHandler> URI_HANDLERS;

    static {
        // Order is priority: the first handler returning true wins. A handler added after one that
        // accepts the same uri never sees it.
        List<UriHandler> uriHandlers = new ArrayList<>();
        uriHandlers.add(new MarketUriHandler());
        uriHandlers.add(new MyActivityUriHandler());
        uriHandlers.add(new SleepReportUriHandler());
        uriHandlers.add(new CheckInsAddUriHandler());
        uriHandlers.add(new SetupCaloriesUriHandler());
        uriHandlers.add(new SignOutUriHandler());
        uriHandlers.add(new CheckInViewUriHandler());
        uriHandlers.add(new UserUriHandler());
        uriHandlers.add(new WebUriHandler());
        URI_HANDLERS = Collections.unmodifiableList(uriHandlers);
    }

    private static boolean resolveReceivedUrl(@NonNull Context context, @Nullable Uri uri, @Nullable Bundle options) {
        boolean uriHandled = false;
        if (uri != null) {
            // Check if uri is relative and assume that its a own app scheme then make it absolute
            if (uri.isRelative()) {
                final String uriString = uri.toString();
                if (uriString.startsWith("//")) {
                    uri = Uri.parse(DeepLinkUtils.SCHEME + ":" + uriString);
                } else if (uriString.startsWith("/")) {
                    uri = Uri.parse(DeepLinkUtils.SCHEME + ":/" + uriString);
                } else {
                    uri = Uri.parse(DeepLinkUtils.SCHEME + "://" + uriString);
                }
            }
            // Iterate through handlers
            for (UriHandler uriHandler : URI_HANDLERS) {
                uriHandled = uriHandler.handleUri(context, uri, options);
                if (uriHandled) {
                    break;
                }
            }
            // Check if uriHandler handled uri
            if (!uriHandled) {
                Log.e(LOG_TAG, "Could not handle uri \"" + uri + "\"! Make sure specific uri handler"
                        + " is registered in ParseDeepLinkActivity!");
            }
        }
        return uriHandled;
    }

    private static final String LOG_TAG = "ParseDeepLinkActivity";

    private boolean mSleepTimeServiceBound;

    /**
     * Link handling waits until the sleep service state is known. Every path unbinds and finishes,
     * so each connection is used once.
     */
    private ServiceConnection mSleepTimeServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            final Intent intent = getIntent();
            final Uri uri = intent != null ? intent.getData() : null;
            if (uri == null) {
                Log.w(LOG_TAG, "ParseDeepLinkActivity: null data");
            }
            final ISleepTimeService sleepTimeService = ISleepTimeService.Stub.asInterface(iBinder);
            SleepTimeService.State sleepTimeServiceState = SleepTimeService.State.IDLE;
            try {
                // The int is used as an index into State, so the order of the constants must match
                // what getState returns. On RemoteException the state stays IDLE and the link is
                // handled.
                sleepTimeServiceState = SleepTimeService.State.values()[sleepTimeService.getState()];
            } catch (RemoteException e) {
                Log.w(LOG_TAG, "Could not get SleepTimeServiceState!", e);
            }
            // While a recording is in progress, NightActivity is brought forward and the link is
            // dropped.
            if (sleepTimeServiceState != SleepTimeService.State.IDLE
                    && sleepTimeServiceState != SleepTimeService.State.STOPPING) {
                Intent motionProcessorIntent = new Intent(ParseDeepLinkActivity.this, NightActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses the existing NightActivity instead of stacking
                // a new one.
                motionProcessorIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(motionProcessorIntent);
                ToastUtils.makeErrorToast(getApplicationContext(), "Before starting new activity, please finish previous one!", Toast.LENGTH_LONG).show();
            } else if (uri != null) {
                // The activity itself is the context, so no NEW_TASK flag is needed. An unhandled
                // uri is only logged.
                resolveReceivedUrl(ParseDeepLinkActivity.this, uri, null);
            }
            // Unbinding before finish keeps the binding from outliving the activity.
            mSleepTimeServiceBound = false;
            unbindService(this);
            ParseDeepLinkActivity.this.finish();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        final Uri uri = intent != null ? intent.getData() : null;
        // Without data the service is never bound, so the connection callback never runs.
        if (uri == null) {
            // No input uri!
            Log.e(LOG_TAG, "ParseDeepLinkActivity: null data received!");
            finish();
        } else {
            final Intent serviceIntent = new Intent(this, SleepTimeService.class);
            // AUTO_CREATE starts the service if it is not running, so its state can always be
            // read.
            mSleepTimeServiceBound = true;
            bindService(serviceIntent, mSleepTimeServiceConnection, Context.BIND_IMPORTANT | Context.BIND_ABOVE_CLIENT | Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onDestroy() {
        if (mSleepTimeServiceBound) {
            mSleepTimeServiceBound = false;
            unbindService(mSleepTimeServiceConnection);
        }
        super.onDestroy();
    }
}
