/*
 * A check box whose own listener fires only from toggle(), which a click on a CompoundButton runs,
 * so setChecked calls made by code stay silent.
 */
package com.tellalio.android.sleeptime.view;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

/**
 * Check box that tells its listener when the user toggles it; changes made with {@link #setChecked} are not reported.
 */
public class CustomCheckBox extends AppCompatCheckBox {

    public interface OnCheckedChangeListener {
        void onCheckedChangeListener(CustomCheckBox view, boolean isChecked);
    }

    private OnCheckedChangeListener mOnCheckedChangeListener;

    public CustomCheckBox(Context context) {
        super(context);
    }

    public CustomCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    @Override
    public void toggle() {
        // The state flips first, so the listener gets the new value from isChecked(); with no
        // listener set the toggle still happens.
        super.toggle();
        if (mOnCheckedChangeListener != null) {
            mOnCheckedChangeListener.onCheckedChangeListener(this, isChecked());
        }
    }
}
