/*
 * Reads the battery level from the sticky ACTION_BATTERY_CHANGED broadcast and pushes changes to
 * listeners. The getters register no receiver and just take the last sticky intent on each call.
 * addListener registers one shared receiver when the first listener arrives, and removeListener
 * unregisters it once the list is empty. The receiver turns each intent into a fraction, a rounded
 * percent, its text, a low flag and a charging flag, and hands the same values to every listener.
 */
package com.tellalio.android.sleeptime.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.tellalio.android.argus.utils.ApplicationContextProvider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Battery level and charging state, read from the sticky battery broadcast; listeners hear of
 * every change once one is added. Below 20% the battery counts as low.
 */
public class TellalioBatteryManager {

    public interface OnBatteryLevelChanged {
        void OnChange(float levelFloat, int levelInt, String levelString, boolean isLow, boolean isCharging);
    }

    private static final float LOW_LEVEL = 0.2f;
    private static TellalioBatteryManager sInstance;

    private final Context mContext;
    private final List<OnBatteryLevelChanged> mListeners = new CopyOnWriteArrayList<>();
    private BroadcastReceiver mReceiver;

    public TellalioBatteryManager() {
        this(ApplicationContextProvider.getApplicationContext());
    }

    private TellalioBatteryManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Lazily creates one shared instance; only the first call's context is used, and later calls
     * return that instance whatever they pass.
     */
    public static synchronized TellalioBatteryManager get(Context context) {
        if (sInstance == null) {
            sInstance = new TellalioBatteryManager(context);
        }
        return sInstance;
    }

    public float getLevelFloat() {
        // A null receiver only fetches the current sticky intent, so with no broadcast ever sent
        // the intent is null and this returns 0.
        return level(mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
    }

    public int getLevelInt() {
        // Rounds the fraction to a percent, e.g. 0.456 becomes 46.
        return Math.round(getLevelFloat() * 100);
    }

    public synchronized void addListener(OnBatteryLevelChanged listener) {
        mListeners.add(listener);
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    float level = level(intent);
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                    boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                            || status == BatteryManager.BATTERY_STATUS_FULL;
                    int percent = Math.round(level * 100);
                    for (OnBatteryLevelChanged each : mListeners) {
                        // E.g. level 19 of scale 100 gives 0.19, 19, "19%" and low true; exactly
                        // 20 of 100 gives 0.2f, which is not strictly below LOW_LEVEL, so it is
                        // not low.
                        each.OnChange(level, percent, percent + "%", level < LOW_LEVEL, charging);
                    }
                }
            };
            mContext.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
    }

    public synchronized void removeListener(OnBatteryLevelChanged listener) {
        mListeners.remove(listener);
        if (mListeners.isEmpty() && mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * The level as a fraction from 0 to 1; 0 when the broadcast carries none.
     */
    private static float level(Intent batteryChanged) {
        if (batteryChanged == null) {
            return 0f;
        }
        int level = batteryChanged.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryChanged.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Missing extras come back as -1 and a zero scale would divide by zero, so both cases fall
        // back to 0.
        return level >= 0 && scale > 0 ? (float) level / scale : 0f;
    }
}
