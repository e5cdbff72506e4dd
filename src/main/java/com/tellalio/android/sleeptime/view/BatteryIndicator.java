/*
 * Draws a battery gauge from three bitmaps and keeps it up to date. The constructors decode the
 * bitmaps and read the present level. Attaching to a window registers the view as a battery-level
 * listener, and detaching unregisters it. Each level change stores the value and invalidates, so
 * onDraw repaints. Below a fixed threshold the empty bitmap is shown; otherwise the full bitmap is
 * drawn over the background, clipped to the level's share of the width.
 */
package com.tellalio.android.sleeptime.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.tellalio.android.sleeptime.R;
import com.tellalio.android.sleeptime.util.TellalioBatteryManager;

/**
 * Shows the battery level with three bitmaps. It registers itself with TellalioBatteryManager while
 * it is attached to a window, so level changes arrive through OnChange.
 */
public class BatteryIndicator extends View implements TellalioBatteryManager.OnBatteryLevelChanged {
	
	private Bitmap batt_bg;
	private Bitmap batt_empty;
	private Bitmap batt_full;
	private Paint renderPaint;
	private Rect renderRect;
	int width, height;
	/**
	 * Levels under this value switch the gauge to the empty bitmap.
	 */
	private int minBattLevel=20;
	private int batteryLevel=100;

	public BatteryIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public BatteryIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BatteryIndicator(Context context) {
		super(context);
		init();
	}
	
	/**
	 * Runs from every constructor, so the bitmaps are decoded before onMeasure or render use them.
	 */
	private void init(){
		batt_bg = BitmapFactory.decodeResource(getResources(), R.drawable.batt_bg);
		batt_empty = BitmapFactory.decodeResource(getResources(), R.drawable.batt_empty);
		batt_full = BitmapFactory.decodeResource(getResources(), R.drawable.batt_full);
		
		setBatteryLevel(TellalioBatteryManager.get(getContext()).getLevelInt());
	}

	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		TellalioBatteryManager.get(getContext()).addListener(this);
	}

	protected void onDetachedFromWindow() {
		TellalioBatteryManager.get(getContext()).removeListener(this);
		super.onDetachedFromWindow();
	}
	
	/**
	 * Ignores the parent's specs and sizes the view exactly to the empty bitmap.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		super.onMeasure(
				MeasureSpec.makeMeasureSpec(batt_empty.getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(batt_empty.getHeight(), MeasureSpec.EXACTLY)
			);
	}
	
	protected void onLayout(boolean changed, int left, int top, int right, int bottom){
		super.onLayout(changed, left, top, right, bottom);
	}
	
	
	private void render(Canvas canvas){
		// The paint and rect are created once, on the first draw, and sized to the background
		// bitmap.
		if (renderPaint == null) {
			width = batt_bg.getWidth();
			height = batt_bg.getHeight();
			renderPaint = new Paint();
			renderPaint.setAntiAlias(true);
			renderPaint.setFilterBitmap(true);
			renderRect = new Rect(
					0, 0,
					width, height
				);
		}
		
		if (batteryLevel<minBattLevel){
			canvas.drawBitmap(batt_empty, 0, 0, renderPaint);
		} else {
			canvas.drawBitmap(batt_bg, 0, 0, renderPaint);
			// The filled width is the level's share of the bitmap width: a 100-pixel bitmap at
			// level 45 gives a rect from 0 to 45, so only that left part of the full bitmap is
			// copied over the background.
			renderRect.set(0, 0, (int)(width*((float)batteryLevel/100)), height);
			canvas.drawBitmap(batt_full, renderRect, renderRect, renderPaint);
		}
	}
	
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		render(canvas);
	}

	public void setBatteryLevel(int level) {
		if (level != batteryLevel)
			batteryLevel = level;
		// Invalidates even when the level is unchanged.
		invalidate();
	}
	
	public int getBatteryLevel() {
		return batteryLevel;
	}

	@Override
	public void OnChange(float levelFloat, int levelInt, String levelString,
			boolean isLow, boolean isCharging) {
		setBatteryLevel(levelInt);
	}
	
}
