/*
 * ViewPager that holds back from stealing a touch gesture when it lands on the set button of a
 * Clock inside the current page. On each touch with a pointer, it finds the page under the first
 * pointer and searches that page's view tree for a Clock. The result is cached in a weak
 * reference. The page-change listener clears that cache whenever the pager reports a new position,
 * so the next touch searches again. When no Clock is found or its button was not hit, ViewPager's
 * normal interception decides.
 */
package com.tellalio.android.argus.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tellalio.android.argus.utils.Log;

import java.lang.ref.WeakReference;

public class ClockIgnoringViewPager extends ViewPager {

    /**
     * A null here means the page must be searched again. A reference holding no Clock is cached
     * too, so a page without a clock is not searched again until the position changes.
     */
    private WeakReference<Clock> mClock;

    private OnPageChangeListener mOnPageChangeListener = new OnPageChangeListener() {

        // Starts at -1 so the first callback always clears the cached clock.
        private int mLastKnownPosition = -1;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Scroll callbacks arrive repeatedly during a drag, so the cache is reset only when
            // the position actually changes.
            if (mLastKnownPosition == position) return;
            mLastKnownPosition = position;
            mClock = null;
        }

        @Override
        public void onPageSelected(int position) {
            if (mLastKnownPosition == position) return;
            mLastKnownPosition = position;
            mClock = null;
        }

        @Override
        public void onPageScrollStateChanged(int state) {}
    };

    public ClockIgnoringViewPager(Context context) {
        super(context);
        addOnPageChangeListener(mOnPageChangeListener);
    }

    public ClockIgnoringViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(mOnPageChangeListener);
    }

    /**
     * Searches depth-first and returns the first Clock found in child order. A view that is itself
     * a Clock is returned without looking at its children. A null view gives null.
     */
    private Clock findClockRecursive(View view) {
        Clock rv = null;
        if (view instanceof Clock) {
            rv = (Clock)view;
        } else if (view instanceof ViewGroup) {
            int childCount = ((ViewGroup)view).getChildCount();
            for (int childIndex = 0; childIndex < childCount; ++childIndex) {
                Clock clock = findClockRecursive(((ViewGroup)view).getChildAt(childIndex));
                if (clock != null) {
                    rv = clock;
                    break;
                }
            }
        }
        return rv;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean rv = false;
        if (ev != null) {
            try {
                // A touch with no pointers carries no coordinates to test, so ViewPager's default
                // handling is used.
                if (ev.getPointerCount() <= 0) {
                    rv = super.onInterceptTouchEvent(ev);
                } else {
                    Clock clock = null;
                    if (mClock != null) {
                        clock = mClock.get();
                    } else {
                        View view = null;
                        // Adding the scroll offset turns the touch into the pager's content
                        // coordinates, where the children's left and right edges lie. With scrollX
                        // 1080, a touch at 200 becomes 1280 and matches a page spanning 1080 to
                        // 2160.
                        float touchX = ev.getX(0) + getScrollX();
                        for (int childIndex = 0; childIndex < getChildCount(); ++childIndex) {
                            View child = getChildAt(childIndex);
                            // Decor views are skipped. If no page covers the touch, view stays
                            // null and no clock is found.
                            if (!((ViewPager.LayoutParams)child.getLayoutParams()).isDecor
                                    && touchX >= child.getLeft() && touchX < child.getRight()) {
                                view = child;
                                break;
                            }
                        }
                        clock = findClockRecursive(view);
                        mClock = new WeakReference<Clock>(clock);
                    }

                    // The pager only intercepts when the clock's set button wasn't touched
                    if (clock == null || !clock.wasSetButtonTouched(ev.getX(0), ev.getY(0))) {
                        rv = super.onInterceptTouchEvent(ev);
                    }
                }
            } catch (Throwable err) {
                Log.e(this.getClass().getSimpleName(), "Error while handling a touch event", err);
            }
        }
        return rv;
    }
}
