/*
 * Lays out a large value and a smaller unit side by side, with a small description on a line
 * below. All three texts are white and single-line. The getters expose the child views, and
 * callers fill in the text through them.
 */
package com.tellalio.android.argus.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A tracked value: a large number with its unit on one line and a description under them.
 */
public class DetailedValue extends LinearLayout {

    private final LinearLayout mContainerView;
    private final TextView mValueView;
    private final TextView mUnitView;
    private final TextView mDescriptionView;

    public DetailedValue(Context context) {
        this(context, null);
    }

    public DetailedValue(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        mContainerView = new LinearLayout(context);
        // Bottom gravity lines the smaller unit up with the bottom of the large value rather than
        // its top.
        mContainerView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Text sizes are 36sp for the value, 16sp for the unit and 12sp for the description.
        mValueView = createTextView(context, 36);
        mUnitView = createTextView(context, 16);
        mDescriptionView = createTextView(context, 12);
        mContainerView.addView(mValueView);
        mContainerView.addView(mUnitView);
        addView(mContainerView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(mDescriptionView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private static TextView createTextView(Context context, int textSizeSp) {
        TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        textView.setTextColor(Color.WHITE);
        // One line each, so a long text is cut rather than wrapped.
        textView.setSingleLine();
        return textView;
    }

    public TextView getValueView() {
        return mValueView;
    }

    public TextView getUnitView() {
        return mUnitView;
    }

    public TextView getDescriptionView() {
        return mDescriptionView;
    }

    /** The line holding the value and the unit. */
    public LinearLayout getContainerView() {
        // Lets callers reach the row holding the value and the unit as a whole.
        return mContainerView;
    }
}
