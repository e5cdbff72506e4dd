/*
 * Blurs an image for Picasso by shrinking it to a quarter of its size, blurring that with three
 * separable box-blur passes and scaling the result back up to the source size. The blur radius
 * comes from the screen density, and the cache key carries that radius. transform runs each pass
 * as a row blur from pixels into buffer followed by a column blur from buffer back into pixels,
 * both done by boxBlur. It recycles the intermediate bitmaps and the source whenever they differ
 * from the bitmap it returns.
 */
package com.tellalio.android.argus.utils.picasso;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Blurs the image with three box-blur passes (close to a Gaussian blur) on a copy scaled down to
 * a quarter, then scales it back to its size.
 */
public class BlurTransformation implements Transformation {

    private static final int DOWNSCALE = 4;
    private static final float RADIUS_DP = 12f;

    private final int mRadius;

    public BlurTransformation(Context context) {
        // The radius is 12dp in pixels, divided by DOWNSCALE because the blur runs on the shrunken
        // copy. For example, density 3 gives 12*3/4 = 9, and density 0.75 gives 2.25, which rounds
        // to 2. The floor of 1 keeps the window at least 3 pixels wide.
        mRadius = Math.max(1, Math.round(RADIUS_DP * context.getResources().getDisplayMetrics().density / DOWNSCALE));
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // The minimum of 1 keeps each side non-zero for sources smaller than DOWNSCALE pixels.
        int width = Math.max(1, source.getWidth() / DOWNSCALE);
        int height = Math.max(1, source.getHeight() / DOWNSCALE);
        Bitmap small = Bitmap.createScaledBitmap(source, width, height, true);
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] buffer = new int[pixels.length];
        // Each pass blurs rows from pixels into buffer, then blurs columns from buffer back into
        // pixels, so the finished image is always in pixels. For the column blur, height is the
        // line length, width the line count, width the pixel step and 1 the line step.
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, width, height, 1, width);
            boxBlur(buffer, pixels, height, width, width, 1);
        }
        Bitmap blurred = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        Bitmap output = Bitmap.createScaledBitmap(blurred, source.getWidth(), source.getHeight(), true);
        // createScaledBitmap can hand back its input when the size is unchanged. The identity
        // checks keep a bitmap from being recycled while it is still used or returned.
        if (small != source) {
            small.recycle();
        }
        if (blurred != output) {
            blurred.recycle();
        }
        // Picasso expects a transformation that returns a new bitmap to recycle the source.
        if (output != source) {
            source.recycle();
        }
        return output;
    }

    /**
     * Averages each pixel with its neighbours within the radius along one axis; lines are
     * lineStep apart and pixels of a line pixelStep apart. Edges repeat the border pixel.
     */
    private void boxBlur(int[] in, int[] out, int lineLength, int lineCount, int pixelStep, int lineStep) {
        // The window always holds 2r+1 samples, because clamped edge samples are counted again.
        // With r = 9, every sum is divided by 19.
        int window = 2 * mRadius + 1;
        for (int line = 0; line < lineCount; line++) {
            int base = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            // Seeds the running sums with the window around index 0, that is indices -r..r, with
            // the negative ones clamped to the first pixel.
            for (int i = -mRadius; i <= mRadius; i++) {
                int pixel = in[base + clamp(i, lineLength) * pixelStep];
                // The unsigned shift keeps an alpha of 0xff at 255 instead of turning it negative.
                a += pixel >>> 24;
                r += (pixel >> 16) & 0xff;
                g += (pixel >> 8) & 0xff;
                b += pixel & 0xff;
            }
            for (int i = 0; i < lineLength; i++) {
                // Writes the truncated average for i, then slides the window: it drops index i-r
                // and adds i+r+1, so the sums cover i+1-r..i+1+r for the next pixel.
                out[base + i * pixelStep] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                int leaving = in[base + clamp(i - mRadius, lineLength) * pixelStep];
                int entering = in[base + clamp(i + mRadius + 1, lineLength) * pixelStep];
                a += (entering >>> 24) - (leaving >>> 24);
                r += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                b += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }

    private static int clamp(int index, int length) {
        // Indices before the line clamp to 0 and indices past it clamp to length-1, which repeats
        // the border pixel.
        return index < 0 ? 0 : (index >= length ? length - 1 : index);
    }

    @Override
    public String key() {
        // Images blurred with different radii get different cache keys.
        return "blur(" + mRadius + ")";
    }
}
