package com.tellalio.android.argus.utils;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells when the soft keyboard appears or goes, judged by how much of the root view the window
 * leaves visible.
 */
public class SoftKeyboardStateListener implements ViewTreeObserver.OnGlobalLayoutListener {

    /** A visible area shorter than this share of the root view means the keyboard is up. */
    private static final float KEYBOARD_SHARE = 0.15f;

    public interface SoftKeyboardStateInterface {
        void onSoftKeyboardShow();

        void onSoftKeyboardHide();
    }

    private final View mRootView;
    private final SoftKeyboardStateInterface mCallback;
    private boolean mShown;

    public SoftKeyboardStateListener(View rootView, SoftKeyboardStateInterface callback) {
        mRootView = rootView;
        mCallback = callback;
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        mRootView.getWindowVisibleDisplayFrame(visible);
        int rootHeight = mRootView.getRootView().getHeight();
        boolean shown = rootHeight > 0 && rootHeight - visible.height() > rootHeight * KEYBOARD_SHARE;
        if (shown != mShown) {
            mShown = shown;
            if (shown) {
                mCallback.onSoftKeyboardShow();
            } else {
                mCallback.onSoftKeyboardHide();
            }
        }
    }

    public void unregister() {
        ViewUtils.removeOnGlobalLayoutListener(mRootView.getViewTreeObserver(), this);
    }
}
