/*
 * Measures the grid with the largest height a measure spec can carry, so every row is laid out,
 * then fixes its layout height to that result. An enclosing scroll container then scrolls the
 * whole grid instead of the grid scrolling itself.
 */
package com.tellalio.android.argus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that takes the full height of all its rows, for use inside a ScrollView.
 */
public class ExpandableHeightGridView extends GridView {

    public ExpandableHeightGridView(Context context) {
        super(context);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With MEASURED_SIZE_MASK and AT_MOST, the grid's measured height is the sum of its rows
        // rather than the height the parent offers.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST));
        // Writing the measured height into the layout params makes later layout passes keep the
        // full height. The view must already have layout params from its parent, or this
        // dereference fails.
        getLayoutParams().height = getMeasuredHeight();
    }
}
