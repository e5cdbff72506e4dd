/*
 * Draws the children into an offscreen layer, then keeps only the parts where a mask drawable is
 * opaque. The mask is rendered once into an alpha-only bitmap the size of the view and reused.
 * setMaskDrawable and onSizeChanged drop the bitmap so the next dispatchDraw rebuilds it.
 */
package com.tellalio.android.argus.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout whose children show only where the mask drawable is opaque.
 */
public class MaskFrameLayout extends FrameLayout {

    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Drawable mMaskDrawable;
    private Bitmap mMaskBitmap;

    public MaskFrameLayout(Context context) {
        super(context);
        init();
    }

    public MaskFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MaskFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // DST_IN keeps what is already in the layer (the children) and scales its alpha by the
        // mask's alpha, so the mask's own colour never shows.
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // The view renders through a software layer, so the masking composite is done in software.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setMaskDrawable(Drawable maskDrawable) {
        mMaskDrawable = maskDrawable;
        mMaskBitmap = null;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mMaskBitmap = null;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Without a mask, children draw normally. A zero width or height also skips masking, since
        // a bitmap of that size cannot be created.
        if (mMaskDrawable == null || getWidth() == 0 || getHeight() == 0) {
            super.dispatchDraw(canvas);
            return;
        }
        // saveLayer gives an offscreen buffer, so DST_IN works only on the children and not on
        // whatever is behind this view. restoreToCount then composites the masked result back.
        int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        super.dispatchDraw(canvas);
        if (mMaskBitmap == null) {
            mMaskBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ALPHA_8);
            mMaskDrawable.setBounds(0, 0, getWidth(), getHeight());
            mMaskDrawable.draw(new Canvas(mMaskBitmap));
        }
        // Drawn after the children so that they are the destination DST_IN keeps.
        canvas.drawBitmap(mMaskBitmap, 0, 0, mMaskPaint);
        canvas.restoreToCount(saveCount);
    }
}
