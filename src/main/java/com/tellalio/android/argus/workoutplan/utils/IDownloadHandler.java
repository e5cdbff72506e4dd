package com.tellalio.android.argus.workoutplan.utils;

import android.app.Activity;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Screen showing the progress of a {@link DownloadUtils.DownloadProgramAudioTask}.
 */
public interface IDownloadHandler {
    ProgressBar getProgressBar();

    TextView getProgressText();

    Activity getActivity();
}
