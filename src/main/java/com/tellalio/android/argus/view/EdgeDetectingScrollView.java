/*
 * A scroll view that checks after every scroll change whether the bottom of its last child is
 * within the visible area. The listener is called only when that state turns from false to true.
 * mAtBottom keeps the previous state, so the call repeats only after the view has first scrolled
 * away from the bottom.
 */
package com.tellalio.android.argus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that tells a listener once each time the bottom of its content comes into view.
 */
public class EdgeDetectingScrollView extends ScrollView {

    public interface OnBottomReachedListener {
        void onBottomReached();
    }

    private OnBottomReachedListener mOnBottomReachedListener;
    private boolean mAtBottom;

    public EdgeDetectingScrollView(Context context) {
        super(context);
    }

    public EdgeDetectingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EdgeDetectingScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnBottomReachedListener(OnBottomReachedListener listener) {
        mOnBottomReachedListener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // A ScrollView normally has one child, so the last child is the content. When there are no
        // children, content is null and the view never counts as at the bottom.
        View content = getChildAt(getChildCount() - 1);
        // At the bottom when the content ends at or above the visible bottom edge, which is y plus
        // the height less the bottom padding. With content bottom 1500, height 800, padding 0 and
        // y 700, the result is 1500 - 1500 = 0, which counts as the bottom.
        boolean atBottom = content != null && content.getBottom() - (getHeight() - getPaddingBottom() + y) <= 0;
        if (atBottom && !mAtBottom && mOnBottomReachedListener != null) {
            mOnBottomReachedListener.onBottomReached();
        }
        // Updated even without a listener, so a listener set later fires on the next arrival at
        // the bottom and not straight away.
        mAtBottom = atBottom;
    }
}
