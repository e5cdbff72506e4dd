/*
 * Extends a horizontal scroll view to report scroll changes, and the moment scrolling comes to
 * rest, to one listener. After a touch is lifted or cancelled, it polls the scroll position every
 * 100 ms. It reports a stop once two checks read the same X. A new touch down halts the polling.
 */
package com.tellalio.android.sleeptime.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class GraphScrollView extends HorizontalScrollView {

	public interface OnScrollChangedListener {
		void onScrollChanged(int l, int t, int oldl, int oldt);

		void onScrollStopped(int x, int y);
	}

	/**
	 * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL; polling stops while it is set.
	 */
	private boolean touched = false;

	private Handler scrollCheckHandler = new Handler();
	private OnScrollChangedListener listener;
	private int oldScrollX = 0;

	private Runnable scrollCheck = new Runnable() {

		@Override
		public void run() {
			if (touched) {
				return;
			}

			// oldScrollX holds the value from the previous check, so a stop is reported once X has
			// held still for one interval.
			if (getScrollX() == oldScrollX) {
				if (listener != null) {
					listener.onScrollStopped(getScrollX(), getScrollY());
				}
			} else {
				oldScrollX = getScrollX();
				scrollCheckHandler.postDelayed(this, 100);
			}
		}

	};

	public GraphScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GraphScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GraphScrollView(Context context) {
		super(context);
	}

	public void setOnScrollChangedListener(OnScrollChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (listener != null) {
			listener.onScrollChanged(l, t, oldl, oldt);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			touched = true;
		} else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			touched = false;
			// poll the scroll position until it stops changing
			scrollCheckHandler.post(scrollCheck);
		}
		return super.onTouchEvent(ev);
	}

}
