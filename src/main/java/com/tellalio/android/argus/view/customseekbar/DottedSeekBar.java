/*
 * A seek bar that paints its own decorations over the standard drawing: dot bitmaps at given
 * positions, labels above dots, captions with a vertical indicator bar, and a custom thumb bitmap.
 * Every position is in progress units and is turned into pixels by scaling the padded content
 * width by getMax(). Each setter replaces the list to draw and requests a redraw, and hideKnob and
 * showKnob toggle the thumb the same way. Bitmaps and text sizes are loaded once in init, which
 * every constructor calls.
 */
package com.tellalio.android.argus.view.customseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.goals.DottedSeekBarElement;

import java.util.List;

public class DottedSeekBar extends SeekBar {
    /**
     * Shared by number and caption drawing. onDraw changes its text size per number and does not
     * reset it, so captions use the size left by the last number, or the normal size when there
     * are no numbers.
     */
    private Paint mPaint;
    private List<DottedSeekBarElement<Integer>> mDotsPosition;
    private List<DottedSeekBarElement<String>> mNumbers;
    private List<DottedSeekBarElement<String>> mCaptions;
    private Bitmap mDotBitmap = null;
    private Bitmap mThumbBitmap = null;
    /**
     * Reused for every text measurement in onDraw; its contents are only meaningful right after
     * getTextBounds.
     */
    private Rect mBounds = new Rect();
    private float mCaptionTextSizeBig;
    private float mCaptionTextSizeNormal;
    private float mCaptionIndicatorWidth;
    private float mCaptionSeparatorSpace;
    private boolean mIsKnobVisible = true;

    public DottedSeekBar(Context context) {
        super(context);
        init(null);
    }

    public DottedSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public DottedSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public void hideKnob() {
        mIsKnobVisible = false;
        invalidate();
    }

    public void showKnob() {
        mIsKnobVisible = true;
        invalidate();
    }

    private void init(AttributeSet attrs) {
        mCaptionTextSizeNormal = getResources().getDimensionPixelOffset(R.dimen.goal_setting_caption_text_size_normal);
        mCaptionTextSizeBig = getResources().getDimensionPixelOffset(R.dimen.goal_setting_caption_text_size_big);
        mCaptionIndicatorWidth = getResources().getDimensionPixelOffset(R.dimen.goal_setting_caption_indicator_width);
        mCaptionSeparatorSpace = getResources().getDimensionPixelOffset(R.dimen.goal_setting_caption_separator_space);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextSize(mCaptionTextSizeNormal);

        // The resource at styleable index 1 is taken as the dot drawable; a result of 0 means none
        // was given, and the default below is used.
        TypedArray dottedSeekbarAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.DottedSeekBar, 0, 0);

        int dotResId = dottedSeekbarAttributes.getResourceId(1, 0);
        dottedSeekbarAttributes.recycle();

        if (dotResId != 0) {
            mDotBitmap = BitmapFactory.decodeResource(getResources(), dotResId);
        }

        mThumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.goal_real_thumb);

        // the default dot drawable is used when no dot is given through attributes
        if (mDotBitmap == null) {
            mDotBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.goal_seekbar_dot);
        }
    }

    public void setDotsPosition(List<DottedSeekBarElement<Integer>> dots) {
        mDotsPosition = dots;
        invalidate();
    }

    public void setNumbers(List<DottedSeekBarElement<String>> numbers) {
        mNumbers = numbers;
        invalidate();
    }

    public void setCaptions(List<DottedSeekBarElement<String>> captions) {
        mCaptions = captions;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Pixels per progress unit: with 400 px of content and a max of 100, units is 4, so
        // position 25 lands 100 px right of the left padding.
        float units = (getMeasuredWidth() - getPaddingLeft() - getPaddingRight()) / (float) getMax();

        if (mDotsPosition != null) {
            for (int i = 0; i < mDotsPosition.size(); i++) {
                // Subtracting half the bitmap width centres each dot on its position; dots are
                // drawn at the top padding.
                float parentPosition = (float) (mDotsPosition.get(i).getPosition() * units + getPaddingLeft() - mDotBitmap.getWidth() / 2.0);
                canvas.drawBitmap(mDotBitmap, parentPosition, getPaddingTop(), null);
            }
        }

        if (mNumbers != null) {
            for (int i = 0; i < mNumbers.size(); i++) {
                float parentPosition = mNumbers.get(i).getPosition() * units + getPaddingLeft();
                canvas.drawBitmap(mDotBitmap, (float) (parentPosition - mDotBitmap.getWidth() / 2.0), getPaddingTop(), null);

                // Only the fourth number (index 3) uses the big text size; every other number uses
                // the normal size.
                if (i == 3) {
                    mPaint.setTextSize(mCaptionTextSizeBig);
                } else {
                    mPaint.setTextSize(mCaptionTextSizeNormal);
                }
                mPaint.getTextBounds(mNumbers.get(i).getValue(), 0, mNumbers.get(i).getValue().length(), mBounds);
                // The label is centred on the dot using its measured width, with its baseline at
                // half the top padding, above the dot row.
                canvas.drawText(mNumbers.get(i).getValue(), (float) (parentPosition - mBounds.width() / 2.0),
                        (float) (getPaddingTop() / 2.0), mPaint);
            }
        }

        if (mCaptions != null) {
            for (int i = 0; i < mCaptions.size(); i++) {
                float parentPosition = mCaptions.get(i).getPosition() * units + getPaddingLeft();

                // Caption baselines sit one dot height above the bottom edge of the view.
                float yPos = getHeight() - mDotBitmap.getHeight();

                mPaint.getTextBounds(mCaptions.get(i).getValue(), 0, mCaptions.get(i).getValue().length(), mBounds);

                canvas.drawText(mCaptions.get(i).getValue(), (float) (parentPosition - mBounds.width() / 2.0), yPos, mPaint);

                float left = parentPosition - mCaptionIndicatorWidth / 2;
                float top = getPaddingTop() + mDotBitmap.getHeight();
                float right = parentPosition + mCaptionIndicatorWidth / 2;
                // The indicator bar is mCaptionIndicatorWidth wide and centred on the position. It
                // runs from one separator space below the dot row to one separator space above the
                // caption's text height.
                float bottom = yPos - mBounds.height() - mCaptionSeparatorSpace;

                canvas.drawRect(left, top + mCaptionSeparatorSpace, right, bottom, mPaint);
            }
        }

        if (mIsKnobVisible) {
            // The thumb uses the same scaling as the dots, so it centres on the current progress.
            float thumbPosition = (float) ((getProgress() * units) + getPaddingLeft() - mThumbBitmap.getWidth() / 2.0);
            canvas.drawBitmap(mThumbBitmap, thumbPosition, getPaddingTop(), null);
        }
    }
}
