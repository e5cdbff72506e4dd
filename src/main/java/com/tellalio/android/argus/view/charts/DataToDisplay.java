package com.tellalio.android.argus.view.charts;

import android.graphics.RectF;

/**
 * One bar of a bar graph: where it is drawn and in which colour.
 */
public class DataToDisplay {

    private RectF mRectangle;
    private int mColor;

    public RectF getRectangle() {
        return mRectangle;
    }

    public void setRectangle(RectF rectangle) {
        mRectangle = rectangle;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }
}
