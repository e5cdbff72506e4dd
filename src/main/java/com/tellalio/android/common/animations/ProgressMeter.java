package com.tellalio.android.common.animations;

import android.os.Handler;

/**
 * A view showing a progress between a minimum and a maximum that a {@link ProgressAnimator} can animate.
 */
public interface ProgressMeter {

    int getProgressMin();

    int getProgressMax();

    int getProgress();

    void setProgress(int progress);

    /** Animates to desiredProgress; with clear, from the minimum. */
    void animate(int desiredProgress, boolean clear);

    void animateIncreasingly(int progressIncrement);

    void increaseProgress(int amount);

    /** The handler that runs the animation steps and receives the animator's notifications. */
    Handler getAnimationHandler();

    void setAnimationHandler(Handler handler);
}
