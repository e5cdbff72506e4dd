/*
 * A horizontal row holding an icon glyph view and a text view, which together act as one checkable
 * toggle. It keeps separate texts and colours for the unchecked and checked states. Every setter
 * stores its value and calls refresh, which picks the values for the current state and writes only
 * those that differ from what the child views show. setChecked updates the state and notifies the
 * listener only when the state really changes.
 */
package com.tellalio.android.argus.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import hell.views.Checkable;
import hell.views.OnCheckedChangeListener;

/**
 * An icon glyph followed by a text, each with its own text and colour for the checked and unchecked states.
 */
public class CenteredCustomFontViewWithText extends LinearLayout implements Checkable {

    private final CenteredCustomFontView mIconView;
    private final TextView mTextView;
    private boolean mChecked;
    private CharSequence mText = "";
    /**
     * A null checked text falls back to mText while checked. The same holds for mIconTextChecked.
     */
    private CharSequence mTextChecked;
    private CharSequence mIconText = "";
    private CharSequence mIconTextChecked;
    private int mTextColor;
    private int mTextColorChecked;
    private int mIconColor;
    private int mIconColorChecked;
    private OnCheckedChangeListener mOnCheckedChangeListener;

    public CenteredCustomFontViewWithText(Context context) {
        this(context, null);
    }

    public CenteredCustomFontViewWithText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Reads android:textSize from the layout and defaults to 14sp in pixels. Both children are
        // sized from this value.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textSize});
        float textSize = typedArray.getDimension(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        typedArray.recycle();
        mIconView = new CenteredCustomFontView(context);
        // The icon is drawn at 1.5 times the text size, so 14sp text gets a 21sp glyph.
        mIconView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 1.5f);
        mTextView = new TextView(context);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // The gap between icon and text is a third of the text size, for example 14px for 42px
        // text.
        mTextView.setPadding(Math.round(textSize / 3), 0, 0, 0);
        // Both states start with the view's default colour, so until a checked colour is set the
        // colour does not change when the view is checked.
        mTextColor = mTextColorChecked = mTextView.getCurrentTextColor();
        mIconColor = mIconColorChecked = mIconView.getCurrentTextColor();
        addView(mIconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(mTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setText(CharSequence text) {
        mText = text;
        refresh();
    }

    public void setTextChecked(CharSequence text) {
        mTextChecked = text;
        refresh();
    }

    /** The text shown in the current state. */
    public CharSequence getText() {
        return mTextView.getText();
    }

    public void setIconText(CharSequence iconText) {
        mIconText = iconText;
        refresh();
    }

    public void setIconTextChecked(CharSequence iconText) {
        mIconTextChecked = iconText;
        refresh();
    }

    public void setTextColor(int color) {
        mTextColor = color;
        refresh();
    }

    public void setTextColorChecked(int color) {
        mTextColorChecked = color;
        refresh();
    }

    public void setIconColor(int color) {
        mIconColor = color;
        refresh();
    }

    public void setIconColorChecked(int color) {
        mIconColorChecked = color;
        refresh();
    }

    @Override
    public void setChecked(boolean checked) {
        // Setting the current state again neither refreshes nor notifies, which keeps a listener
        // that sets the state from firing twice.
        if (mChecked != checked) {
            mChecked = checked;
            refresh();
            if (mOnCheckedChangeListener != null) {
                mOnCheckedChangeListener.onCheckedChange(this, checked);
            }
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    /**
     * Goes through setChecked, so a toggle refreshes and notifies like any other change.
     */
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    /**
     * Sets only what changed: setting a text asks for another layout, and the details screen calls
     * this from its layout listener.
     */
    private void refresh() {
        // Chooses the checked text only while checked and only if it is set. The colour has no
        // such fallback, because both colours always hold a value.
        refresh(mTextView, mChecked && mTextChecked != null ? mTextChecked : mText, mChecked ? mTextColorChecked : mTextColor);
        refresh(mIconView, mChecked && mIconTextChecked != null ? mIconTextChecked : mIconText, mChecked ? mIconColorChecked : mIconColor);
    }

    private static void refresh(TextView view, CharSequence text, int color) {
        // Compares content rather than identity, so an equal text passed in a new object does not
        // trigger setText and another layout pass.
        if (!TextUtils.equals(view.getText(), text)) {
            view.setText(text);
        }
        if (view.getCurrentTextColor() != color) {
            view.setTextColor(color);
        }
    }
}
