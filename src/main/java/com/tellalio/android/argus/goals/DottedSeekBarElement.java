package com.tellalio.android.argus.goals;

/**
 * Something drawn by a DottedSeekBar (a dot, number or caption) at a position on the bar's value scale.
 */
public class DottedSeekBarElement<T> {

    private final float mPosition;
    private final T mValue;

    public DottedSeekBarElement(float position, T value) {
        mPosition = position;
        mValue = value;
    }

    public float getPosition() {
        return mPosition;
    }

    public T getValue() {
        return mValue;
    }
}
