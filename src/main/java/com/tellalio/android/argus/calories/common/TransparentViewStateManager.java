package com.tellalio.android.argus.calories.common;

/**
 * A host activity with a transparent overlay view that its fragments show or hide.
 */
public interface TransparentViewStateManager {
    void showTransparentView(int visibility);
}
