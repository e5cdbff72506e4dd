package com.tellalio.android.argus.view;

import android.widget.TextView;

/**
 * A progress view split into segments, with a text above and below its centre.
 */
public interface SegmentedProgressView<T> {

    void setSegments(T... segments);

    TextView getUpperText();

    TextView getLowerText();
}
