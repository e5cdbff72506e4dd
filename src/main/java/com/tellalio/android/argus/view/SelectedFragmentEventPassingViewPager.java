package com.tellalio.android.argus.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that leaves every touch to the page shown while that page is the map or the pager is locked,
 * so the map can be dragged; pages then change only through the tabs.
 */
public class SelectedFragmentEventPassingViewPager extends ViewPager {

    private boolean mIsMapFragment;
    private boolean mForceLocked;

    public SelectedFragmentEventPassingViewPager(Context context) {
        super(context);
    }

    public SelectedFragmentEventPassingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsMapFragment(boolean isMapFragment) {
        mIsMapFragment = isMapFragment;
    }

    public void setForceLocked(boolean forceLocked) {
        mForceLocked = forceLocked;
    }

    private boolean isSwipeable() {
        return !mIsMapFragment && !mForceLocked;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isSwipeable() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isSwipeable() && super.onTouchEvent(ev);
    }
}
