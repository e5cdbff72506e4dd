/*
 * Circular progress meter for the ProgressMeter interface, with its size fixed to the monitor_bg
 * image. setProgress rebuilds an offscreen bitmap by drawing the full-ring image and erasing a pie
 * wedge for the unfinished share, then invalidates. onDraw paints a white disc, then that bitmap,
 * then the background image on top. animate hands the stepping to the ProgressAnimator that init
 * builds with this view.
 */
package com.tellalio.android.instantheartrate.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.tellalio.android.argus.R;
import com.tellalio.android.common.animations.ProgressAnimator;
import com.tellalio.android.common.animations.ProgressMeter;

public class MeasuringProgress extends View implements ProgressMeter {

	private Path progressMask;

	private Bitmap progressBitmap;

	private Paint paintClear;

	private Paint paintEmpty;

	private ProgressAnimator progressAnimator;

	private int progress;

	private Handler animationHandler;

	private Canvas progressMaskCanvas;

	private Bitmap progressFull;

	private Paint progressMaskPaint;

	private int width;

	private int height;

	private RectF progressMaskArea;

	private boolean changed = true;

	private PorterDuffXfermode progressMaskPorter;

	private Bitmap progressBg;

	private Paint whitePaint;

	public MeasuringProgress(Context context) {
		super(context);
		init();
	}

	public MeasuringProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MeasuringProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

    @TargetApi(21)
    public MeasuringProgress(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's constraints and always requests exactly the background image's
		// size.
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Order matters: the white disc first, then the progress bitmap centred, then the
		// background drawn last over both.
		drawWhite(canvas);

		canvas.drawBitmap(progressBitmap, getWidth() / 2 - progressBitmap.getWidth() / 2, getHeight() / 2 - progressBitmap.getHeight() / 2, paintEmpty);
		canvas.drawBitmap(progressBg, 0, 0, paintEmpty);
		// Re-enabled after drawing; setProgress disables it before each update.
		setDrawingCacheEnabled(true);
	}

	public void init() {
		animationHandler = new Handler();
		progressAnimator = new ProgressAnimator(this);
		
		progressFull = BitmapFactory.decodeResource(getResources(), R.drawable.monitor_bg_full);
		progressBg = BitmapFactory.decodeResource(getResources(), R.drawable.monitor_bg);

		progressFull.prepareToDraw();
		progressBg.prepareToDraw();
		
		// onMeasure, the mask area and the offscreen bitmap all use this width and height.
		this.width = progressBg.getWidth();
		this.height = progressBg.getHeight();
		
		this.progressMask = new Path();
		this.progressMaskArea = new RectF(0, 0, width, height);

		progressMaskPaint = new Paint();
		progressMaskPaint.setAntiAlias(true);
		
		progressBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		progressMaskCanvas = new Canvas(progressBitmap);
		// The save count is stored so that setProgress can restore the canvas to this state.
		progressMaskCanvasInitial = progressMaskCanvas.save();
		progressMaskPorter = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
		
		paintClear = new Paint();
		paintEmpty = new Paint();

        AppParams.initInstance(getContext());
	}

	private void drawWhite(Bitmap bitmap) {
		Canvas canvas = new Canvas(bitmap); 
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);

        // White circle with radius at 0.8 of half the full progress bitmap's width
        canvas.drawCircle( bitmap.getWidth() / 2, bitmap.getHeight() / 2, (int)((progressFull.getWidth() / 2) * 0.8), paint );

	}
	
	private void drawWhite(Canvas canvas) {
		if (whitePaint == null) {
			whitePaint = new Paint();
			whitePaint.setColor(Color.WHITE);
		}
		
		// The radius is 0.8 of half the background width, so a 400 px wide background gives 160.
		canvas.drawCircle( getWidth() / 2, getHeight() / 2, (int)((progressBg.getWidth() / 2) * 0.8), whitePaint );
	}

	private void generateProgressMask() {
		progressMask.reset();
		progressMask.moveTo(width / 2, height / 2);
		progressMask.lineTo(width / 2, 0);
		// The sweep is the unfinished share in whole degrees, starting at 12 o'clock. Progress 25
		// gives 270, leaving the quarter from 9 to 12 o'clock unerased; 100 gives 0, and 0 gives a
		// full circle. Integer division truncates, so 33 gives 241.
		progressMask.addArc(progressMaskArea, -90, (100 - progress) * 360 / 100);
		progressMask.lineTo(width / 2, height / 2);

	}

	// ProgressMeter interface
	@Override
	public int getProgressMax() {
		// Progress is expected in the range 0 to 100, matching the division by 100 in
		// generateProgressMask.
		return 100;
	}

	@Override
	public int getProgressMin() {
		return 0;
	}

	@Override
	public int getProgress() {
		return progress;
	}

    /**
     * Set in init from progressMaskCanvas.save().
     */
    int progressMaskCanvasInitial = 0;

    @Override
	public void setProgress(int progress) {
		setDrawingCacheEnabled(false);
		this.progress = progress;
		generateProgressMask();
		// Restores only the saved canvas state; the pixels are overdrawn by progressFull on the
		// next line.
		progressMaskCanvas.restoreToCount(progressMaskCanvasInitial);

        progressMaskCanvas.drawBitmap(progressFull, width / 2 - progressFull.getWidth() / 2, height / 2 - progressFull.getHeight() / 2, progressMaskPaint);
        // The mode is set only after the full image is drawn, so the image paints normally and
        // only the wedge erases. It is then cleared so the next call starts in normal mode again.
        progressMaskPaint.setXfermode(progressMaskPorter);

		progressMaskCanvas.drawPath(progressMask, progressMaskPaint);
		progressMaskPaint.setXfermode(null);

        invalidate();
	}

	@Override
	public void animate(int desiredProgress, boolean clear) {
		if (clear) {
			// Clearing jumps to 0 before animating.
			setProgress(0);
		}
		progressAnimator.setDesiredProgress(desiredProgress);
		progressAnimator.setAnimationStepDelay(50);
		// A running animation is aborted first, so only one drives the progress at a time.
		if (progressAnimator.isRunning()) {
			progressAnimator.abort();
		}
		progressAnimator.start();
	}

	@Override
	public void animateIncreasingly(int progressIncrement) {

	}

	@Override
	public Handler getAnimationHandler() {
		return animationHandler;
	}

	@Override
	public void setAnimationHandler(Handler handler) {
		this.animationHandler = handler;
	}

	@Override
	public void increaseProgress(int amount) {
	}
}
