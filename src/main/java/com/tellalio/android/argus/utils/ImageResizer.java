/*
 * Decodes the bounds first and chooses one scale for the upright image. It then decodes at a
 * power-of-two sample size no smaller than needed, scales and rotates with a single matrix,
 * optionally centre-crops, and writes a JPEG at quality 90. The rotation comes from readRotation,
 * and quarter turns swap width and height.
 */
package com.tellalio.android.argus.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Scales an image file into a JPEG file of bounded size, turned upright by its EXIF orientation.
 */
public class ImageResizer {

    private static final String LOG_TAG = ImageResizer.class.getSimpleName();
    private static final int JPEG_QUALITY = 90;

    public enum ScaleType {
        /** Keeps the whole image inside width x height. */
        RESIZE_AND_FIT,
        /** Covers width x height and cuts the overflow off evenly on both sides. */
        RESIZE_AND_CROP
    }

    public boolean resizeBitmapFile(File source, File destination, int width, int height, ScaleType scaleType,
                                    boolean allowUpscale) {
        return resizeBitmapFile(source, destination, width, height, scaleType, allowUpscale, true);
    }

    /**
     * @param allowUpscale whether an image smaller than the target is enlarged
     * @param applyExifOrientation whether the EXIF rotation is applied to the pixels (the EXIF
     *                             data itself is not copied)
     * @return false when the source cannot be decoded or the destination written
     */
    public boolean resizeBitmapFile(File source, File destination, int width, int height, ScaleType scaleType,
                                    boolean allowUpscale, boolean applyExifOrientation) {
        int rotation = applyExifOrientation ? readRotation(source) : 0;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getAbsolutePath(), bounds);
        // A bounds-only decode returns no bitmap but fills outWidth and outHeight; values at or
        // below zero mean the file could not be read as an image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            Log.w(LOG_TAG, "Could not decode " + source);
            return false;
        }
        boolean swapped = rotation == 90 || rotation == 270;
        int sourceWidth = swapped ? bounds.outHeight : bounds.outWidth;
        int sourceHeight = swapped ? bounds.outWidth : bounds.outHeight;
        float scaleX = (float) width / sourceWidth;
        float scaleY = (float) height / sourceHeight;
        // Example: a 4000x3000 file with EXIF 90 is upright 3000x4000. For a 600x600 target,
        // scaleX is 0.2 and scaleY 0.15, so crop takes 0.2 and fit takes 0.15.
        float scale = scaleType == ScaleType.RESIZE_AND_CROP ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
        if (!allowUpscale) {
            scale = Math.min(scale, 1f);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size while the decoded image would still be at least the target size.
        // With scale 0.2 it stops at 4, since 0.2 x 4 x 2 exceeds 1.
        while (scale * options.inSampleSize * 2 <= 1f) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded = BitmapFactory.decodeFile(source.getAbsolutePath(), options);
        if (decoded == null) {
            return false;
        }
        // Recomputed from the bitmap actually decoded rather than from inSampleSize; after a
        // quarter turn the upright width is the decoded height. In the example 0.2 x 3000 / 750
        // gives 0.8, so 1000x750 becomes 800x600 and then 600x800 once rotated.
        float bitmapScale = scale * sourceWidth / (swapped ? decoded.getHeight() : decoded.getWidth());
        Matrix matrix = new Matrix();
        matrix.postScale(bitmapScale, bitmapScale);
        matrix.postRotate(rotation);
        Bitmap transformed = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
        Bitmap result = transformed;
        if (scaleType == ScaleType.RESIZE_AND_CROP) {
            // Clamped because without upscaling the image can be smaller than the target. In the
            // example the crop is 600x600 taken from offset (0, 100).
            int cropWidth = Math.min(width, transformed.getWidth());
            int cropHeight = Math.min(height, transformed.getHeight());
            result = Bitmap.createBitmap(transformed, (transformed.getWidth() - cropWidth) / 2,
                    (transformed.getHeight() - cropHeight) / 2, cropWidth, cropHeight);
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(destination);
            // compress reports failure by returning false, and the finally block closes the stream
            // on every path.
            return result.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } catch (IOException e) {
            Log.w(LOG_TAG, "Could not write " + destination, e);
            return false;
        } finally {
            FileUtils.quietCloseStream(out);
        }
    }

    /**
     * Maps the EXIF orientation to clockwise degrees. Mirrored orientations and unreadable EXIF
     * give 0, so the image is then used as stored.
     */
    private static int readRotation(File file) {
        try {
            switch (new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
