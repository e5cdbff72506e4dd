/*
 * A singleton that runs one measurement at a time and feeds samples to a list of
 * AccelerometerCallback listeners, either from a bound AccelerometerService or from CSV files on
 * external storage. startService starts the chosen source, deletes any measurement left under the
 * "measurementId" preference, then stores a new Measurement and saves its id. restart resumes from
 * that id, and stopService clears the running flag and returns the measurement. For sensor input,
 * an inner callback scales the readings and forwards them. It also times each screen-off period
 * and asks the service to restart if too few samples arrive. A broadcast receiver passes system
 * screen on/off events to the listener and the service.
 */
package com.tellalio.android.sleeptime.accelerometer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;

import com.tellalio.android.sleeptime.accelerometer.AccelerometerListener.AccelerometerCallback;
import com.tellalio.android.sleeptime.accelerometer.providers.CSVDataProvider;
import com.tellalio.android.sleeptime.storage.Measurement;
import com.tellalio.android.sleeptime.storage.PrefManager;
import com.tellalio.android.sleeptime.storage.tables.TableMeasurement;
import com.tellalio.android.sleeptime.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class AccelerometerDataProvider {
    public static final String EXTRA_OFFLINE_NOT_WORKING = "offlineNotWorking";
    /**
     * Read measurements from sensor
     */
    public static final int SOURCE_SENSOR = 0;
    /**
     * Parse data files from external storage
     */
    public static final int SOURCE_FILE = 1;

    public static final String BROADCAST_SCREEN_OFF = "com.tellalio.android.sleeptime.SCREEN_OFF";
    public static final String BROADCAST_SCREEN_ON = "com.tellalio.android.sleeptime.SCREEN_ON";
    private static final int SOURCE_DEFAULT = SOURCE_SENSOR;
    /**
     * Keeps the context from the first non-null get call; the context given in any later call is
     * ignored.
     */
    private static AccelerometerDataProvider instance;
    private AccelerometerListener accelerometerListener;
    private AccelerometerListener.AccelerometerCallback accelerometerCallback;
    private AccelerometerService accelerometerService;
    private ServiceConnection accelerometerServiceConnection;
    private Measurement measurement;
    private Handler handler = new Handler();
    /**
     * Listeners are notified in the order they were added.
     */
    private ArrayList<AccelerometerCallback> listeners = new ArrayList<AccelerometerCallback>();
    private int source = SOURCE_DEFAULT;
    private Context context;
    private boolean isRunning = false;
    private boolean recordRaw = true;
    private CSVReaderCallback readerCallback;

    private AccelerometerDataProvider(Context context) {
        this.context = context;
    }

    /**
     * Returns null until it has been called once with a non-null context.
     */
    public static AccelerometerDataProvider get(Context context) {
        if (instance == null && context != null) {
            instance = new AccelerometerDataProvider(context);
        }
        return instance;
    }

    public void clearRecordedData() {
        AccelerometerListener.clearRecordedData();
    }

    public void addListener(AccelerometerCallback listener) {
        // A duplicate, judged by equals, is ignored, so each listener receives each event only
        // once.
        if (!listeners.contains(listener)) {
            Log.d("AccelerometerDataProvider", "New listener added!");
            listeners.add(listener);
        }
    }

    public void removeListener(AccelerometerCallback listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Any value other than SOURCE_FILE or SOURCE_SENSOR falls back to SOURCE_SENSOR.
     */
    public void setSource(int source) {
        switch (source) {
            case SOURCE_FILE:
                this.source = SOURCE_FILE;
                break;
            case SOURCE_SENSOR:
                this.source = SOURCE_SENSOR;
                break;
            default:
                this.source = SOURCE_DEFAULT;
                break;
        }
    }

    public int getSource() {
        return this.source;
    }

    /**
     * The source starts before the measurement exists. With SOURCE_FILE, read() runs every file to
     * the end before this returns, and it calls readerCallback.done for each file, so
     * setCVSReaderCallback must be called first.
     */
    public boolean startService(long alarmSet) {
        switch (source) {
            case SOURCE_SENSOR: {
                initAccelerometer();
                bindAccelerometerService();
                break;
            }
            case SOURCE_FILE: {
                read();
                break;
            }
        }

        if (!PrefManager.isInitialized()) {
            PrefManager.init(context);
        }

        // if the measurement id is different from -1, a previous measurement was left behind
        // while it was taking place. We delete that measurement.
        int id = PrefManager.getInt("measurementId", -1);
        // A leftover id means the previous run never reached a clean start of a new one, so its
        // stored row is removed before the new measurement takes the preference slot.
        if (id != -1) {
            Log.d("AccelerometerDataProvider", "Removing the artifact measurement with id: " + id);
            Measurement old = TableMeasurement.getMeasurement(context, id);
            if (old != null) {
                old.delete(context);
            }
            PrefManager.putInt("measurementId", -1);
        }

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        measurement = new Measurement();
        measurement.setDateCreated(System.currentTimeMillis());
        measurement.setStart(System.currentTimeMillis());
        // ZONE_OFFSET is the raw offset from UTC in milliseconds, without any daylight-saving
        // shift.
        measurement.setTimezone(cal.get(Calendar.ZONE_OFFSET));
        measurement.setAlarmSet(alarmSet);
        measurement.store(context);
        // stopService removes this same status flag.
        measurement.setStatus(1048576);
        Log.d("AccelerometerDataProvider", "Created new measurement obj with id: " + measurement.getId());
        // Saving the id lets restart reload this measurement if the process is killed, and lets
        // the next startService find it.
        PrefManager.putInt("measurementId", measurement.getId());

        return isRunning = true;
    }

    /**
     * App could be killed, so this method tries to restart the sensor and
     * continue the stored measurement.
     *
     * @return false if a new measurement had to be started
     */
    public boolean restart(long alarmSet) {
        PrefManager.init(context);
        if (PrefManager.getInt("measurementId", -1) == -1
                && measurement == null) {
            startService(alarmSet);
            return false;
        }

        switch (source) {
            case SOURCE_SENSOR: {
                initAccelerometer();
                bindAccelerometerService();
                break;
            }
            case SOURCE_FILE: {
                read();
                break;
            }
        }

        if (measurement == null) {
            measurement = TableMeasurement.getMeasurement(context,
                    PrefManager.getInt("measurementId", -1));
        }

        return true;
    }

    /**
     * measurement must be non-null, so startService or restart has to run first. SOURCE_SENSOR has
     * no break and falls into default: it unbinds, then returns the measurement read from the
     * table by its saved id rather than the object in memory. SOURCE_FILE returns the object in
     * memory.
     */
    public Measurement stopService() {
        measurement.removeStatusFlag(1048576);
        switch (source) {
            case SOURCE_SENSOR: {
                unbindAccelerometerService();
            }
            default: {
                isRunning = false;
                if (!PrefManager.isInitialized()) {
                    PrefManager.init(context);
                }

                int measurementId = PrefManager.getInt("measurementId", -1);
                return TableMeasurement.getMeasurement(context, measurementId);
            }
            case SOURCE_FILE: {
                return this.measurement;
            }

        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void reset() {
        measurement = new Measurement();
    }

    public void notifyOrientationChange(boolean isDown) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).OnScreenDirectionChanged(isDown);
        }
    }

    public void notifyWakeUpRequested() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).OnWakeUpRequested();
        }
    }

    public void notifySnoozeRequested() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).OnSnooze();
        }
    }

    public void recordRawData(boolean record) {
        recordRaw = record;
    }

    /**
     * The same receiver is registered twice, once for each action; a single unregisterReceiver
     * call removes both registrations.
     */
    public void registerScreenReciver() {
        Log.d("AccelerometerDataProvider", "registerScreenReceiver");
        this.context.registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        this.context.registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
    }

    public void unregisterScreenReceiver() {
        try {
            Log.d("AccelerometerDataProvider", "unregisterScreenReceiver");
            // Exceptions are ignored, for example the IllegalArgumentException Android throws when
            // the receiver is not registered, so this can be called repeatedly.
            this.context.unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
        }
    }

    private void initAccelerometer() {
        // This directly constructed service object is replaced by the bound instance in
        // onServiceConnected.
        this.accelerometerService = new AccelerometerService();
        this.accelerometerCallback = new AccelerometerCallback() {

            @Override
            public void OnWakeUpRequested() {

            }

            @Override
            public void OnSnooze() {
            }

            @Override
            public void OnSensorData(long timestamp, float x, float y, float z) {
                for (int i = 0; i < listeners.size(); i++) {
                    if (listeners.get(i).shouldReceiveSensorData()) {
                        // Dividing by 9.81 turns m/s² into multiples of g, and z is negated. For
                        // example, x = 9.81 becomes 1.0 and z = 9.81 becomes -1.0.
                        listeners.get(i).OnSensorData(timestamp, x / 9.81f, y / 9.81f, -(z / 9.81f));
                    }

                }

                // The counter rises only while a screen-off period is being timed, and it is
                // capped at 100. It starts at -100, so the check 100 s later sees a non-negative
                // value only after at least 100 samples. For example, 60 samples leave it at -40,
                // which counts as not working.
                if (screenOffStart > 0 && screenOffSampleCnt < 100) {
                    screenOffSampleCnt++;
                }
            }

            @Override
            public void OnScreenStatusChanged(boolean isOn) {
                if (!isOn) {
                    // screenOffStart is -1 when idle. This test keeps a second screen-off event
                    // from restarting the timer or posting another check while one is already
                    // pending.
                    if (screenOffStart < 1000) {
                        Log.d("AccelerometerDataProvider", "setting screenOffStart!");
                        screenOffStart = System.currentTimeMillis();
                        // 100 * 1000 ms means the sample count is checked 100 seconds after the
                        // screen turns off.
                        handler.postDelayed(screenOffSampleCounter,
                                100 * 1000);
                    }
                } else {
                    // Turning the screen on cancels the pending check and restores the idle
                    // values, so the next screen-off period starts counting from -100 again.
                    screenOffSampleCnt = -100;
                    screenOffStart = -1;
                    handler.removeCallbacks(screenOffSampleCounter);
                }
                for (int i = 0; i < listeners.size(); i++) {
                    if (listeners.get(i).shouldReceiveScreenStatusChanged()) {
                        listeners.get(i).OnScreenStatusChanged(isOn);
                    }

                }

            }

            @Override
            public void OnScreenDirectionChanged(boolean isDown) {

            }
        };

        initServiceConnection();
    }

    private void initServiceConnection() {
        // Each call creates a new listener that wraps the current callback, and a new connection
        // that hands this listener to the bound service.
        accelerometerListener = new AccelerometerListener(context,
                this.accelerometerCallback);
        accelerometerServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
                accelerometerService.stop();
                accelerometerService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                accelerometerService = ((AccelerometerService.AccelerometerBinder) service)
                        .getService();
                accelerometerService.setListener(accelerometerListener);
                accelerometerService.start();
            }
        };
    }

    private boolean isBind = false;

    /**
     * Does nothing when already bound. Otherwise it retries while bindService returns false: i
     * counts 0 through 51, so there are at most 52 attempts, and each attempt builds a fresh
     * connection and listener.
     */
    private void bindAccelerometerService() {
        int i = 0;
        while (!isBind) {
            initServiceConnection();
            isBind = context.bindService(new Intent(context,
                            AccelerometerService.class), accelerometerServiceConnection,
                    Context.BIND_AUTO_CREATE);
            Log.e("AccelerometerDataProvider", "bind status: %s",
                    String.valueOf(isBind));
            if (i > 50) {
                break;
            }
            i++;
            Log.e("AccelerometerDataProvider", "Bind attempt: %s", i);
        }
    }

    private void unbindAccelerometerService() {
        // The service is stopped even if unbinding throws, because each step has its own try
        // block. Both steps are skipped when nothing was bound.
        if (isBind) {
            try {
                Log.d("AccelerometerDataProvider", "unbindAccelerometerService");
                context.unbindService(accelerometerServiceConnection);
                isBind = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Log.d("AccelerometerDataProvider", "accelerometerService.stop()");
                accelerometerService.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The counter starts at -100 and screenOffStart at -1, meaning no screen-off period is being
     * timed.
     */
    private int screenOffSampleCnt = -100;
    private long screenOffStart = -1;

    /**
     * Runs 100 s after the screen turns off. A negative counter means fewer than 100 samples
     * arrived, so it records "offlineNotWorking" and asks the service to restart.
     */
    private Runnable screenOffSampleCounter = new Runnable() {
        @Override
        public void run() {
            if (screenOffSampleCnt < 0) {
                if (!PrefManager.isInitialized()) {
                    PrefManager.init(context);
                }
                PrefManager.putBoolean("offlineNotWorking", true);
                Log.e("AccelerometerDataProvider", "Accelerometer not working in background!");
                Log.d("AccelerometerDataProvider", "Trying to restart the accelerometer ...");
                int time = accelerometerService.restart();
                // reset the sample counter after twice the restart delay
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Log.d("AccelerometerDataProvider", "Resetting the params - counting the samples again");
                        screenOffSampleCnt = -1;
                    }
                }, time * 2);
            } else {
                Log.d("AccelerometerDataProvider", "Accelerometer working normally in background!");
                PrefManager.putBoolean("offlineNotWorking", false);
                // The two status flags are cleared and stored only when flag 16 is set, so a
                // working check with the flag already clear writes nothing.
                if (measurement.checkFlag(16)) {
                    measurement.removeStatusFlag(16777216);
                    measurement.removeStatusFlag(16);
                    measurement.store(context);
                }
            }
        }
    };
    boolean isScreenOff = false;

    /**
     * Screen events are acted on only while AccelerometerService reports that it is running. Each
     * event is sent out again under the app's own action, and the listener gets 0 for off and 1
     * for on.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (AccelerometerService.isRunning()) {
                    if (intent.getAction().equals(
                            Intent.ACTION_SCREEN_OFF)) {
                        Intent i = new Intent(BROADCAST_SCREEN_OFF);
                        context.sendBroadcast(i);
                        Log.d("AccelerometerDataProvider", "ACTION_SCREEN_OFF");
                        isScreenOff = true;
                        if (accelerometerListener != null) {
                            accelerometerListener.setScreenOn(0);
                        }
                        // Only screen-off is passed to the service; screen-on reaches only the
                        // listener.
                        accelerometerService.onScreenOff();
                    }
                    if (intent.getAction().equals(
                            Intent.ACTION_SCREEN_ON)) {
                        Intent i = new Intent(BROADCAST_SCREEN_ON);
                        context.sendBroadcast(i);
                        Log.d("AccelerometerDataProvider", "ACTION_SCREEN_ON");
                        isScreenOff = false;
                        if (accelerometerListener != null) {
                            accelerometerListener.setScreenOn(1);
                        }
                    }
                } else {
                    Log.d("AccelerometerDataProvider", "Accelerometer not running - not interested in screen info changes");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Reads the files one after another on the calling thread. The static CSVDataProvider state
     * blocks a second read from starting while one is in progress. File.list returns null when the
     * directory is missing or cannot be read, and in that case the method returns before setting
     * that state.
     */
    private void read() {
        if (CSVDataProvider.isRunning()) {
            return;
        }
        CSVDataProvider reader = new CSVDataProvider();

        File dir = new File(Environment.getExternalStorageDirectory(),
                "/accelData/external/");
        String[] files = dir.list();
        if (files == null) {
            return;
        }
        CSVDataProvider.setState(true);
        for (int i = 0; i < files.length; i++) {
            File file = new File(dir, files[i]);
            if (file.isFile()) {
                Log.d("AccelerometerDataProvider", file.getAbsolutePath());
                reader.setSurce(file.getAbsolutePath());
                reader.read(listeners);
                Log.d("AccelerometerDataProvider", "done()");
                // hasNextFile is true for every index but the last. With three plain files, for
                // example, the calls pass true, true, false.
                readerCallback.done(-1, -1, 1337, i < files.length - 1);
            }
        }
        CSVDataProvider.setState(false);
    }

    public void setCVSReaderCallback(CSVReaderCallback readerCallback) {
        this.readerCallback = readerCallback;
    }

    /**
     * Called by read() once after each file has been fully passed to the listeners.
     */
    public interface CSVReaderCallback {
        void done(long start, long end, int errorCode, boolean hasNextFile);
    }
}
