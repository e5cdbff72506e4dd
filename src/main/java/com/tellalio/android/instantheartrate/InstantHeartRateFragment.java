/*
 * Runs a camera-based heart-rate measurement and shows its progress. The view tree is built in
 * code, and a HeartBeat processor is bound to its preview surface with this fragment as the
 * BeatListener. Measuring starts once camera and flashlight permissions are granted, 500 ms after
 * the request when a view exists, and ends on pause or navigation away. Each beat updates the LCD,
 * status label and progress ring from a reliability count in which 15 means a settled reading.
 * Completion is reported once per measurement to a host activity that implements
 * OnHeartMeasurementCompleteListener. The user profile, fetched on create and on resume, decides
 * beeps and auto-stop.
 */
package com.tellalio.android.instantheartrate;

import android.app.Activity;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileRetriever.UserRetrieveListener;
import com.tellalio.android.argus.check_ins.details.HeartRateResolverActivity;
import com.tellalio.android.argus.fragments.OptionsFragment;
import com.tellalio.android.argus.media.BeepPlayer;
import com.tellalio.android.argus.permissions.IfGrantedThen;
import com.tellalio.android.argus.permissions.IfNotGrantedThen;
import com.tellalio.android.argus.permissions.PermissionsHandler;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.instantheartrate.dsp.BeatListener;
import com.tellalio.android.instantheartrate.dsp.HeartBeat;
import com.tellalio.android.instantheartrate.dsp.Sample;
import com.tellalio.android.instantheartrate.utils.MeasurementEncoder;
import com.tellalio.android.instantheartrate.utils.Statistics;
import com.tellalio.android.instantheartrate.view.AppParams;
import com.tellalio.android.instantheartrate.view.MainViewGroupNew;
import com.tellalio.android.instantheartrate.view.MonitorViewNew;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static com.tellalio.android.argus.permissions.Permission.CAMERA;
import static com.tellalio.android.argus.permissions.Permission.FLASHLIGHT;
import static com.tellalio.android.argus.permissions.Permissions.combined;
import static com.tellalio.android.argus.utils.ContextUtils.isAttachedToNotFinishing;
import static com.tellalio.android.argus.utils.ContextUtils.isGoneOrFinishing;

public class InstantHeartRateFragment extends OptionsFragment
        implements
        BeatListener,
        UserRetrieveListener {
    /**
     * Static, so it is shared by all instances; each onCreateView replaces it with a processor
     * bound to the new preview surface.
     */
    public static HeartBeat hb;
    public boolean measurementCompleted = false;
    private static final String LOG_TAG = "InstantHeartRate";
    /**
     * Cleared by the first reading with reliability of at least 5; after that, readings with
     * reliability 3–4 are no longer shown.
     */
    private boolean neverGotQualityReading = true;
    private static final int HR_INVALID = -1;
    private static final int FLIPPING_TABS_CAMERA_DELAY = 500; // ms
    /**
     * Set only once reliability reaches 15; HR_INVALID (-1) means no settled reading in this
     * measurement.
     */
    private int lastValidBpm = HR_INVALID;
    MainViewGroupNew mainViewGroup;
    MonitorViewNew monitorView;
    /**
     * Volatile because the executor thread assigns it while the UI thread reads it in playBeep.
     */
    private volatile BeepPlayer mBeepPlayer;
    private boolean mDestroyed;
    private OnHeartMeasurementCompleteListener mOnHeartMeasurementCompleteListener;
    private UserProfileRetriever mUserProfileRetriever;
    private UserProfile mUserProfile;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnHeartMeasurementCompleteListener) {
            mOnHeartMeasurementCompleteListener = (OnHeartMeasurementCompleteListener) activity;
        }
    }

    @Override
    public void onDestroy() {
        // The executor task locks the same fragment monitor. Either this block sees the player and
        // releases it, or the task sees mDestroyed and releases the player itself, so a player
        // created late is never kept.
        synchronized (this) {
            mDestroyed = true;
            if (mBeepPlayer != null) {
                mBeepPlayer.onDestroy();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mOnHeartMeasurementCompleteListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A single-thread executor builds the BeepPlayer off the UI thread. shutdown right after
        // execute still lets the queued task run and then ends the thread.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final BeepPlayer player = new BeepPlayer(getActivity());
                synchronized (InstantHeartRateFragment.this) {
                    if (mDestroyed) {
                        player.onDestroy();
                    } else {
                        mBeepPlayer = player;
                    }
                }
            }
        });
        executor.shutdown();
        // Until onRetrieved delivers a profile, mUserProfile is null, so beeps are off and
        // auto-stop is treated as enabled.
        mUserProfileRetriever = new UserProfileRetriever();
        mUserProfileRetriever.setRetrieveListener(this);
        mUserProfileRetriever.retrieveCurrentProfile();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mainViewGroup = new MainViewGroupNew(getActivity());

        mainViewGroup.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mainViewGroup.setPadding(0, 0, 0, 0);
        mainViewGroup.setForegroundGravity(Gravity.CENTER_VERTICAL);
        mainViewGroup.setBackgroundResource(R.drawable.ihr_bg);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        monitorView = mainViewGroup.monitor;

        // A new processor is created for every view, and this fragment receives its callbacks.
        hb = new HeartBeat(mainViewGroup.previewSurface,
                getActivity());
        hb.setBPMListener(this);

        return mainViewGroup;
    }

    /**
     * Resets the graph, LCD ("00"), progress (5), encoder and last reading on every call. The
     * processor is started, and the screen kept on, only if it is not already running.
     */
    private void startMeasurement() {
        mainViewGroup.monitor.graph.clear();

        measurementCompleted = false;

        mainViewGroup.previewSurface.setVisibility(View.VISIBLE);

        mainViewGroup.monitor.monitorBg.setProgress(5);
        mainViewGroup.monitor.lcd.lcd.setText("00");

        MeasurementEncoder.reset();
        lastValidBpm = HR_INVALID;
        if (!hb.isRunning()) {
            hb.enableNewAlgorithm(AppParams.newAlgorithmEnabled);
            hb.start();

            setKeepActivityOnScreen(true);
        }
    }

    /**
     * The settled reading, with the processor's RR and bpm samples, goes to the main view only if
     * one was reached. Resetting it afterwards stops a second call from showing the same result
     * again.
     */
    private void endMeasurement() {
        hb.stop();
        mainViewGroup.previewSurface.setVisibility(View.INVISIBLE);

        if (lastValidBpm != HR_INVALID) {
            Sample[] rr = hb.getHrProcessor().getRR();
            Sample[] bpm = hb.getHrProcessor().getBpm();

            mainViewGroup.setBpm(lastValidBpm, hb.getFramerate(),
                    hb.isOptimizerEnabled(), rr, bpm);

            lastValidBpm = HR_INVALID;
        }

        setKeepActivityOnScreen(false);
    }

    /**
     * If camera and flashlight are granted, measuring starts after the preview-surface delay. If
     * they are refused, the host activity is finished, but only while the fragment is still
     * attached.
     */
    public void startMeasurementWithPermissions() {
        PermissionsHandler.withContextOf(this)
                .tryToObtain(
                        combined(CAMERA, FLASHLIGHT),
                        combined(CAMERA, FLASHLIGHT).behavingAsUsual()
                                .withRationale(R.string.permission_rationale_message_heartrate, R.string.permission_rationale_title_heartrate),
                        new IfGrantedThen() {
                            @Override
                            public void run() {
                                runDelayed(mainViewGroup.previewSurface, new Runnable() {
                                    @Override
                                    public void run() {
                                        startMeasurement();
                                    }
                                });
                            }
                        },
                        new IfNotGrantedThen() {
                            @Override
                            public void run() {
                                if (isAttachedToNotFinishing(InstantHeartRateFragment.this)) {
                                    getActivity().finish();
                                }
                            }
                        });
    }

    /**
     * After the view is destroyed, getView() is null, and runDelayed then ends the measurement at
     * once.
     */
    private void endMeasurementDelayed() {
        runDelayed(getView(), new Runnable() {
            @Override
            public void run() {
                endMeasurement();
            }
        });
    }

    private void setKeepActivityOnScreen(final boolean stayOn) {
        final FragmentActivity activity;

        // The screen flag is changed only while the activity exists and is not finishing.
        if (!isGoneOrFinishing(activity = getActivity())) {
            final Window window = activity.getWindow();

            if (stayOn) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    public void onNavigatedTo() {
        startMeasurementWithPermissions();
    }

    public void onNavigatedAway() {
        endMeasurementDelayed();
    }

    /**
     * Ending is posted, not done inline, so it runs 500 ms later, or at once if there is no view.
     */
    @Override
    public void onPause() {
        mainViewGroup.onPause();
        super.onPause();
        endMeasurementDelayed();
    }

    @Override
    public void onResume() {
        super.onResume();
        mUserProfileRetriever.retrieveCurrentProfile();

        // When AppParams.manualClickStatus is set, resuming stops the processor instead of
        // starting a measurement.
        if (AppParams.manualClickStatus) {
            hb.stop();
        } else {
            if (getUserVisibleHint()) {
                if (getActivity() instanceof HeartRateResolverActivity) {
                    HeartRateResolverActivity heartRateResolverActivity = (HeartRateResolverActivity) getActivity();

                    // Returning here also skips mainViewGroup.onResume() below.
                    if (heartRateResolverActivity.isShowingTutorial()) {
                        return;
                    }
                }
                startMeasurementWithPermissions();
            }

        }

        mainViewGroup.onResume();
    }

    private static final int THREE_SECS_DIFF = 3000;

    boolean checkAutoStop = false;

    /**
     * For the LCD, a reading with reliability ≥5 is shown bright; a reading with reliability 3–4
     * is shown dim only before any quality reading. Otherwise the LCD is just dimmed and keeps its
     * previous text.
     */
    @Override
    public void onBeat(int bpm, int hbReliability) {
        monitorView.onBeat();

        if (shouldPlayBeeps()) {
            playBeep();
        }

        if (hbReliability >= 5 && bpm != 0) {
            monitorView.lcd.lcd.setText("" + bpm);
            monitorView.lcd.setDim(false);
            neverGotQualityReading = false;
        }
        else if (bpm != 0 && hbReliability >= 3 && neverGotQualityReading) {
            monitorView.lcd.lcd.setText("" + bpm);
            monitorView.lcd.setDim(true);
        }
        else {
            monitorView.lcd.setDim(true);
        }

        if (hbReliability < 15) {
            int left = 15 - hbReliability;

            if (hbReliability >= 5) {
                monitorView.statusLabel.setText(String.format(getString(R.string.status_measuring), left));
                monitorView.statusLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.instant_heart_rate_measuring_color));

                // Maps reliability 5..14 to 10..100 in steps of 10, but only multiples of 20 are
                // applied. For example, 6 gives 20, 10 gives 60 and 14 gives 100, so the ring
                // moves in steps of 20.
                int progress = (hbReliability - 5) * 10 + 10;
                if (progress % 20 == 0)
                    monitorView.monitorBg.setProgress(progress);
            }
        } else {
            monitorView.statusLabel.setText(getString(R.string.heartrate_continuousmode));
            monitorView.statusLabel.setTextColor(Color.rgb(100, 114, 134));
            // From reliability 15 on, each positive bpm replaces lastValidBpm, so the latest
            // settled value is reported.
            getActivity().setProgress(100);
            Statistics.markSuccesfullUsage();

            if (bpm > 0) {
                lastValidBpm = bpm;
            }
        }

        Log.v("quality", "" + hbReliability);

        // Auto-stop applies when no profile is loaded yet or the profile enables it.
        checkAutoStop = mUserProfile == null || mUserProfile.isAutoMeasureStopEnable();
        // In auto-stop mode, completion is reported at the first beat with reliability ≥15. The
        // flag makes it happen once, and the processor keeps running.
        if (hbReliability >= 15 && checkAutoStop && !measurementCompleted) {
            if (mOnHeartMeasurementCompleteListener != null) {
                mOnHeartMeasurementCompleteListener.onMeasurementComplete(this, lastValidBpm);
            }
            onMeasurementComplete();
            monitorView.statusLabel.setText(getString(R.string.heartrate));
        }
        // In manual mode, completion is reported when reliability falls below 5 after a settled
        // reading exists, for example from 16 down to 3.
        if (!checkAutoStop && lastValidBpm > -1 && hbReliability < 5 && !measurementCompleted) {
            if (mOnHeartMeasurementCompleteListener != null) {
                mOnHeartMeasurementCompleteListener.onMeasurementComplete(this, lastValidBpm);
            }
            onMeasurementComplete();
        }
    }

    private void playBeep() {
        if (mBeepPlayer != null)
            mBeepPlayer.play();
    }

    /**
     * Only marks completion; startMeasurement clears the flag for the next run.
     */
    void onMeasurementComplete() {
        measurementCompleted = true;
    }

    @Override
    public void onSample(long timestamp, long timestampOriginal, float value, float valueOriginal) {
        if (AppParams.ppgEnabled) {
            monitorView.graph.addPoint(timestamp, value);
        }

        // Every sample goes to the encoder with its raw value truncated to an int, whether or not
        // the graph is shown.
        MeasurementEncoder.instance().add((byte) 0, (int) valueOriginal, timestamp);

        long now = System.currentTimeMillis();

        // Counts samples in windows longer than 3 s. Because startTime starts at 0, the first
        // sample opens a new window.
        if (now - startTime > THREE_SECS_DIFF) {
            startTime = now;
            sampleCounter = 0;
        }

        sampleCounter++;
    }

    int sampleCounter = 0;
    long startTime = 0;

    @Override
    public void onValidRR(long timestamp, int rr) {
    }

    @Override
    public void onValidatedRR(long timestamp, int rr) {
    }

    /**
     * Statistics sessions follow the fragment's start and stop.
     */
    @Override
    public void onStart() {
        super.onStart();
        Statistics.startSession();
    }

    @Override
    public void onStop() {
        super.onStop();
        Statistics.endSession();
    }

    @Override
    public void onHBStart() {
        // getString needs an attached context, so the label is updated only while attached and not
        // finishing.
        if (isAttachedToNotFinishing(this)) {
            mainViewGroup.monitor.statusLabel.setText(getString(R.string.status_detecting));
        }
    }

    @Override
    public void onHBStop() {
        mainViewGroup.monitor.statusLabel.setText("");
        monitorView.setKeepScreenOn(false);
        monitorView.lcd.setDim(false);
    }

    @Override
    public void onCameraError(Exception e, Camera.Parameters parameters) {
        Log.e(LOG_TAG, "Camera error occurred", e);
    }

    /**
     * With no view, the action runs at once on the caller's thread; otherwise it is posted to the
     * view's queue after 500 ms.
     */
    private static void runDelayed(@Nullable View view, Runnable action) {
        if (view == null) {
            action.run();
        } else {
            view.postDelayed(action, FLIPPING_TABS_CAMERA_DELAY);
        }
    }

    @Override
    public void onRetrieved(@NonNull final UserProfile userProfile) {
        mUserProfile = userProfile;
    }

    /**
     * Beeps play only once a profile is loaded and its beep setting is on.
     */
    private boolean shouldPlayBeeps() {
        return mUserProfile != null && mUserProfile.getBeepWithPulseOrDefault();
    }
}
