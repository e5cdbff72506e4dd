package com.tellalio.android.sleeptime.view;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

/**
 * Check box that tells its listener about every change of its state, by a tap or by {@link #setChecked}.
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
    public void setChecked(boolean checked) {
        boolean changed = checked != isChecked();
        super.setChecked(checked);
        if (changed && mOnCheckedChangeListener != null) {
            mOnCheckedChangeListener.onCheckedChangeListener(this, checked);
        }
    }
}
