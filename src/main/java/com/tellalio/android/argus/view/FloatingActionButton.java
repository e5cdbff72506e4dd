/*
 * Draws a round button with a shadow, plus an icon that is tinted, rotated and scaled around the
 * view's center. Its colors change while the button is pressed. init builds the background paint
 * and a default icon before loadXmlVariables runs. That order matters because loadXmlVariables
 * replaces the icon and tints both the icon and the paint. Touch events swap to the pressed colors
 * on down and back on up or cancel. onSizeChanged caches the half sizes that onDraw uses as the
 * center.
 */
package com.tellalio.android.argus.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tellalio.android.argus.R;

public class FloatingActionButton extends View {

    private int backgroundColor, backgroundColorPressed, iconColor, iconColorPressed, iconRotateAngle;
    private Drawable iconDrawable;
    private Paint backgroundPaint;
    private float iconScale;
    private int halfWidth, halfHeight;

    public FloatingActionButton(Context context) {
        super(context);
        init(context, null, 0);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {
        // Without this, onDraw would not be called for this view.
        setWillNotDraw(false);
        setClickable(true);

        // The view takes its drawable state, such as pressed, from its parent.
        setDuplicateParentStateEnabled(true);

        // A software layer lets the paint's shadow layer draw around the circle. On many API
        // levels, hardware rendering draws shadow layers only for text.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        initBackgroundPaint();
        // A placeholder that loadXmlVariables replaces. It exists so the icon is never null before
        // the attributes are read.
        initIconDrawable();

        loadXmlVariables(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Color changes happen only when the view is enabled (see setColors). invalidate runs
            // for every event, including moves.
            setColors(iconColorPressed, backgroundColorPressed);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            setColors(iconColor, backgroundColor);
        }
        invalidate();
        // The superclass result is returned, so normal click and press handling still happens.
        return super.onTouchEvent(event);
    }

    //Applies the given icon and background colors while the view is enabled
    private void setColors(int iconColor, int backgroundColor) {
        // While disabled, the current colors stay as they are, so the pressed look never appears.
        if (this.isEnabled()) {
            iconDrawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
            backgroundPaint.setColor(backgroundColor);
        }
    }

    private void initBackgroundPaint() {
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(Color.WHITE);
        backgroundPaint.setStyle(Paint.Style.FILL);
        // The shadow is skipped in the layout editor preview.
        if (!isInEditMode()) {
            backgroundPaint.setShadowLayer(10f, 0f, 5f, Color.argb(100, 0, 0, 0));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Integer halves: a width of 101 gives a center of 50.
        halfWidth = w / 2;
        halfHeight = h / 2;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    private void initIconDrawable() {
        iconDrawable = ResourcesCompat.getDrawable(getResources(), android.R.drawable.btn_plus, getContext().getTheme());
    }

    private void loadXmlVariables(Context context, AttributeSet attributeSet, int defStyle) {
        // Attributes are read by their index in the styleable array, so each number must match the
        // position of its attribute there.
        final TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.ArgusFloatingActionButton, defStyle, 0);
        backgroundColor = a.getColor(10, Color.WHITE);
        backgroundColorPressed = a.getColor(11, Color.GRAY);

        iconColor = a.getColor(6, Color.BLACK);
        // If no pressed icon color is given, the normal icon color is used, so pressing changes
        // only the background.
        iconColorPressed = a.getColor(7, iconColor);
        iconScale = a.getFloat(9, 1.f);

        iconRotateAngle = a.getInteger(8, 0);

        // If no icon attribute is set, the platform's add icon is used.
        int iconResource = a.getResourceId(5, android.R.drawable.ic_input_add);
        iconDrawable = ResourcesCompat.getDrawable(getResources(), iconResource, getContext().getTheme());

        // Only the normal colors are applied here. The pressed ones are used only in setColors
        // during a touch.
        iconDrawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
        backgroundPaint.setColor(backgroundColor);
        // Values were copied out above, so the array can be returned to the system before it is
        // used further.
        a.recycle();
    }

    public void setIconColor(int color) {
        iconColor = color;
        iconDrawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
        invalidate();
    }

    public void setIconColorPressed(int color) {
        // Takes effect on the next press. Nothing changes on screen until then.
        iconColorPressed = color;
        invalidate();
    }

    @Override
    public void setBackgroundColor(int color) {
        // Overrides View's version without calling it, so this colors the drawn circle rather than
        // the view's background.
        backgroundColor = color;
        backgroundPaint.setColor(color);
        invalidate();
    }

    public void setBackgroundColorPressed(int color) {
        // Only stored. It is used on the next press, and no redraw is requested.
        backgroundColorPressed = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is the width divided by 2.6. A 260-pixel view gets a 100-pixel radius,
        // leaving 30 pixels on each side.
        canvas.drawCircle(
                halfWidth,
                halfHeight,
                (float) (getWidth() / 2.6),
                backgroundPaint
        );


        // Save and restore keep the rotation and scale to the icon only, not to later drawing.
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.rotate(iconRotateAngle, halfWidth, halfHeight);
        canvas.scale(iconScale, iconScale, halfWidth, halfHeight);
        // The icon fills the whole view, then is scaled about the center. At scale 0.5, a
        // 200-pixel view shows a centered icon 100 pixels wide.
        iconDrawable.setBounds(0, 0, getWidth(), getHeight());
        iconDrawable.draw(canvas);
        canvas.restore();
    }

}
