package com.tellalio.android.argus.workoutplan.utils;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * MediaPlayer that loads tracks by path and ignores play/pause/stop calls made in the wrong state.
 */
public class MediaPlayerEx extends MediaPlayer {

    private boolean mPrepared;

    /** Loads the track at path without starting it. */
    public void changeTrack(String path) throws IOException {
        mPrepared = false;
        reset();
        setDataSource(path);
        prepare();
        mPrepared = true;
    }

    public void playFile(String path) throws IOException {
        changeTrack(path);
        start();
    }

    public void pausePlayBack() {
        if (mPrepared && isPlaying()) {
            pause();
        }
    }

    public void resumePlayBack() {
        if (mPrepared && !isPlaying()) {
            start();
        }
    }

    public void stopPlayBack() {
        if (mPrepared) {
            stop();
            mPrepared = false;
        }
    }

    public void setOnMediaCompletionListener(MediaPlayer.OnCompletionListener listener) {
        setOnCompletionListener(listener);
    }
}
