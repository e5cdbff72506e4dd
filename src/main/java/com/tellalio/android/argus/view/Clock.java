/*
 * Draws an analog alarm clock whose hour, minute and second hands follow the current time, plus a
 * set button on the rim whose angle picks a wake-up time in 5-minute steps. A clock runnable
 * redraws the view once per second, aligned to second boundaries; each draw also feeds an optional
 * Ticker and paints arcs from the hour hand to the button and for the wake-up phase. Pressing the
 * button fades in an overlay that hides the hands and shows the chosen time, and dragging then
 * turns the button and reports each new time to an OnTimeChanged listener. The button angle is
 * kept in SharedPreferences, and a retrieved user profile supplies the phase length and starts the
 * redraw loop.
 */
package com.tellalio.android.argus.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Receives the user profile through onRetrieved, and the button angle in mSetButtonRotation drives
 * every wake-up and sleep time getter below.
 */
public class Clock extends View implements UserProfileRetriever.UserRetrieveListener {

    /**
     * Called from onTouchEvent while the button is dragged, with hour 0 to 11, minutes, the
     * Calendar AM_PM value and the wake-up string from getWakeUpTimeString.
     */
    public static abstract class OnTimeChanged {
        public abstract void timeChanged(int hour, int minutes, int ampm, String time);
    }

    /**
     * Called from onDraw through tickerCheck, so callbacks happen only as often as the view
     * redraws.
     */
    public static abstract class Ticker {
        public abstract void hourTicker(int currentHour);

        public abstract void minuteTicker(int minutes);

        public abstract void secondTicker(int seconds);
    }

    /**
     * Milliseconds between overlay fade steps; the start-indicator pulse uses twice this.
     */
    private static final int ALPHA_DELAY_TIME = 10;
    private static final int ALPHA_INC = 20;
    /**
     * Overlay circle alpha at which fade-in stops and fade-out starts; also the top of the button
     * pulse.
     */
    private static final int MAX_ALPHA = 200;
    private static final int MIN_ALPHA = 0;
    private static final int BUTTON_ALPHA_INC = 15;
    private static final int BUTTON_ROTATION_INC = 1;
    /**
     * Lower turning point of the set-button alpha pulse.
     */
    private static final int ALPHA_HALF = 150;
    private static final int ALPHA_FULL = 255;
    private static final int SEC_TICKS_IN_HOUR = 5;
    /**
     * Degrees of dial per 5 minutes: 30 degrees per hour divided by 12.
     */
    private static final float MIN_FRACTION = 2.5f;
    /**
     * Degrees of dial per hour: 360 divided by 12.
     */
    private static final int HOUR_FRACTION = 30;
    private static final String PREF = "clock_preferences";
    private static final String PREF_SET_ROTATION = "mSetButtonRotation";
    private static final String LOG_TAG = "Clock";
    /**
     * Measured view size, 1.2 times the background bitmap, fixed in onMeasure.
     */
    private int width = 0;
    private int height = 0;
    private int clockWidth = 0;
    private int clockHeight = 0;
    /**
     * Half the background bitmap's width; arcs and the outer rect are sized from it.
     */
    private double clockR;
    private int centerX = 0;
    private int centerY = 0;
    private Handler mHandler = new Handler();
    private OnTimeChanged listener;
    private Paint mAntialias;
    private Paint mHandPaint;
    private Paint mLightBackground;
    private Paint mDarkBackground;
    private Paint mTimeText;
    private Paint mTimeTextBgCircle;
    private Bitmap mBackground;
    private Bitmap mHandHour;
    private Bitmap mHandMinute;
    private Bitmap mHandSecond;
    private Bitmap mSetButton;
    private boolean showOverlay = false;
    private Paint mSetButtonPaint;
    /**
     * Set-button angle in canvas degrees where 0 puts the button at 6 o'clock;
     * getSetButtonRotation adds 180 to turn it into a clock angle with 0 at 12.
     */
    private float mSetButtonRotation = 0;
    /**
     * Rotated position of the button, recomputed in each onDraw and read by wasSetButtonTouched.
     */
    private float mSetButtonX = 0;
    private float mSetButtonXOrig = 0;
    private float mSetButtonY = 0;
    private float mSetButtonYOrig = 0;
    private Handler startHandler = new Handler();
    private boolean startIndication = false;
    private Path mSleepTimeMarker;
    private Paint mRedBackground;
    private Paint mOuterCircle;
    private Path mWakeDiffPath;
    private Rect mBounds;
    /**
     * Sweep of the red wake-up phase arc in degrees, half a degree per minute.
     */
    private double wakeDiff = 0;
    private Point mDelimiterPoint;
    private boolean debug = false;
    private boolean mSetButtonEnabled = true;
    /**
     * True while the time overlay is shown or fading; it enables dragging in onTouchEvent and the
     * time text in onDraw.
     */
    private boolean mSetButtonLock = false;
    /**
     * Last accepted drag angle in clock degrees, moved only in whole steps of timeChangeTreshold.
     */
    private float lastAngle = 0;
    private float lastX;
    private float lastY;
    /**
     * Drag step in degrees; 2.5 degrees equals 5 minutes on the dial.
     */
    private double timeChangeTreshold = 2.5;
    private Ticker ticker;
    /**
     * Last values passed to the Ticker; starting at 0 means the first check fires for every unit
     * that is not 0.
     */
    private int tickerMin = 0;
    private int tickerSec = 0;
    private int tickerHrs = 0;
    private Calendar tickerCal = null;
    private boolean mRunning = false;
    private Handler mClockHandler = new Handler();
    private RectF clockRect;
    private boolean mSetButtonAlphaGrow = false;
    private int mSetButtonAlpha = 0;
    private boolean mSetButtonAlphaRunning = false;
    /**
     * Net rotation added by the start-indicator pulse, so it can be undone when the pulse ends.
     */
    private float mSetButtonRotationOffset = 0;
    private float mSetButtonTouchMargin = 0.5f;
    /**
     * Reused for every time reading so onDraw and getTimeRotation do not allocate a Calendar per
     * frame.
     */
    private Calendar mCurrentTime;
    /**
     * Stored on retrieval.
     */
    @Nullable
    private UserProfile mUserProfile;
    private Context mContext;
    private StringBuilder mWakeUpTimeBuilder = new StringBuilder();

    public Clock(Context context) {
        super(context, null, 0);
        this.mContext = context;
        init();
    }

    public Clock(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        this.mContext = context;
        init();
    }

    public Clock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        init();
    }

    @TargetApi(21)
    public Clock(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.mContext = context;
        init();
    }

    /**
     * restoreState runs first so a saved button angle is in place before any draw; the profile
     * request then registers this view as listener.
     */
    private void init() {

        restoreState();

        UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
        userProfileRetriever.setRetrieveListener(this);
        userProfileRetriever.retrieveCurrentProfile();

        mBackground = BitmapFactory.decodeResource(getResources(), R.drawable.alarm_clock);
        mHandHour = BitmapFactory.decodeResource(getResources(), R.drawable.clock_hour);
        mHandMinute = BitmapFactory.decodeResource(getResources(), R.drawable.clock_minute);
        mHandSecond = BitmapFactory.decodeResource(getResources(), R.drawable.clock_second);
        mSetButton = BitmapFactory.decodeResource(getResources(), R.drawable.clock_set);
        mAntialias = new Paint();
        mAntialias.setAntiAlias(true);
        mAntialias.setFilterBitmap(true);

        // Hand alpha is switched between 0 and 255 by the overlay runnables to hide and show the
        // hands.
        mHandPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        mLightBackground = new Paint();
        mLightBackground.setColor(ContextCompat.getColor(mContext, R.color.clock_bg_light));
        mDarkBackground = new Paint();
        mDarkBackground.setColor(ContextCompat.getColor(mContext, R.color.clock_bg_dark));
        mDarkBackground.setAntiAlias(true);
        mRedBackground = new Paint();
        mRedBackground.setStyle(Paint.Style.STROKE);
        mRedBackground.setStrokeWidth(4);
        mRedBackground.setColor(ContextCompat.getColor(mContext, R.color.clock_wakeup_time));
        mRedBackground.setAntiAlias(true);
        // 60 dp converted to pixels for the current screen density.
        int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources()
                .getDisplayMetrics());
        mTimeText = new Paint();
        mTimeText.setAntiAlias(true);
        mTimeText.setTextSize(textSize);
        mTimeText.setColor(0xFFFFFFFF);
        Typeface font = TextUtils.loadTypefaceFromAssets(mContext, getResources().getString(
                R.string.font_path_roboto_light));
        mTimeText.setTypeface(font);
        mTimeText.setFakeBoldText(true);
        mTimeTextBgCircle = new Paint();
        mTimeTextBgCircle.setAntiAlias(true);
        mTimeTextBgCircle.setColor(0xFF000000);
        // This alpha starts at 0, which toggleTimeOverlay treats as the fully hidden state, and it
        // serves as the progress counter of both overlay runnables.
        mTimeTextBgCircle.setAlpha(MIN_ALPHA);

        mOuterCircle = new Paint();
        mOuterCircle.setStyle(Paint.Style.STROKE);
        mOuterCircle.setStrokeWidth(4);
        mOuterCircle.setAntiAlias(true);
        mOuterCircle.setColor(0xFFFFFFFF);
        mSetButtonPaint = new Paint();
        mSetButtonPaint.setAntiAlias(true);
        mSetButtonPaint.setFilterBitmap(true);
        // The pulse in startIndicator starts from this full alpha.
        mSetButtonPaint.setAlpha(255);
        mSleepTimeMarker = new Path();
        mWakeDiffPath = new Path();
        mBounds = new Rect();
        mDelimiterPoint = new Point();
        clockRect = new RectF();
        mCurrentTime = Calendar.getInstance();
    }

    /**
     * Ignores the parent's specs and always asks for exactly 1.2 times the background size. For a
     * 500 px background: 600 x 600, center 300, clockR 250, and clockRect spans 32.5 to 567.5, a
     * radius of 1.07 clockR.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        clockWidth = mBackground.getWidth();
        clockHeight = mBackground.getHeight();
        width = (int) (clockWidth * 1.2f);
        height = (int) (clockHeight * 1.2f);

        int widthMode = MeasureSpec.EXACTLY;
        int widthSize = width;
        int heightMode = MeasureSpec.EXACTLY;
        int heightSize = height;

        int w = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
        int h = MeasureSpec.makeMeasureSpec(heightSize, heightMode);

        centerX = width / 2;
        centerY = height / 2;

        clockR = (double) clockWidth / 2;

        clockRect.set((float) (centerX - clockR - clockR * 0.07), (float) (centerY - clockR - clockR * 0.07),
                (float) (centerX + clockR + clockR * 0.07), (float) (centerY + clockR + clockR * 0.07));

        super.onMeasure(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // One reading per frame keeps the hands, the arcs and the ticker on the same instant.
        mCurrentTime.setTimeInMillis(System.currentTimeMillis());
        if (ticker != null) {
            tickerCheck(mCurrentTime.getTimeInMillis());
        }

        mSetButtonXOrig = width / 2 - mSetButton.getWidth() / 2;
        mSetButtonYOrig = height - mSetButton.getHeight();

        float bx = mSetButtonXOrig + mSetButton.getWidth() / 2.0f;
        float by = mSetButtonYOrig + mSetButton.getHeight() / 2.0f;

        // Angle between the hour hand and the button, counted clockwise. Example: at 3:00 the hour
        // angle is 90; with rotation 0 (button at 6 o'clock) the difference is 180 - 90 + 0 = 90.
        float _timeRotation = prettyAngle(getTimeRotation(Calendar.HOUR_OF_DAY));
        float _setRotation = prettyAngle(mSetButtonRotation);
        float _angleDiff = 180 - _timeRotation + _setRotation;

        _angleDiff = prettyAngle(_angleDiff);

        // This path is rebuilt each frame from the center to the button and along the same arc,
        // but it is not drawn below.
        mSleepTimeMarker.reset();
        mSleepTimeMarker.setLastPoint(centerX, centerY);
        mSleepTimeMarker.lineTo(bx, by);
        mSleepTimeMarker.arcTo(clockRect, 90, -_angleDiff);

        // In a canvas turned by the button angle, 90 degrees points at the button, and sweeping
        // minus the difference goes back counter-clockwise to the hour hand; in the 3:00 example,
        // a quarter arc from 6 to 3 o'clock.
        canvas.save();
        canvas.rotate(mSetButtonRotation, centerX, centerY);
        canvas.drawArc(clockRect, 90, -_angleDiff, false, mOuterCircle);
        canvas.restore();

        canvas.save();
        canvas.rotate(mSetButtonRotation, centerX, centerY);
        canvas.drawPath(mWakeDiffPath, mRedBackground);

        // The red phase arc sits on a ring 4 percent of clockR outside the white arc, starting at
        // the button and sweeping counter-clockwise by wakeDiff degrees, that is earlier than the
        // wake-up time.
        RectF arcRectF = new RectF(
                (float) (clockRect.left - clockR * 0.04),
                (float) (clockRect.top - clockR * 0.04),
                (float) (clockRect.right + clockR * 0.04),
                (float) (clockRect.bottom + clockR * 0.04)
        );
        canvas.drawArc(arcRectF, 90, -(float) wakeDiff, false, mRedBackground);
        canvas.restore();

        canvas.drawBitmap(mBackground, (width - clockWidth) / 2, (height - clockHeight) / 2, mAntialias);
        canvas.save();
        // Each hand bitmap is placed so it hangs downward from the center, hence the extra 180
        // degrees to point it at 12 when the time angle is 0.
        canvas.rotate(180 + getTimeRotation(Calendar.HOUR_OF_DAY), centerX, centerY);
        canvas.drawBitmap(mHandHour, centerX - mHandHour.getWidth() / 2, centerY - mHandHour.getWidth() / 2,
                mHandPaint);
        canvas.restore();
        canvas.save();
        canvas.rotate(180 + getTimeRotation(Calendar.MINUTE), centerX, centerY);
        canvas.drawBitmap(mHandMinute, centerX - mHandMinute.getWidth() / 2, centerY - mHandMinute.getWidth() / 2,
                mHandPaint);
        canvas.restore();
        canvas.save();
        canvas.rotate(180 + getTimeRotation(Calendar.SECOND), centerX, centerY);
        canvas.drawBitmap(mHandSecond, centerX - mHandSecond.getWidth() / 2, centerY - mHandSecond.getWidth() / 2,
                mHandPaint);
        canvas.restore();

        // The button bitmap is drawn at its unrotated spot at the bottom edge, and the canvas
        // rotation moves it around the rim.
        canvas.save();
        canvas.rotate(mSetButtonRotation, centerX, centerY);
        mSetButtonXOrig = width / 2 - mSetButton.getWidth() / 2;
        mSetButtonYOrig = height - mSetButton.getHeight();
        // Rotating the point straight below the center clockwise by the button angle: x = cx - r
        // sin, y = cy + r cos. At rotation 90 the button lies left of the center, at 9 o'clock.
        mSetButtonY = centerY + (float) Math.cos((float) Math.toRadians(mSetButtonRotation))
                * ((width - mSetButton.getWidth()) / 2);
        mSetButtonX = centerX - (float) Math.sin((float) Math.toRadians(mSetButtonRotation))
                * ((width - mSetButton.getWidth()) / 2);
        if (mSetButtonEnabled) {
            canvas.drawBitmap(mSetButton, mSetButtonXOrig, mSetButtonYOrig, mSetButtonPaint);
        }
        canvas.restore();

        if (mSetButtonLock) {
            // The wake-up string is always two parts joined by a colon, since it is built from a
            // US-locale HH:mm or hh:mm pattern.
            String[] time = getWakeUpTimeString().split(":");
            mTimeText.getTextBounds(":", 0, ":".length(), mBounds);

            // The colon is centered horizontally with its baseline a third of the text size below
            // the center; the hour is drawn ending at the colon's left edge and the minutes start
            // just to the right of it.
            mDelimiterPoint.set((int) (centerX - mTimeText.measureText(":") / 2),
                    (int) (centerY + mTimeText.getTextSize() / 3));
            canvas.drawText(":", mDelimiterPoint.x, mDelimiterPoint.y, mTimeText);
            canvas.drawText(time[0], mDelimiterPoint.x - mTimeText.measureText(time[0]), mDelimiterPoint.y, mTimeText);
            canvas.drawText(time[1], mDelimiterPoint.x + mTimeText.measureText(time[1]) / 5, mDelimiterPoint.y,
                    mTimeText);
        }
    }

    /**
     * Steps the overlay fade by 20 alpha every 10 ms: 0 up to 200 in ten steps when showing, 200
     * down to 0 when hiding, and the lock is released only once the alpha reaches 0. A mid-fade
     * change of showOverlay reverses the running chain on its next step.
     */
    private Runnable toogleClockVisibility = new Runnable() {

        @Override
        public void run() {

            if (showOverlay) {
                mSetButtonLock = true;
                mTimeTextBgCircle.setAlpha(mTimeTextBgCircle.getAlpha() + ALPHA_INC);
                mTimeText.setAlpha(ALPHA_FULL);

                invalidate();

                if (mTimeTextBgCircle.getAlpha() < MAX_ALPHA) {
                    mHandler.postDelayed(this, ALPHA_DELAY_TIME);
                }
            } else {
                if (mTimeTextBgCircle.getAlpha() > MIN_ALPHA) {
                    mSetButtonLock = true;
                    mTimeTextBgCircle.setAlpha(mTimeTextBgCircle.getAlpha() - ALPHA_INC);
                    mTimeText.setAlpha(mTimeText.getAlpha() - ALPHA_INC);

                    invalidate();

                    if (mTimeTextBgCircle.getAlpha() > MIN_ALPHA) {
                        mHandler.postDelayed(this, ALPHA_DELAY_TIME);
                    } else {
                        mSetButtonLock = false;
                    }
                }

            }

        }
    };

    /**
     * Runs alongside the fade, hiding the hands at once when showing and restoring them when
     * hiding; it keeps reposting while the shared circle alpha is between its end values.
     */
    private Runnable toogleHourMinitesSecondsVisibility = new Runnable() {

        @Override
        public void run() {

            if (showOverlay) {
                mSetButtonLock = true;
                mHandPaint.setAlpha(0);

                invalidate();

                if (mTimeTextBgCircle.getAlpha() < MAX_ALPHA) {
                    mHandler.postDelayed(this, ALPHA_DELAY_TIME);
                }
            } else {
                if (mTimeTextBgCircle.getAlpha() > MIN_ALPHA) {
                    mSetButtonLock = true;
                    mHandPaint.setAlpha(ALPHA_FULL);

                    invalidate();

                    if (mTimeTextBgCircle.getAlpha() > MIN_ALPHA) {
                        mHandler.postDelayed(this, ALPHA_DELAY_TIME);
                    } else {
                        mSetButtonLock = false;
                    }
                }

            }

        }
    };

    /**
     * New runnables start only from a resting end state (alpha 0 to show, 200 to hide); during a
     * fade the chain already running sees the new showOverlay and turns around, so chains never
     * pile up.
     */
    private void toggleTimeOverlay(boolean show) {
        if (showOverlay != show) {
            showOverlay = show;

            if ((showOverlay && mTimeTextBgCircle.getAlpha() == MIN_ALPHA)
                    || (!showOverlay && mTimeTextBgCircle.getAlpha() == MAX_ALPHA)) {
                mHandler.postDelayed(toogleClockVisibility, 0);
                mHandler.postDelayed(toogleHourMinitesSecondsVisibility, 0);
            }
        }
    }

    /**
     * Stopping only clears the flag, and the running pulse ends by itself once its alpha is back
     * at 200; mSetButtonAlphaRunning stops a second chain from being started.
     */
    public void toggleStartIndicator(boolean show) {
        if (startIndication != show) {
            startIndication = show;

            if (startIndication && !mSetButtonAlphaRunning) {
                startHandler.post(startIndicator);
            }
        }
    }

    /**
     * Moves an angle into 0 to 360 by whole turns, leaving 360 itself unchanged. Examples: -30
     * becomes 330, and 725 becomes 365 and then 5.
     */
    private float prettyAngle(float a) {
        if (a > 360)
            a = prettyAngle(a - 360);
        else if (a < 0)
            a = prettyAngle(a + 360);
        return a;
    }

    /**
     * Starting from the paint's 255, the alpha first drops by 15 every 20 ms until it is at or
     * below 150, then climbs again.
     */
    private Runnable startIndicator = new Runnable() {

        @Override
        public void run() {
            mSetButtonAlpha = mSetButtonPaint.getAlpha();
            // Pulses between 150 and 200 in steps of 15, nudging the button by 1° per step. The
            // nudges add up in mSetButtonRotationOffset and are undone when the pulse stops.
            if (mSetButtonAlpha >= MAX_ALPHA) {
                mSetButtonAlphaGrow = false;
            } else if (mSetButtonAlpha <= ALPHA_HALF) {
                mSetButtonAlphaGrow = true;
            }
            if (!startIndication && mSetButtonAlpha >= MAX_ALPHA) {
                mSetButtonAlphaRunning = false;
                mSetButtonRotation -= mSetButtonRotationOffset;
                mSetButtonRotationOffset = 0;
                invalidate();
            } else {
                if (mSetButtonAlphaGrow) {
                    mSetButtonAlpha += BUTTON_ALPHA_INC;
                    mSetButtonRotation += BUTTON_ROTATION_INC;
                    mSetButtonRotationOffset += BUTTON_ROTATION_INC;
                } else {
                    mSetButtonAlpha -= BUTTON_ALPHA_INC;
                    mSetButtonRotation -= BUTTON_ROTATION_INC;
                    mSetButtonRotationOffset -= BUTTON_ROTATION_INC;
                }

                mSetButtonPaint.setAlpha(mSetButtonAlpha);
                mSetButtonAlphaRunning = true;
                invalidate();
                startHandler.postDelayed(this, ALPHA_DELAY_TIME * 2);
            }
        }
    };

    /**
     * The argument is a Calendar field constant. The hour angle adds half a degree per minute, so
     * 14:30 gives 2*30 + 15 = 75; minutes and seconds give 6 degrees per unit with no fractional
     * sweep. Any other field yields 0.
     */
    private float getTimeRotation(int hour) {
        int timeValue = mCurrentTime.get(hour);
        float _rotation = 0;

        switch (hour) {
            case Calendar.HOUR_OF_DAY:
                if (timeValue > 12)
                    timeValue -= 12;
                _rotation = (timeValue) * HOUR_FRACTION + mCurrentTime.get(Calendar.MINUTE) * 0.5f;
                break;
            case Calendar.MINUTE:
            case Calendar.SECOND:
                _rotation = (timeValue) * (6);
                break;
        }

        return _rotation;
    }

    /**
     * A 30-minute phase gives a 15-degree arc, since the dial covers 720 minutes in 360 degrees;
     * the new arc shows at the next redraw.
     */
    public void setWakeDiff(int min) {
        wakeDiff = min * 0.5;
    }

    private float getSetButtonRotation() {
        return prettyAngle(mSetButtonRotation + 180);
    }

    /**
     * Takes a clock angle with 0 at 12 o'clock, as produced by the drag code, and stores it in the
     * button's 6 o'clock based frame. The View's own rotation is not changed, since super is not
     * called.
     */
    @Override
    public void setRotation(float a) {
        mSetButtonRotation = a - 180;
        mSetButtonRotationOffset = 0;
    }

    /**
     * Runs once at once, so the first invalidate is immediate, and the runnable then keeps itself
     * going.
     */
    public void startClock() {
        mRunning = true;
        clock.run();
    }

    /**
     * The pending run still invalidates once and then does not repost.
     */
    public void stopClock() {
        mRunning = false;
    }

    /**
     * Reposts to land on the next whole second: at a clock time ending in 345 ms the delay is 655
     * ms, so the second hand moves right on the boundary.
     */
    private Runnable clock = new Runnable() {

        @Override
        public void run() {
            invalidate();
            if (mRunning) {
                long now = System.currentTimeMillis();
                long delay = 1000 - now % 1000;

                mClockHandler.postDelayed(this, delay);
            }
        }
    };

    /**
     * The button center comes from the last onDraw, so hits track the drawn position.
     */
    public boolean wasSetButtonTouched(float x, float y) {
        // The margin scales the button's size. With a margin of 0.5, a touch within half the
        // button's width and height of its center counts.
        return Math.abs(x - mSetButtonX) < mSetButton.getWidth() * mSetButtonTouchMargin
                && Math.abs(y - mSetButtonY) < mSetButton.getHeight() * mSetButtonTouchMargin;
    }

    /**
     * Returns the clockwise angle from 12 o'clock, from -180 to 180, since dy is flipped to point
     * up: a touch right of the center gives 90, and one straight below gives 180.
     */
    private double getTouchAngle(float x, float y) {
        float dx = x - centerX;
        float dy = centerY - y;

        return Math.toDegrees(Math.atan2(dx, dy));
    }

    /**
     * Rounds the clock angle up to the next 5-minute step and returns it as the next whole hour
     * plus zero or negative minutes. Example: 76 degrees gives hour ceil(2.53) = 3 and minutes
     * (int)(-14 / 2.5) * 5 = -25, which the lenient Calendar.set in the callers turns into 2:35.
     */
    public int[] getWakeUpTime() {
        float rotation = getSetButtonRotation();

        int hour = (int) Math.ceil(rotation / (30.0f));

        int min = (int) ((rotation - hour * 30) / MIN_FRACTION) * 5;

        if (debug) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            c.add(Calendar.MINUTE, 1);

            hour = c.get(Calendar.HOUR);
            min = c.get(Calendar.MINUTE);
        }

        return new int[]{hour, min};
    }

    /**
     * Places the time in the current AM or PM half of today and moves it 12 hours later if that is
     * already past, so the result is never before now. At 14:10, hour 1 becomes 13:00 and so rolls
     * to 01:00 AM, giving {1, 0, AM}.
     */
    public int[] getWakeUpTimeAMPM() {
        int[] time = this.getWakeUpTime();
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());

        Calendar alarmTime = Calendar.getInstance();
        alarmTime.setTimeInMillis(System.currentTimeMillis());
        alarmTime.set(Calendar.AM_PM, now.get(Calendar.AM_PM));
        alarmTime.set(Calendar.HOUR, time[0]);
        alarmTime.set(Calendar.MINUTE, time[1]);
        alarmTime.set(Calendar.SECOND, 0);
        alarmTime.set(Calendar.MILLISECOND, 0);

        if (alarmTime.getTimeInMillis() < now.getTimeInMillis()) {
            alarmTime.add(Calendar.AM_PM, 1);
        }

        return new int[]{alarmTime.get(Calendar.HOUR), alarmTime.get(Calendar.MINUTE), alarmTime.get(Calendar.AM_PM)};

    }

    /**
     * Same placement and roll-forward as getWakeUpTimeAMPM, returned as epoch milliseconds.
     */
    public long getWakeUpTimeMillis() {
        int[] time = this.getWakeUpTime();
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());

        Calendar alarmTime = Calendar.getInstance();
        alarmTime.setTimeInMillis(System.currentTimeMillis());
        alarmTime.set(Calendar.AM_PM, now.get(Calendar.AM_PM));
        alarmTime.set(Calendar.HOUR, time[0]);
        alarmTime.set(Calendar.MINUTE, time[1]);
        alarmTime.set(Calendar.SECOND, 0);
        alarmTime.set(Calendar.MILLISECOND, 0);

        if (alarmTime.getTimeInMillis() < now.getTimeInMillis()) {
            alarmTime.add(Calendar.AM_PM, 1);
        }

        return alarmTime.getTimeInMillis();
    }

    /**
     * Milliseconds from now until the wake-up time, using the same placement and roll-forward.
     */
    public long getSleepTimeMillis() {
        int[] time = this.getWakeUpTime();
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());

        Calendar alarmTime = Calendar.getInstance();
        alarmTime.setTimeInMillis(System.currentTimeMillis());
        alarmTime.set(Calendar.AM_PM, now.get(Calendar.AM_PM));
        alarmTime.set(Calendar.HOUR, time[0]);
        alarmTime.set(Calendar.MINUTE, time[1]);
        alarmTime.set(Calendar.SECOND, 0);
        alarmTime.set(Calendar.MILLISECOND, 0);

        if (alarmTime.getTimeInMillis() < now.getTimeInMillis()) {
            alarmTime.add(Calendar.AM_PM, 1);

        }
        return alarmTime.getTimeInMillis() - now.getTimeInMillis();
    }

    public void setSetButtonEnabled(boolean enabled) {
        mSetButtonEnabled = enabled;
    }

    public boolean getSetBurronEnabled() {
        return mSetButtonEnabled;
    }

    /**
     * Integer split of the remaining time: 35,400,000 ms gives 9 hours, 50 minutes and 0 seconds.
     */
    public int[] getSleepTime() {
        long timeDiff = getSleepTimeMillis();

        int hours = (int) (timeDiff / 3600000L);
        int minutes = (int) ((timeDiff - hours * 3600000L) / 60000L);
        int seconds = (int) ((timeDiff - hours * 3600000L - minutes * 60000L) / 1000L);

        return new int[]{hours, minutes, seconds};
    }

    /**
     * Under a minute it shows seconds like "45s", or "00:00" when showSeconds is false; otherwise
     * hours and minutes, with seconds dropped. Example: 125 minutes gives "02:05".
     */
    public String getSleepTimeString(boolean showSeconds) {
        String timeDiffString;

        int[] sleepTime = this.getSleepTime();

        int hours = sleepTime[0];
        int minutes = sleepTime[1];
        int seconds = sleepTime[2];

        if (hours == 0 && minutes == 0) {
            if (showSeconds) {
                timeDiffString = String.format("%02ds", seconds);
            } else {
                timeDiffString = "00:00";
            }
        } else {
            if (hours == 0 && minutes > 0 && hours < 10) {
                timeDiffString = String.format("00:%02d", minutes);
            } else if (hours == 0 && minutes > 0) {
                timeDiffString = String.format("00:%02d", minutes);
            } else {
                timeDiffString = String.format("%02d:%02d", hours, minutes);
            }
        }

        return timeDiffString;
    }

    /**
     * AM_PM is not set here, so the Calendar keeps the current half, as in the other getters. US
     * locale keeps ASCII digits and the colon that onDraw splits on; the 12-hour pattern has no
     * AM/PM marker.
     */
    public String getWakeUpTimeString() {
        int[] parts = getWakeUpTime();
        String rv;

        long nowMillis = System.currentTimeMillis();

        Calendar alarmTime = Calendar.getInstance();
        alarmTime.setTimeInMillis(nowMillis);
        alarmTime.set(Calendar.HOUR, parts[0]);
        alarmTime.set(Calendar.MINUTE, parts[1]);
        alarmTime.set(Calendar.SECOND, 0);
        alarmTime.set(Calendar.MILLISECOND, 0);

        if (alarmTime.getTimeInMillis() < nowMillis) {
            alarmTime.add(Calendar.AM_PM, 1);
        }

        if (DateFormat.is24HourFormat(getContext())) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.US);
            rv = simpleDateFormat.format(alarmTime.getTime());
        } else {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm", Locale.US);
            rv = simpleDateFormat.format(alarmTime.getTime());
        }


        return rv;
    }

    /**
     * With a phase of 30 minutes and a wake-up at 07:00, the text shows the window 06:30 to 07:00;
     * a phase of 0 or less uses the single-time format. A null profile falls back to 30 minutes.
     */
    public String getWakeUpDescriptionString(UserProfile userProfile) {
        int[] wakeUpTimeParts = getWakeUpTime();
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());

        Calendar alarmTime = Calendar.getInstance();
        alarmTime.setTimeInMillis(System.currentTimeMillis());
        alarmTime.set(Calendar.AM_PM, now.get(Calendar.AM_PM));
        alarmTime.set(Calendar.HOUR, wakeUpTimeParts[0]);
        alarmTime.set(Calendar.MINUTE, wakeUpTimeParts[1]);
        alarmTime.set(Calendar.SECOND, 0);
        alarmTime.set(Calendar.MILLISECOND, 0);

        if (alarmTime.getTimeInMillis() < now.getTimeInMillis()) {
            alarmTime.add(Calendar.AM_PM, 1);
            Log.i("AlarmManager", "am/pm roll");
        }

        long wakeupPhaseMinutes;

        if (userProfile == null) {
            wakeupPhaseMinutes = 30;
        } else {
            wakeupPhaseMinutes = userProfile.getWakeUpPhase(30);
        }

        // Phase minutes converted to milliseconds: 30 gives 1,800,000.
        long millisDiff = wakeupPhaseMinutes * 60 * 1000;
        long wakeUpTimeAsMillis = alarmTime.getTimeInMillis();

        SimpleDateFormat simpleDateFormat;

        // Unlike getWakeUpTimeString, this uses the default locale and adds the AM/PM marker in
        // 12-hour mode.
        if (DateFormat.is24HourFormat(getContext())) {
            simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        } else {
            simpleDateFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        }

        String descriptionString;

        Resources resources = mContext.getResources();

        if (wakeupPhaseMinutes <= 0) {
            descriptionString = resources.getString(R.string.clock_sleep_time_alarm_set_to_format,
                    simpleDateFormat.format(wakeUpTimeAsMillis)
            );
        } else {
            descriptionString = resources.getString(R.string.clock_sleep_time_alarm_set_between_format, wakeupPhaseMinutes,
                    simpleDateFormat.format(wakeUpTimeAsMillis - millisDiff),
                    simpleDateFormat.format(wakeUpTimeAsMillis));
        }

        return descriptionString;
    }

    /**
     * Handles nothing while the button is disabled. The lock turns on only when the posted fade
     * runs, so moves right after the press are ignored until then.
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        boolean rv = false;

        if (mSetButtonEnabled) {
            if (event.getPointerCount() > 0) {
                lastX = event.getX();
                lastY = event.getY();
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN && wasSetButtonTouched(lastX, lastY) && !mSetButtonLock) {
                toggleTimeOverlay(true);
                rv = true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                toggleTimeOverlay(false);
                rv = true;
            } else if (mSetButtonLock) {
                float newAngle = (float) getTouchAngle(lastX, lastY);
                newAngle = prettyAngle(newAngle);
                // The angle advances by whole 2.5-degree steps toward the finger: from 90 to a
                // touch at 96.3, (6.3 / 2.5) truncates to 2, so the new angle is 95, which is 5
                // minutes per step.
                if (newAngle >= lastAngle + timeChangeTreshold || newAngle <= lastAngle - timeChangeTreshold) {
                    lastAngle = (float) (lastAngle + (int) ((newAngle - lastAngle) / timeChangeTreshold)
                            * timeChangeTreshold);
                    setRotation(lastAngle);
                    invalidate();

                    // The listener gets the normalized 12-hour time and the same string that
                    // onDraw shows.
                    int[] time = getWakeUpTimeAMPM();
                    if (listener != null) {
                        listener.timeChanged(time[0], time[1], time[2], this.getWakeUpTimeString());
                    }
                }
                rv = true;
            }
        }

        return rv;
    }

    public void setOnTimeChangedListener(OnTimeChanged listener) {
        this.listener = listener;
    }

    public void setTicker(Ticker ticker) {
        this.ticker = ticker;
    }

    /**
     * The hour is taken as on the dial, so 13 to 23 map to 1 to 11 while 0 and 12 stay as they
     * are. Each unit whose value changed since the last check fires its callback.
     */
    private void tickerCheck(long millis) {
        if (tickerCal == null) {
            tickerCal = Calendar.getInstance();
        }
        tickerCal.setTimeInMillis(millis);

        int hrs = tickerCal.get(Calendar.HOUR_OF_DAY);
        if (hrs > 12)
            hrs -= 12;
        int min = tickerCal.get(Calendar.MINUTE);
        int sec = tickerCal.get(Calendar.SECOND);

        if (hrs != tickerHrs) {
            tickerHrs = hrs;
            ticker.hourTicker(hrs);
        }
        if (min != tickerMin) {
            tickerMin = min;
            ticker.minuteTicker(min);
        }
        if (sec != tickerSec) {
            tickerSec = sec;
            ticker.secondTicker(sec);
        }
    }

    /**
     * commit writes synchronously on the calling thread.
     */
    public void saveState() {
        final SharedPreferences prefs = getContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
        prefs.edit()
                .putFloat(PREF_SET_ROTATION, mSetButtonRotation)
                .commit();
    }

    /**
     * Without a saved value the rotation stays 0, which puts the button at 6 o'clock and the
     * wake-up time at 6:00.
     */
    public void restoreState() {
        final SharedPreferences prefs = getContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
        if (prefs.contains(PREF_SET_ROTATION))
            mSetButtonRotation = prefs.getFloat(PREF_SET_ROTATION, 0);
    }

    /**
     * Sets the phase arc from the profile and starts the one-second redraw loop.
     */
    @Override
    public void onRetrieved(UserProfile userProfile) {
        mUserProfile = userProfile;
        this.setWakeDiff(userProfile.getWakeUpPhase(30));
        this.startClock();
    }
}
