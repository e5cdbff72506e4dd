/*
 * Builds one equal-width tab per adapter page and keeps in step with a ViewPager by registering
 * itself as the pager's page-change listener. Scroll callbacks store the current page and
 * fraction, which dispatchDraw uses to slide the indicator between tabs. Selection callbacks also
 * reset the tab alphas. Every callback is then forwarded to the optional outside listener.
 */
package com.tellalio.android.argus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row of tabs titled from a ViewPager's adapter, with an indicator line under the page shown that follows swipes.
 */
public class ViewPagerTabView extends LinearLayout implements ViewPager.OnPageChangeListener {

    private static final float UNSELECTED_ALPHA = 0.6f;

    private final Paint mIndicatorPaint = new Paint();
    private final float mIndicatorHeight;
    private ViewPager.OnPageChangeListener mOnPageChangeListener;
    private int mTextColor = Color.WHITE;
    /**
     * Page the indicator starts from; during a swipe, this is the left one of the two visible
     * pages.
     */
    private int mPosition;
    /**
     * Fraction, from 0 to 1, of the way from mPosition to the next page.
     */
    private float mPositionOffset;

    public ViewPagerTabView(Context context) {
        this(context, null);
    }

    public ViewPagerTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        mIndicatorPaint.setColor(Color.WHITE);
        // The indicator is 3 dp thick, converted to pixels once.
        mIndicatorHeight = 3 * getResources().getDisplayMetrics().density;
    }

    public void setTextColor(int color) {
        mTextColor = color;
        // Every child is assumed to be a TextView, which holds while tabs are only added by
        // setViewPager.
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(color);
        }
    }

    public void setSelectedIndicatorColor(int color) {
        mIndicatorPaint.setColor(color);
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    public void setViewPager(final ViewPager viewPager) {
        // Removing before adding keeps this view from being registered twice when setViewPager is
        // called again with the same pager.
        viewPager.removeOnPageChangeListener(this);
        viewPager.addOnPageChangeListener(this);
        // Old tabs are dropped so the row matches the current adapter. Pages added to the adapter
        // later need another call.
        removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        // A pager without an adapter gets no tabs, and dispatchDraw then finds no child to draw an
        // indicator under.
        int count = adapter != null ? adapter.getCount() : 0;
        for (int i = 0; i < count; i++) {
            // Final copy of the index, used by the click listener to switch the pager to this
            // tab's page.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(mTextColor);
            tab.setAllCaps(true);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 splits the row equally among the tabs, whatever the length of
            // their titles.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // Starting from the pager's current page with no offset makes the indicator and alphas
        // right before any callback arrives.
        mPosition = viewPager.getCurrentItem();
        mPositionOffset = 0;
        updateSelection();
    }

    private void updateSelection() {
        for (int i = 0; i < getChildCount(); i++) {
            // The selected tab is fully opaque and the others are at 60%. Alphas change only on
            // selection, not while a swipe is in progress.
            getChildAt(i).setAlpha(i == mPosition ? 1f : UNSELECTED_ALPHA);
        }
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Scrolling only moves the indicator; the tab alphas wait for onPageSelected.
        mPosition = position;
        mPositionOffset = positionOffset;
        invalidate();
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mPosition = position;
        mPositionOffset = 0;
        updateSelection();
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // getChildAt returns null for an index outside the children, for example when there are no
        // tabs.
        View tab = getChildAt(mPosition);
        if (tab == null) {
            return;
        }
        float left = tab.getLeft();
        float right = tab.getRight();
        View next = getChildAt(mPosition + 1);
        // Both edges move linearly toward the next tab. For example, at offset 0.25 between a tab
        // spanning 0–100 and one spanning 100–200, the indicator spans 25–125.
        if (next != null && mPositionOffset > 0) {
            left += (next.getLeft() - left) * mPositionOffset;
            right += (next.getRight() - right) * mPositionOffset;
        }
        canvas.drawRect(left, getHeight() - mIndicatorHeight, right, getHeight(), mIndicatorPaint);
    }
}
