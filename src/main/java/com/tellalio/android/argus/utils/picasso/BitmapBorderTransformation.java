/*
 * A Picasso transformation that draws the source through a bitmap shader into a new ARGB_8888
 * bitmap of the same size, filling a rounded rectangle, then strokes a rounded border over the
 * edge.
 */
package com.tellalio.android.argus.utils.picasso;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Rounds the image's corners with a radius of the border width and draws a border of that width
 * and colour along the edge (a transparent colour leaves just the rounded corners).
 */
public class BitmapBorderTransformation implements Transformation {

    private final int mBorderWidth;
    private final int mBorderColor;

    public BitmapBorderTransformation(int borderWidth, int borderColor) {
        mBorderWidth = borderWidth;
        mBorderColor = borderColor;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        RectF bounds = new RectF(0, 0, source.getWidth(), source.getHeight());

        Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        imagePaint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(bounds, mBorderWidth, mBorderWidth, imagePaint);

        Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(mBorderWidth);
        borderPaint.setColor(mBorderColor);
        float inset = mBorderWidth / 2f;
        // A stroke is centred on its path, so insetting by half the width keeps it inside the
        // bitmap; e.g. width 8 insets by 4 with radius 4, so the stroke covers 0 to 8 from each
        // edge.
        bounds.inset(inset, inset);
        canvas.drawRoundRect(bounds, mBorderWidth / 2f, mBorderWidth / 2f, borderPaint);

        if (output != source) {
            // Picasso expects a transformation that returns a new bitmap to recycle the source.
            source.recycle();
        }
        return output;
    }

    @Override
    public String key() {
        // Picasso builds its cache key from this, so it must hold both width and colour.
        return "border(" + mBorderWidth + "," + mBorderColor + ")";
    }
}
