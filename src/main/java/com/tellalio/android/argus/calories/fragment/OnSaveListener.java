package com.tellalio.android.argus.calories.fragment;

import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Screen part that saves its content when the host's save button is pressed.
 */
public interface OnSaveListener {
    void save(TextView saveButton, ProgressBar progress);
}
