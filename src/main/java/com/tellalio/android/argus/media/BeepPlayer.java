/*
 * Wraps one ToneGenerator created in the constructor. play starts a short beep, and onDestroy
 * releases the generator, after which play does nothing.
 */
package com.tellalio.android.argus.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

import com.tellalio.android.argus.utils.Log;

/**
 * Plays a short beep on the music stream, e.g. with each heart beat.
 */
public class BeepPlayer {

    private static final int BEEP_DURATION_MS = 80;
    /**
     * Volume on ToneGenerator's scale of 0 to 100.
     */
    private static final int VOLUME = 80;

    private ToneGenerator mToneGenerator;

    public BeepPlayer(Context context) {
        // The ToneGenerator constructor can throw when no audio resources are free. The field then
        // stays null, so beeps are silent instead of crashing the caller.
        try {
            mToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, VOLUME);
        } catch (RuntimeException e) {
            Log.w("BeepPlayer", "No tone generator, beeps stay silent", e);
        }
    }

    public void play() {
        if (mToneGenerator != null) {
            // With a duration given, startTone returns at once and the tone stops by itself after
            // 80 ms.
            mToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_DURATION_MS);
        }
    }

    public void onDestroy() {
        if (mToneGenerator != null) {
            mToneGenerator.release();
            // Nulling the field makes a second onDestroy, or a later play, a no-op.
            mToneGenerator = null;
        }
    }
}
