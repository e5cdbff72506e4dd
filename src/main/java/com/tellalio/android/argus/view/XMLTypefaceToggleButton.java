/*
 * Reads the asset typeface through the shared XMLTypefaceTextView handling and reports check-state
 * changes to a hell.views listener instead of the platform one. setChecked compares the new value
 * with the state before the superclass updates it, so the listener hears only real changes.
 */
package com.tellalio.android.argus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import hell.views.Checkable;

/**
 * ToggleButton with an XML-chosen asset typeface that reports its changes as a hell.views Checkable.
 */
public class XMLTypefaceToggleButton extends ToggleButton implements Checkable {

    private hell.views.OnCheckedChangeListener mOnCheckedChangeListener;

    public XMLTypefaceToggleButton(Context context) {
        super(context);
    }

    public XMLTypefaceToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        XMLTypefaceTextView.applyTypeface(this, attrs);
    }

    public XMLTypefaceToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        XMLTypefaceTextView.applyTypeface(this, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        // This has to be worked out before super.setChecked updates isChecked. Setting the same
        // state again therefore notifies nothing.
        boolean changed = checked != isChecked();
        super.setChecked(checked);
        // Clicks are reported too, because ToggleButton's click handling toggles through
        // setChecked.
        if (changed && mOnCheckedChangeListener != null) {
            mOnCheckedChangeListener.onCheckedChange(this, checked);
        }
    }

    @Override
    public void setOnCheckedChangeListener(hell.views.OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }
}
