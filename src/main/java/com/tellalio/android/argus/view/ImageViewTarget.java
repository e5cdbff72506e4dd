package com.tellalio.android.argus.view;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Picasso target that puts the loaded bitmap into an ImageView and reports the outcome to an optional callback.
 * Picasso keeps targets weakly, so the owner must hold a reference while loading.
 */
public class ImageViewTarget implements Target {

    private final ImageView mImageView;
    private final boolean mShowPlaceholder;
    private final boolean mShowErrorDrawable;
    private Callback mCallback;

    public ImageViewTarget(ImageView imageView) {
        this(imageView, true, true);
    }

    /**
     * @param showPlaceholder   whether the request's placeholder replaces the current picture while loading
     * @param showErrorDrawable whether the request's error drawable replaces the current picture on failure
     */
    public ImageViewTarget(ImageView imageView, boolean showPlaceholder, boolean showErrorDrawable) {
        mImageView = imageView;
        mShowPlaceholder = showPlaceholder;
        mShowErrorDrawable = showErrorDrawable;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        mImageView.setImageBitmap(bitmap);
        if (mCallback != null) {
            mCallback.onSuccess();
        }
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        if (mShowErrorDrawable && errorDrawable != null) {
            mImageView.setImageDrawable(errorDrawable);
        }
        if (mCallback != null) {
            mCallback.onError();
        }
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        if (mShowPlaceholder && placeHolderDrawable != null) {
            mImageView.setImageDrawable(placeHolderDrawable);
        }
    }
}
