package com.tellalio.android.argus.community;

/**
 * A user list entry that keeps its own visibility flag (the list filters hide entries through it).
 */
public abstract class AbstractUserPointer implements UserPointerInterface {

    private boolean mVisible = true;

    @Override
    public boolean isVisible() {
        return mVisible;
    }

    @Override
    public void setVisible(boolean visible) {
        mVisible = visible;
    }
}
