/*
 * A scroll view that forwards each scroll position change to one optional listener. A flag can
 * stop touch scrolling; while it is off, both touch methods return false without calling the
 * ScrollView code. Scrolls started by code go through unchanged, because only the touch methods
 * are gated.
 */
package com.tellalio.android.argus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that reports its scroll position and whose scrolling by touch can be switched off.
 */
public class CustomScrollView extends ScrollView {

    public interface OnScrollViewListener {
        void onScrollChanged(CustomScrollView customScrollView, int x, int y, int oldx, int oldy);
    }

    private OnScrollViewListener mOnScrollViewListener;
    private boolean mScrollingEnabled = true;

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollViewListener(OnScrollViewListener listener) {
        mOnScrollViewListener = listener;
    }

    public void setScrollingEnabled(boolean enabled) {
        mScrollingEnabled = enabled;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // The listener is called after ScrollView has handled the change. It gets the same new and
        // old positions.
        if (mOnScrollViewListener != null) {
            mOnScrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When scrolling is off the view never intercepts, so touches keep reaching the children.
        return mScrollingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Because of the short-circuit, ScrollView never sees the event while scrolling is off, so
        // a drag does not move the content.
        return mScrollingEnabled && super.onTouchEvent(ev);
    }
}
