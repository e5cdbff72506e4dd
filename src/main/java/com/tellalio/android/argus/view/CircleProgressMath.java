package com.tellalio.android.argus.view;

import android.graphics.Point;
import android.graphics.RectF;

/**
 * Geometry of the circle progress views. Angles are in degrees; canvas angles start at three o'clock and run clockwise.
 */
final class CircleProgressMath {

    /** Canvas angle of twelve o'clock. */
    static final float TWELVE_O_CLOCK = -90f;

    private CircleProgressMath() {
    }

    /** Canvas angle of an angle measured clockwise from twelve o'clock, within [0, 360). */
    static float normalizeAngle(int angleFromTwelveOClock) {
        float angle = (angleFromTwelveOClock + TWELVE_O_CLOCK) % 360f;
        return angle < 0 ? angle + 360f : angle;
    }

    /** Point at the canvas angle on the oval inscribed in rect. */
    static Point onCircumference(RectF rect, float canvasAngle) {
        double radians = Math.toRadians(canvasAngle);
        return new Point(Math.round(rect.centerX() + rect.width() / 2f * (float) Math.cos(radians)),
                Math.round(rect.centerY() + rect.height() / 2f * (float) Math.sin(radians)));
    }

    /** Square with side size centred on center. */
    static RectF squareOfSize(Point center, float size) {
        float half = size / 2f;
        return new RectF(center.x - half, center.y - half, center.x + half, center.y + half);
    }
}
