/*
 * Starts or stops the widget update service in response to widget lifecycle broadcasts. onUpdate
 * and onRestored always start it. The force-refresh and user-present broadcasts start it only when
 * at least one instance of this widget is placed. onDisabled stops it when the last instance is
 * removed. Every start and stop builds the same explicit intent for the update service.
 */
package com.tellalio.android.argus.app_widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.Log;

public class StepCounterAndActivityTrackerAppWidgetProvider extends AppWidgetProvider
{
    private static final String LOG_TAG = StepCounterAndActivityTrackerAppWidgetProvider.class.getSimpleName();

    public static final String INTENT_ACTION_FORCE_REFRESH = "com.tellalio.android.sleeptime.StepCounterAndActivityTrackerAppWidgetProvider.FORCE_REFRESH";
    private static final String INTENT_ACTION_USER_PRESENT = Intent.ACTION_USER_PRESENT;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The base class routes standard widget actions to onUpdate, onEnabled and the others, so
        // this call must come first; the custom actions fall through to the check below.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if ((INTENT_ACTION_FORCE_REFRESH.equals(action) || INTENT_ACTION_USER_PRESENT.equals(action)))
        {
            // This skips the service when no widget is placed. For example, an unlock while zero
            // widgets exist returns 0 ids, so nothing is started.
            if (widgetsInstalled(context) > 0)
                startService(context);
        }
    }

    private static int widgetsInstalled(Context context)
    {
        ComponentName thisWidget = new ComponentName(context, StepCounterAndActivityTrackerAppWidgetProvider.class);
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        // This counts the ids bound to this provider component across all hosts.
        return  mgr.getAppWidgetIds(thisWidget).length;
    }

    @Override
    public void onEnabled(Context context)
    {
        Log.i(LOG_TAG, "Step counter app widget enabled!");
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context)
    {
        Log.i(LOG_TAG, "Step counter app widget disabled!");
        super.onDisabled(context);
        // The last instance has just been removed, so the service that refreshes it is no longer
        // needed.
        stopService(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        Log.i(LOG_TAG, "Step counter app widget update!");
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        startService(context);
    }

    private void startService(Context context)
    {
        context.startService(getServiceIntent(context));
    }

    private void stopService(Context context)
    {
        context.stopService(getServiceIntent(context));
    }

    @NonNull
    private Intent getServiceIntent(Context context)
    {
        // Start and stop use the same explicit component, so the stop call targets the service
        // that the start calls launched.
        return new Intent(context, StepCounterAndActivityTrackerAppWidgetUpdateService.class);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds)
    {
        Log.i(LOG_TAG, "Step counter app widget restored!");
        super.onRestored(context, oldWidgetIds, newWidgetIds);
        startService(context);
    }
}
