/*
 * Plays an alarm sound through a MediaPlayer while raising the music stream volume step by step
 * from zero toward a user-chosen share of its maximum and, when enabled, vibrating in pulses that
 * grow longer and closer together. play() saves the current music volume, sets it to zero and
 * posts two self-rescheduling runnables on one Handler. stop() removes those runnables and writes
 * the saved volume back. The AudioManager and Vibrator are fetched lazily from the Context given
 * to play or stop, and the runnables are only posted after both have been fetched.
 */
package com.tellalio.android.sleeptime.service;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;

import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.sleeptime.media.AudioBrowser;
import com.tellalio.android.sleeptime.media.SleepTimeAlarmReferences;

/**
 * Helper class for managing alarm sound and vibration.
 * - the volume increases step by step up to the "Alarm Volume" setting the user selected
 * - the vibration gets longer and more frequent, down to once every 2 seconds.
 */
public class SleepTimeMediaPlayerHandler {
    private static final String LOG_TAG = "SleepTimeMediaPlayerHandler";
    private MediaPlayer mMediaPlayer;
    private AudioManager mAudioManager;
    private Vibrator mVibrator;
    private boolean mVibratorEnabled;
    private int mOriginalStreamVolume = 0;
    /**
     * Created without a Looper argument, so it binds to the looper of the thread that constructs
     * this object, and both runnables run on that thread.
     */
    private Handler mVolumeManagerHandler = new Handler();
    private String mRingtone;
    /**
     * Percentage of the stream's maximum volume that the ramp climbs to; 100 means the full
     * maximum.
     */
    private int mPreferedAlarmVolume = 100;
    /**
     * Pulse length and pause are kept in milliseconds as floats, so the 1.1 and 0.8 factors in
     * mVibrateRunnable accumulate without being rounded to whole milliseconds between runs.
     */
    private float mVibratorDuration = 200;
    private float mVibratorDelay = 10000;

    public SleepTimeMediaPlayerHandler(String path, int alarmVolume, boolean vibratorEnabled) {
        mRingtone = path;
        mVibratorEnabled = vibratorEnabled;
        mPreferedAlarmVolume = alarmVolume;
    }


    public void play(Context context) {
        Log.i(LOG_TAG, "Play");
        // A play() call while sound is already playing does nothing, so it does not restart the
        // volume ramp or the vibration pattern.
        if (mMediaPlayer == null || !mMediaPlayer.isPlaying()) {
            // Runs before the new player is created and started, so the sound begins with the
            // stream already at volume 0.
            manageVolume(false,context);
            if (mMediaPlayer != null)
                mMediaPlayer.release();
            mMediaPlayer = new MediaPlayer();

            // A ringtone key missing from the resource map passes -1 to AudioBrowser.play instead
            // of a resource.
            Integer MediaResourece = SleepTimeAlarmReferences.RESOURCES_MAP.get(mRingtone);
            AudioBrowser.play(MediaResourece != null ? MediaResourece : -1, mMediaPlayer, context, true);

            // Resets the pattern, so a new play() starts again with short, rare pulses.
            mVibratorDuration = 200;
            mVibratorDelay = 10000;
        }
    }

    public void stop(Context context) {
        Log.i(LOG_TAG, "stop");
        if (mMediaPlayer != null && mMediaPlayer.isPlaying())
            mMediaPlayer.stop();
        // Called whether or not anything was playing; it cancels both runnables and restores the
        // volume saved by the last play().
        manageVolume(true,context);
    }

    public void pause() {
        Log.i(LOG_TAG, "AlarmManager pause");
        if (mMediaPlayer != null && mMediaPlayer.isPlaying())
            mMediaPlayer.pause();
    }

    public void resume() {
        Log.i(LOG_TAG, "AlarmManager resume");
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying())
            mMediaPlayer.start();
    }


    public boolean isPlaying() {
        Log.i(LOG_TAG, "AlarmManager isPlaying");
        return mMediaPlayer != null ? mMediaPlayer.isPlaying() : false;
    }


    private void manageVolume(boolean reset,Context context) {
        if(mAudioManager==null)
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if(mVibrator==null)
            mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        if (!reset) {
            //store old volume and set to 0
            //then post(increase)
            mOriginalStreamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);

            mVolumeManagerHandler.post(mIncreaseVolumeRunnable);
            if (mVibratorEnabled) {
                mVolumeManagerHandler.post(mVibrateRunnable);
            }
        } else {
            //cancel increase volume
            //revert back volume
            mVolumeManagerHandler.removeCallbacks(mIncreaseVolumeRunnable);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mOriginalStreamVolume, 0);
            mVolumeManagerHandler.removeCallbacks(mVibrateRunnable);
        }
    }

    private Runnable mIncreaseVolumeRunnable = new Runnable() {
        public void run() {
            // Example: a stream maximum of 15 with an alarm volume of 70 gives (int)(15 * 0.7) =
            // 10, so the volume climbs from 0 to 10 one step every 4 seconds, about 40 seconds in
            // all.
            int  maxVol = (int)(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * (mPreferedAlarmVolume / 100.0f));
            int  curVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            // Each run raises one step while curVol is below maxVol, and stops once it is
            // reached. Runs repeat every 4 s.
            if(curVol < maxVol) {
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
                mVolumeManagerHandler.postDelayed(mIncreaseVolumeRunnable, 4000);
            }
        }
    };

    private Runnable mVibrateRunnable = new Runnable() {
        public void run() {
            // The next run is scheduled with the current delay, and the values are changed only
            // afterwards, so each new delay and duration applies from the following pulse.
            mVibrator.vibrate((int)mVibratorDuration);
            mVolumeManagerHandler.postDelayed(mVibrateRunnable, (int)mVibratorDelay);

            // Trace: the delay goes 10000, 8000, 6400, 5120, 4096, 3277, 2621, 2097, then about
            // 1678 ms, where it stays because it is below 2000.
            if(mVibratorDelay >= 2000)
                mVibratorDelay *= 0.8f;

            // Trace: the duration goes 200, 220, 242, 266, 293, 322, 354, 390, 429, 472, then
            // about 519 ms, where it stays because it is above 500.
            if(mVibratorDuration <= 500)
                mVibratorDuration *= 1.1f;

            Log.d(LOG_TAG, String.format("duration: %s", mVibratorDuration));
            Log.d(LOG_TAG, String.format("delay:    %s", mVibratorDelay));
        }
    };
}
