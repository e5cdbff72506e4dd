/*
 * Shows a horizontally scrolling graph whose pages come from a pluggable renderer. The view claims
 * a very wide fixed width inside a GraphScrollView. ViewManager keeps only three page bitmaps and
 * asks the renderer to redraw one when the focus moves by one page, or all three after a larger
 * jump. Each scroll change invalidates the view, and onDraw picks the focused page from the scroll
 * offset. When scrolling stops, the position snaps to a column boundary; a separate ImageView
 * shows the renderer's legend.
 */
package com.tellalio.android.sleeptime.view.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.tellalio.android.sleeptime.util.Log;
import com.tellalio.android.sleeptime.view.GraphScrollView;

public class GraphView extends View {

	/**
	 * Supplies page drawing, the legend and the column count; position is a page index starting at
	 * 0.
	 */
	public interface GraphRenderer {
		void onDraw(Canvas c, long position, int width, int height);
		Bitmap generateLegend(long position, int width, int height);
		boolean hasNext(long position);
		public void setHorizontalResolution(int resolution);
		public int getHorizontalResolution();
	}

	public static class ViewManager {
		private GraphRenderer renderer;
		private int focusedIndex, nextIndex, prevIndex,
			position=0,w,h;
		private Bitmap[] bitmapPool, renderedBitmaps;
		private Canvas c;
		private View parent;
		
		public ViewManager(int w, int h, View parent){
			this.w = w;
			this.h = h;
			this.parent = parent;
		}

		public void setRenderer(GraphRenderer renderer) {
			this.renderer = renderer;
			init();
		}
		
		/**
		 * Renders pages 0, 1 and 2 at the manager's size and focuses page 0 with no previous page;
		 * the renderer must be set before this runs.
		 */
		private void init(){
			renderedBitmaps = new Bitmap[3];
			bitmapPool = new Bitmap[1];
			c = new Canvas();
			for (int i = 0; i < renderedBitmaps.length; i++) {
				renderedBitmaps[i] = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
				c.setBitmap(renderedBitmaps[i]);
				renderer.onDraw(c, i, w, h);
			}
			focusedIndex = 0;
			nextIndex = 1;
			prevIndex = -1;
		}

		/**
		 * 
		 * @param position
		 *            - the index of the page that is now focused. The three
		 *            rendered bitmaps are reused and the renderer is only
		 *            asked to redraw the one that comes into range.
		 */
		public synchronized void setFocus(int position) {
			Log.d("ViewManager", "setFocus: " + position);
			if (this.position != position) {
				if (Math.abs(position - this.position) > 1) { // we jumped more than one page
					renderAround(position);
				} else if (this.position < position) { // we are moving forward
					if (position == 1) { // we are focusing on the 2nd item changing pool
						prevIndex = 0;
						focusedIndex = 1;
						nextIndex = 2;
					} else { // we are focusing on some bigger position
						// A one-page move shifts by one page. The oldest
						// bitmap is redrawn as page position+1.
						bitmapPool[0] = renderedBitmaps[0];
						renderedBitmaps[0] = renderedBitmaps[1];
						renderedBitmaps[1] = renderedBitmaps[2];

						c.setBitmap(bitmapPool[0]);
						renderer.onDraw(c, position + 1, w, h);

						// Going from position 2 to 3, the array held pages 1, 2, 3 and now holds
						// 2, 3, 4, while focusedIndex stays 1.
						renderedBitmaps[2] = bitmapPool[0];
					}
				} else { // we are moving backward
					if (position == 0) { // we are focusing on the 1st item changing pool
						focusedIndex = 0;
						nextIndex = 1;
					} else { // we are focusing on some lower position
						// shift bitmaps forward, reusing the last one
						bitmapPool[0] = renderedBitmaps[2];
						renderedBitmaps[2] = renderedBitmaps[1];
						renderedBitmaps[1] = renderedBitmaps[0];

						c.setBitmap(bitmapPool[0]);
						renderer.onDraw(c, position - 1, w, h);

						renderedBitmaps[0] = bitmapPool[0];
					}
				}
				this.position = position;
			}
		}

		/**
		 * Renders three pages starting one before position, or at 0: for position 5 that is pages
		 * 4, 5 and 6, with focusedIndex 1, nextIndex 2 and prevIndex 0.
		 */
		private void renderAround(int position) {
			int first = position == 0 ? 0 : position - 1;
			for (int i = 0; i < renderedBitmaps.length; i++) {
				c.setBitmap(renderedBitmaps[i]);
				renderer.onDraw(c, first + i, w, h);
			}
			focusedIndex = position - first;
			nextIndex = focusedIndex + 1;
			prevIndex = position == 0 ? -1 : 0;
		}

		public synchronized Bitmap getFocused() {
			return renderedBitmaps[focusedIndex];
		}

		public synchronized Bitmap getPrevious() {
			return prevIndex != -1 ? renderedBitmaps[prevIndex] : null;
		}

		public synchronized Bitmap getNext() {
			return renderedBitmaps[nextIndex];
		}

		/**
		 * Re-renders pages 0 to 2 and scrolls the parent back to 0, so the pages match the new
		 * column count.
		 */
		public void setHorizontalResolution(int resolution) {
			renderer.setHorizontalResolution(resolution);
			init();
			if(parent instanceof HorizontalScrollView){
				((HorizontalScrollView)parent).scrollTo(0, 0);
			}
		}

		public int getHorizontalResolution() {
			return renderer.getHorizontalResolution();
		}
	}

	private GraphScrollView scrollView;
	private ImageView legendView;
	private int parentWidth, parentHeight;
	private GraphRenderer renderer;
	private ViewManager viewManager;
	private Bitmap legend;
	private int width; // width of the actual view (not the parent's)

	public GraphView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GraphView(Context context) {
		super(context);
	}

	/**
	 * Requires the parent to be a GraphScrollView, since the cast fails otherwise; it turns off
	 * smooth scrolling, fading edges and scroll bars, and routes scroll events here.
	 */
	private void init() {
		scrollView = (GraphScrollView) getParent();
		scrollView.setSmoothScrollingEnabled(false);
		scrollView.setHorizontalFadingEdgeEnabled(false);
		scrollView.setHorizontalScrollBarEnabled(false);
		scrollView.setVerticalFadingEdgeEnabled(false);
		scrollView.setVerticalScrollBarEnabled(false);
		scrollView.setOnScrollChangedListener(onScrollChangedListener);
	}

	public HorizontalScrollView getScroll() {
		return scrollView;
	}

	/**
	 * Before the first layout this only stores the renderer; onLayout hands it to a new
	 * ViewManager.
	 */
	public void setRenderer(GraphRenderer renderer) {
		this.renderer = renderer;
		if (viewManager != null) {
			viewManager.setRenderer(this.renderer);
		}
	}

	public GraphRenderer getRenderer() {
		return renderer;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {		
		// Claims a fixed width of 10,000,000 pixels so the scroll view has a long range to scroll;
		// the height follows the parent spec.
		super.onMeasure(
				MeasureSpec.makeMeasureSpec(10000000, MeasureSpec.EXACTLY),
				heightMeasureSpec
			);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Runs on every layout, as does building a new ViewManager below, which re-renders three
		// pages; the legend view and the renderer must be set before the first layout.
		init();

		width = right - left;

		parentWidth = scrollView.getWidth();
		parentHeight = scrollView.getHeight();
		
		// the legend is rendered once the legend view has been laid out
		legendView.requestLayout();
		
		// Deferred with post, so generateLegend runs later on the UI thread and uses the legend
		// view's size at that time.
		legendView.post(new Runnable() {			
			@Override
			public void run() {
				legend = renderer.generateLegend(0, legendView.getWidth(),
						legendView.getHeight());
				BitmapDrawable d = new BitmapDrawable(getContext().getResources(),
						legend);
	
				if (legendView != null) {
					legendView.setBackgroundDrawable(d);
				} else {
					Log.w("GraphView", "Legend view not set");
				}				
			}
		});

		viewManager = new ViewManager(parentWidth, parentHeight, scrollView);
		viewManager.setRenderer(renderer);
	}

	public void setLegendView(ImageView legendView) {
		this.legendView = legendView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// This reduces to the absolute scroll X: with parentWidth 480 and scroll X 700, 700/480 is
		// 1.46, which rounds to page 1, so page 1 is drawn at x 480 and page 2 at 960.
		int offset = Math.abs(width - (width + scrollView.getScrollX()));
		focusedView = Math.round((float) offset / parentWidth);
		Log.d("GraphView", "offset: " + offset + " || focused: " + focusedView
				+ " || " + r.toShortString());
		viewManager.setFocus(focusedView);

		canvas.drawBitmap(viewManager.getFocused(), parentWidth * focusedView,
				0, null);
		canvas.drawBitmap(viewManager.getNext(), parentWidth * focusedView
				+ parentWidth, 0, null);

		if (focusedView > 0 && viewManager.getPrevious() != null) {
			canvas.drawBitmap(viewManager.getPrevious(), parentWidth
					* focusedView - parentWidth, 0, null);
		}

		// r only feeds the debug log above, so that log shows the visible rect from the previous
		// draw.
		r.setEmpty();
		scrollView.getChildVisibleRect(scrollView.getChildAt(0), r, null);
	}

	
	int focusedView = 0;
	Rect r = new Rect();

	public GraphScrollView.OnScrollChangedListener onScrollChangedListener = new GraphScrollView.OnScrollChangedListener() {

		@Override
		public void onScrollStopped(int x, int y) {
			int hRes = getHorizontalResolution();
			// With parentWidth 700 and resolution 7, f is 100 and x 356 becomes 300; the cast
			// truncates, so x moves to the boundary at or before it.
			float f = (float) parentWidth / hRes;
			// snap to the nearest column boundary
			x = Math.round((int) (x / f) * f);
			scrollView.smoothScrollTo(x, y);
		}

		@Override
		public void onScrollChanged(int l, int t, int oldl, int oldt) {
			// Redraws so onDraw recomputes the focused page and refocuses the ViewManager.
			invalidate();
		}
	};

	/**
	 * Only works after the first layout has created the ViewManager.
	 */
	public void setHorizontalResolution(int resolution) {
		viewManager.setHorizontalResolution(resolution);		
	}

	public int getHorizontalResolution() {
		return viewManager.getHorizontalResolution();
	}
}
