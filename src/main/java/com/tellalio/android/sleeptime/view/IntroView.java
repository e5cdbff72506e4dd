/*
 * Paints a randomly tilted, scaled background image in place of a TextView's usual drawing. On the
 * first measure pass it decodes the image at a reduced sample size and scales it to 80% of the
 * spec width and height. It then rotates the image by a small random angle and keeps the result in
 * one bitmap, which onDraw draws with a 5% offset. The postcard drawable comes from layout
 * attributes or the setters and is held for callers.
 */
package com.tellalio.android.sleeptime.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.tellalio.android.sleeptime.R;
import com.tellalio.android.sleeptime.util.Log;

import java.util.Random;

public class IntroView extends TextView {
	private Bitmap background;
	private Bitmap backgroundFinal;
	private Drawable postcard;
	private float angle;
	private Paint bitmapPaint;

	public IntroView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	public IntroView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public IntroView(Context context) {
		super(context);
		init(null);
	}

	private void init(AttributeSet attrs) {
		Random rand = new Random();
		// The angle is up to 2 degrees either way, picked once per view.
		angle = rand.nextFloat() * 2;
		if (rand.nextBoolean())
			angle *= -1;
		if (attrs != null) {
			TypedArray ta = getContext().obtainStyledAttributes(attrs,
					R.styleable.Intro);
			// Index 0 is the first attribute in the Intro styleable.
			setPostcard(ta.getDrawable(0));
			ta.recycle();
		}
	}
	
	float outWidth, outHeight;
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The bitmap is built only once; later measure passes keep it even if the spec size
		// changes.
		if (backgroundFinal==null){
			Log.e("onMeasure!!");
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = MeasureSpec.getSize(heightMeasureSpec);			
			
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			background = BitmapFactory.decodeResource(getResources(), R.drawable.bg_intro, o);
			outWidth = (w*.8f) / o.outWidth;
			outHeight = (h*.8f) / o.outHeight;
			
			o.inJustDecodeBounds = false;
			// The sample size is the truncated ratio of the image width to 80% of the spec width.
			// With spec 500 and an image 800 wide, 800/400 gives 2, so the image is decoded at
			// half size. Values below 1 decode at full size.
			o.inSampleSize = (int) (o.outWidth / (w*.8f));
			background = BitmapFactory.decodeResource(getResources(), R.drawable.bg_intro, o);
			
			bitmapPaint = new Paint();
			bitmapPaint.setAntiAlias(true);
			bitmapPaint.setFilterBitmap(true);
			
			
			// The scales come from the decoded size, so the subsampled image still fills 80%: the
			// 800-wide image decoded at 400 gives 400/400, a scale of 1.
			outWidth = (w*.8f) / background.getWidth();
			outHeight = (h*.8f) / background.getHeight();
			
			// The target spans 80% of each spec dimension, matching the scaled image.
			backgroundFinal = Bitmap.createBitmap(Math.max(1, (int) (w*.8f)), Math.max(1, (int) (h*.8f)), Bitmap.Config.ARGB_4444);
			Canvas bgC = new Canvas(backgroundFinal);
			bgC.save();			
				bgC.scale(outWidth, outHeight);
				bgC.rotate(angle, 0, 0);
				bgC.drawBitmap(background, 0, 0, bitmapPaint);
			bgC.restore();
			
			// The source is no longer needed once it has been drawn into backgroundFinal.
			background.recycle();
			System.gc();
		}
	}
	
	protected void onLayout(boolean changed, int left, int top, int right, int bottom){
		super.onLayout(changed, left, top, right, bottom);
	}
	
	protected void onDraw(Canvas canvas){
		// super.onDraw is not called, so TextView draws no text here.
		canvas.drawBitmap(backgroundFinal, getWidth()*.05f, getHeight()*.05f,bitmapPaint);
	}

	public void setPostcard(Drawable drawable) {
		postcard = drawable;
	}

	public void setPostcard(int res) {
		setPostcard(getResources().getDrawable(res));
	}

	public Drawable getPostcard() {
		return postcard;
	}

}
