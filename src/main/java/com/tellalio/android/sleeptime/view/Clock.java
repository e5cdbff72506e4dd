/*
 * A custom Android view that draws an analog clock and a set button on its rim; dragging the
 * button picks a wake-up time. A self-rescheduling runnable redraws the view at each second
 * boundary. onDraw reads the current time, fires Ticker callbacks on change, and paints the sleep
 * and wake-diff sectors, the bitmaps and, while the button is held, a fading overlay with the
 * chosen time. setButtonRotation is the shared state: touch sets it in 2.5-degree steps, saveState
 * and restoreState persist it, and the wake-up and sleep getters place the 12-hour time it encodes
 * in the current or next half-day.
 */
package com.tellalio.android.sleeptime.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.tellalio.android.sleeptime.R;
import com.tellalio.android.sleeptime.storage.PrefManager;
import com.tellalio.android.sleeptime.util.Log;

import java.util.Calendar;

/**
 * View containing clock
 */
public class Clock extends View implements View.OnTouchListener{

	/**
	 * Key and private preferences file under which saveState stores the set button rotation for
	 * restoreState.
	 */
	private final static String PREF_SET_ROTATION = "setButtonRotation"; 
	
	private final static String LOG_TAG = "Clock";
	private static final String PREF = "clock_preferences";

	private Bitmap background, hand_hour, hand_minute, hand_second, set_button, hand_alarm;
	private Paint antialias, handPaint, bg_light, bg_dark, bg_red, timeText, timeTextBgCircle, setButtonPaint;
	private Path sleepTimeMarker, wakeDiffP;
	private Rect bounds;
	private Point delimiterPos;
    private RectF clockRect;
    private Calendar currentTime;

	private boolean dayMode = true;
	
	private int width = 0;
	private int height = 0;

	private int clockWidth = 0;
	private int clockHeight = 0;
	/**
	 * Dial radius in pixels, half the background bitmap width; clockRect is inset from it by 10%.
	 */
	private double clockR;
	
	private int centerX = 0;
	private int centerY = 0;

	/**
	 * Degrees clockwise from 6 o'clock, because the button bitmap is drawn at the bottom and the
	 * canvas is rotated by this value. The dial angle from 12 o'clock is this plus 180.
	 */
	private float setButtonRotation = 0;
	/**
	 * The plain X and Y fields hold the button centre on screen after rotation and are used for
	 * hit tests. The Orig fields hold the unrotated top-left corner used for drawing.
	 */
	private float setButtonX = 0, setButtonXOrig = 0;
	private float setButtonY = 0, setButtonYOrig = 0;

	private Handler handler = new Handler();

	/**
	 * Target state of the overlay fade; the runnable below reads it on every step, so flipping it
	 * mid-fade reverses the direction.
	 */
	private boolean showOverlay = false;
	
	/**
	 * Fades the overlay circle and text in 20-alpha steps every 10 ms, so 0 to 200 takes ten
	 * steps. setButtonLock stays true while the overlay is visible or fading and is cleared only
	 * when the fade-out reaches alpha 0.
	 */
	private Runnable toogleClockVisibility = new Runnable() {
		
		@Override
		public void run() {
			if (showOverlay) {				
				setButtonLock = true;
				timeTextBgCircle.setAlpha(timeTextBgCircle.getAlpha()+20);
				timeText.setAlpha(timeText.getAlpha()+20);
				Log.v(LOG_TAG, "showOverlay = true");
				Log.v(LOG_TAG, "alpha: " + timeTextBgCircle.getAlpha());
				invalidate();
				if (timeTextBgCircle.getAlpha()<200)
					handler.postDelayed(this, 10);
			}
			else {
				if (timeTextBgCircle.getAlpha()>0) {
					setButtonLock = true;
					timeTextBgCircle.setAlpha(timeTextBgCircle.getAlpha()-20);
					timeText.setAlpha(timeText.getAlpha()-20);					
					Log.v(LOG_TAG, "showOverlay = false");
					Log.v(LOG_TAG, "alpha: " + timeTextBgCircle.getAlpha());
					invalidate();
					if (timeTextBgCircle.getAlpha()>0) 
						handler.postDelayed(this, 10);
					else
						setButtonLock = false;
			    }
			}			
		}
		};
		
	/**
	 * Drives the pulsing start indication on the set button, separately from the overlay fade
	 * handler.
	 */
	private Handler startHandler = new Handler();
	private boolean startIndication = false;
	private boolean setAlphaGrow = false;
	private int setButtonAlpha = 0;
	private boolean setButtonAlphaRunning = false;
	
	/**
	 * Pulses the button alpha between 255 and 150 by 15 per 25 ms step, nudging the rotation by 1
	 * degree per step. From 255 it takes 7 steps down and 7 up, so each full cycle returns the
	 * rotation to where it started.
	 */
	private Runnable startIndicator = new Runnable() {
		
		@Override
		public void run() {
			setButtonAlpha = setButtonPaint.getAlpha();
			if (setButtonAlpha>=255)
				setAlphaGrow = false;
			else if (setButtonAlpha<=150)
				setAlphaGrow = true;
			// After the indication is switched off, it keeps running until alpha is back at 255,
			// so the button ends fully opaque and unrotated.
			if (startIndication || setButtonAlpha<255) {		
				if (setAlphaGrow) {
					setButtonAlpha+=15;
					setButtonRotation+=1;
				}
				else {
					setButtonAlpha-=15;
					setButtonRotation-=1;
				}
				setButtonPaint.setAlpha(setButtonAlpha);
				setButtonAlphaRunning = true;
				invalidate();
				startHandler.postDelayed(this, 25);				
			}
			else
				setButtonAlphaRunning = false;
		}
	};
	
	/**
	 * Alarm phase expressed in degrees of hour-hand travel; see setWakeDiff.
	 */
	private double wakeDiff = 0;
	private boolean running = false;

	private Handler h = new Handler();

	/**
	 * runnable that redraws the clock every second
	 */
	private Runnable clock = new Runnable() {

		@Override
		public void run() {

			// Invalidates even when not running, so the last pending tick after stopClock still
			// produces one final redraw.
			invalidate();

			if (running) {

				/* prepare timer to tick on second */
				long millis = System.currentTimeMillis() % 1000;
				// Aligns the next tick with the start of a second, e.g. at 340 ms past the second
				// it waits 660 ms.
				long nextTick = (1000 - millis);
				h.postDelayed(this, nextTick);
			}
		}
	};

	/* touch stuff */
	private float setTouchMargin = 0.5f;
	private boolean debug = false;
	private boolean setButtonEnabled = true;
	private StringBuilder wakeUpTimeBuilder = new StringBuilder();

	/**
	 * True while the time overlay is shown or fading. Drag rotation and overlay drawing depend on
	 * it, and a new ACTION_DOWN is ignored while it is set.
	 */
	private boolean setButtonLock = false;
	/**
	 * Last quantized touch angle in dial degrees; the button only moves when the finger is at
	 * least one threshold away from it.
	 */
	private float lastAngle = 0;
	/**
	 * 2.5 degrees of dial is 5 minutes on the hour scale, the resolution of the wake-up time.
	 */
	private double timeChangeTreshold = 2.5;
	private float setButtonStartAngle = 0;

	/**
	 * Callback that triggers events when number of hours, minutes or seconds
	 * changes. To respond to such events an anonymous ticker should be created
	 * and assigned to this clock's ticker.
	 */
	public static abstract class Ticker {

		/**
		 * This method is called when the hour changes
		 * 
		 * @param hours
		 */
		public abstract void hourTicker(int hours);

		/**
		 * This method is called when the minute changes
		 * 
		 * @param minutes
		 */
		public abstract void minuteTicker(int minutes);

		/**
		 * This method is called when the second changes
		 * 
		 * @param seconds
		 */
		public abstract void secondTicker(int seconds);

	}

	/**
	 * amPmIndex is the Calendar.AM_PM value of the next occurrence of the chosen time, 0 for AM
	 * and 1 for PM.
	 */
	public static abstract class OnTimeChanged {

		public abstract void timeChanged(int hour, int minute, int amPmIndex, String formated);

	}

	/**
	 * This field, not the onTouch method of the class, is the listener registered in init.
	 */
	private View.OnTouchListener onTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (!setButtonEnabled)
				return false;

			lastX = event.getX();
			lastY = event.getY();
			
			// A drag begins only on a press inside the button while no overlay fade is active. The
			// fade-in then sets setButtonLock, which enables the rotation branch below.
			if (event.getAction() == MotionEvent.ACTION_DOWN && wasSetButtonTouched(lastX, lastY) && setButtonLock!=true) {
				toggleTimeOverlay(true);
				setButtonStartAngle = prettyAngle((float)getTouchAngle(lastX, lastY));
			}
			else if (event.getAction() == MotionEvent.ACTION_UP) {		
				toggleTimeOverlay(false);
				setButtonStartAngle = 0;
			}		
			else if (setButtonLock){
				float angle = (float)getTouchAngle(lastX, lastY);
			
				float newAngle = prettyAngle(angle);
				
				if (newAngle>=lastAngle+timeChangeTreshold || newAngle<=lastAngle-timeChangeTreshold) {
					// Snaps to whole threshold steps. From lastAngle 90, a touch at 97.6 gives
					// int(7.6/2.5)=3 steps, so lastAngle becomes 97.5, which getWakeUpTime reads
					// as 3:15.
					lastAngle += timeChangeTreshold * (int)((newAngle-lastAngle)/timeChangeTreshold);
					setRotation(lastAngle);
					invalidate();
					int[] wakeTime = getWakeUpTimeAMPM();
					if (listener!=null)
					    listener.timeChanged(wakeTime[0], wakeTime[1], wakeTime[2], getWakeUpTimeString());
				}							
			}
			// Consuming every event keeps the following MOVE and UP events coming to this
			// listener.
			return true;
		}

	};

	/**
	 * Callback assigned to this clock's ticker which handles events triggered
	 * by ticker
	 */
	private Ticker ticker;

	private float lastX;

	private float lastY;

	private OnTimeChanged listener;
	
	public Clock(Context context) {
		super(context, null, 0);
		init();
	}

	public Clock(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		init();
	}

	public Clock(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Initialize resources
	 */
	private void init() {

		// Runs before anything is drawn so a saved button rotation is in place for the first
		// frame.
		restoreState();
		background = BitmapFactory.decodeResource(getResources(), R.drawable.clock_bg);
		hand_hour = BitmapFactory.decodeResource(getResources(), R.drawable.hand_hour);
		hand_minute = BitmapFactory.decodeResource(getResources(), R.drawable.hand_minute);
		hand_second = BitmapFactory.decodeResource(getResources(), R.drawable.hand_second);
		hand_alarm = BitmapFactory.decodeResource(getResources(), R.drawable.hand_alarm);
		set_button = BitmapFactory.decodeResource(getResources(), R.drawable.set_button);

		antialias = new Paint();
		antialias.setAntiAlias(true);
		antialias.setFilterBitmap(true);

        handPaint = new Paint();
        handPaint.setAntiAlias(true);
        handPaint.setFilterBitmap(true);
        
		bg_light = new Paint();
		bg_light.setColor(getResources().getColor(R.color.clock_bg_light));
		
		bg_dark = new Paint();
		bg_dark.setColor(getResources().getColor(R.color.clock_bg_dark));
		bg_dark.setAntiAlias(true);
		
		bg_red = new Paint();
		bg_red.setColor(getResources().getColor(R.color.clock_wakeup_time));
		bg_red.setAntiAlias(true);
		
		int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
		timeText = new Paint();
		timeText.setAntiAlias(true);
		timeText.setTextSize(textSize);  	
		timeText.setColor(Color.LTGRAY);
		timeText.setAlpha(0);
		timeText.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
		timeText.setFakeBoldText(true);
		
		timeTextBgCircle = new Paint();
		timeTextBgCircle.setAntiAlias(true);
		timeTextBgCircle.setColor(Color.BLACK);
		timeTextBgCircle.setAlpha(0);
		
		setButtonPaint = new Paint();
		setButtonPaint.setAntiAlias(true);
		setButtonPaint.setFilterBitmap(true);
		setButtonPaint.setAlpha(255);
		
		sleepTimeMarker = new Path();
		wakeDiffP = new Path();
		bounds = new Rect();
		delimiterPos = new Point();
		clockRect = new RectF();
		currentTime = Calendar.getInstance();
		
		setOnTouchListener(onTouchListener);

		// Setup alarm phase
		if (!PrefManager.isInitialized()) {
			PrefManager.init(getContext());
		}
		// Reads the alarm phase in minutes, defaulting to 30, after making sure PrefManager has
		// been initialized.
		setWakeDiff(PrefManager.getInt("pref_alarm_phase", 30));
		// The clock starts ticking as soon as the view is constructed.
		startClock();
	}

	/**
	 * Measure view
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Ignores the parent's measure specs; the size comes only from the background bitmap.
		clockWidth = background.getWidth();
		clockHeight = background.getHeight();
		
		// Enlarge view by 20%
		width = (int)(clockWidth * 1.2f);
		// The extra 20% leaves room outside the dial for the set button. For a 500 px background
		// the view is 600 px, with its centre at 300.
		height = (int)(clockHeight * 1.2f);

		widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

		centerX = width / 2;
		centerY = height / 2;
		
		clockR = clockWidth/2.0;
		// An inset of 10% of the radius matches the 0.9 radius of the base circle. With clockR 250
		// and centre 300, the rect spans 75 to 525.
		clockRect.set((float)(centerX - clockR + (clockR*0.1)), (float)(centerY - clockR + (clockR*0.1)), 
				      (float)(centerX + clockR - (clockR*0.1)), (float)(centerY + clockR  - (clockR*0.1)));

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Draw view
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		// Every hand and the ticker use this single reading, so all of them agree within one
		// frame.
		currentTime.setTimeInMillis(System.currentTimeMillis());
		
		/* check if ticker has new values */
		if (ticker != null) {
			tickerCheck(currentTime.getTimeInMillis());
		}

		/* draw clock base */
        canvas.drawCircle(centerX, centerY, clockWidth/2*0.9f, bg_light);

        setButtonXOrig = (width / 2) - (set_button.getWidth() / 2);
		setButtonYOrig = height - set_button.getHeight();
		
		float bx = setButtonXOrig + set_button.getWidth()/2.0f;
		float by = setButtonYOrig + set_button.getHeight()/2.0f;
		
		// draw sleep time marker 
		float _timeRotation = prettyAngle(getTimeRotation(Calendar.HOUR_OF_DAY));
		float _setRotation = prettyAngle(setButtonRotation);
		// Degrees from the hour hand clockwise to the button. Example: hour hand at 330 (11
		// o'clock) and button at 210 (7 o'clock) give 240.
		float _angleDiff = prettyAngle(180-_timeRotation+_setRotation);
		sleepTimeMarker.reset();		
		sleepTimeMarker.setLastPoint(centerX, centerY);
		sleepTimeMarker.lineTo(bx, by);
		// Angle 90 is the bottom of the oval, where the unrotated button sits. The negative sweep
		// runs counterclockwise from the button back to the hour hand before the canvas rotation
		// is applied.
		sleepTimeMarker.arcTo(clockRect, 90, -_angleDiff);
		
		canvas.save();
		canvas.rotate(setButtonRotation, centerX, centerY);
		canvas.drawPath(sleepTimeMarker, bg_dark);
		canvas.restore();
		
		// draw wake up diff marker
		wakeDiffP.reset();
		wakeDiffP.setLastPoint(centerX, centerY);
		wakeDiffP.moveTo(centerX, centerY);
		wakeDiffP.lineTo(bx, by);
		// A red sector of wakeDiff degrees just before the wake time, covering the alarm phase on
		// the hour scale.
		wakeDiffP.arcTo(clockRect, 90, -(float)wakeDiff);
		wakeDiffP.lineTo(centerX, centerY);
		
		canvas.save();
		canvas.rotate(setButtonRotation, centerX, centerY);
		canvas.drawPath(wakeDiffP, bg_red);
		canvas.restore();

		/* draw background */
		canvas.drawBitmap(background, (width - clockWidth) / 2, (height - clockHeight) / 2, antialias);

		/* draw alarm hand */
		canvas.save();
		canvas.rotate(setButtonRotation, centerX, centerY);
		canvas.drawBitmap(hand_alarm, centerX - hand_alarm.getWidth()/2, centerY - hand_alarm.getWidth()/2, handPaint);
		canvas.restore();
		
		/* draw hour hand */
        canvas.save();
		// A zero rotation points these bitmaps at 6 o'clock, the same base as the alarm hand and
		// the button, so the time hands add 180 to their angle from 12.
		canvas.rotate(180 + getTimeRotation(Calendar.HOUR_OF_DAY), centerX, centerY);
		canvas.drawBitmap(hand_hour, centerX - hand_hour.getWidth()/2, centerY - hand_hour.getWidth()/2, antialias);
		canvas.restore();

		/* draw minute hand */
		canvas.save();
		canvas.rotate(180 + getTimeRotation(Calendar.MINUTE), centerX, centerY);
		canvas.drawBitmap(hand_minute, centerX - hand_minute.getWidth()/2, centerY - hand_minute.getWidth()/2, antialias);
		canvas.restore();

		/* draw second hand */
		canvas.save();
		canvas.rotate(180 + getTimeRotation(Calendar.SECOND), centerX, centerY);
		canvas.drawBitmap(hand_second, centerX - hand_second.getWidth()/2, centerY - hand_second.getWidth()/2, handPaint);
		canvas.restore();

		/* draw set button */
		canvas.save();
		canvas.rotate(setButtonRotation, centerX, centerY);
		setButtonXOrig = (width / 2) - (set_button.getWidth() / 2);
		setButtonYOrig = height - set_button.getHeight();
		// Rotates the bottom rim point by setButtonRotation around the centre, at radius (width -
		// button width)/2, to find where the button appears on screen. At rotation 0 it sits at
		// the bottom; at 90 it sits at the left.
		setButtonY = centerY + FloatMath.cos((float) Math.toRadians(setButtonRotation)) * ((width - set_button.getWidth()) / 2);
		setButtonX = centerX - FloatMath.sin((float) Math.toRadians(setButtonRotation)) * ((width - set_button.getWidth()) / 2);
		if (setButtonEnabled)
			canvas.drawBitmap(set_button, setButtonXOrig, setButtonYOrig, setButtonPaint);
		
		canvas.restore();

		if (setButtonLock) {
			canvas.drawCircle(centerX, centerY, clockWidth/2*0.75f, timeTextBgCircle);
			
			// The string is "H:MM" with a space-padded hour. The hour is drawn ending just left of
			// the colon, the minutes start to its right, and the baseline is lowered by a third of
			// the text size.
			String[] time = getWakeUpTimeString().split(":");
			
			timeText.getTextBounds(":", 0, 1, bounds);
			delimiterPos.set((int)(centerX - timeText.measureText(":")/2.0f), (int)(centerY+timeText.getTextSize()/3.0f));
			canvas.drawText(":", delimiterPos.x, delimiterPos.y, timeText);  
			canvas.drawText(time[0], delimiterPos.x-timeText.measureText(time[0]), delimiterPos.y, timeText);  
			canvas.drawText(time[1], delimiterPos.x+timeText.measureText(time[1])/2.0f, delimiterPos.y, timeText);  
		}
	}

	private void toggleTimeOverlay(boolean show) {
		if (showOverlay != show) {
			showOverlay = show;
			// A new fade is posted only from a resting alpha. While a fade is running it reverses
			// itself by reading showOverlay.
			if ((showOverlay && timeTextBgCircle.getAlpha()==0) || (!showOverlay && timeTextBgCircle.getAlpha()==200))  
				handler.postDelayed(toogleClockVisibility, 0);	
		}
	}
	
	public void toggleStartIndicator(boolean show) {
		if (startIndication != show) {
			startIndication = show; 
			Log.v(LOG_TAG, "startIndication: " + (startIndication?"true":"false"));
			// setButtonAlphaRunning prevents posting a second pulse loop while one is still
			// finishing.
			if (startIndication && setButtonAlphaRunning == false)
			    startHandler.post(startIndicator);		
		}
	}
	
	/**
	 * Brings an angle into 0..360 by adding or subtracting 360. For example, -30 becomes 330 and
	 * 725 becomes 5, while 360 itself is kept.
	 */
	private float prettyAngle(float uglyAngle) {
		if (uglyAngle>360)
			return prettyAngle(uglyAngle-360);
		if (uglyAngle<0)
			return prettyAngle(uglyAngle+360);
		return uglyAngle;
	}

	/**
	 * Get rotation in degrees for given Calendar unit
	 * 
	 * @param unit
	 *            calendat unit
	 * @return unit rotation in degrees
	 */
	private float getTimeRotation(int unit) {
		float rotation = 0;
		int unitNum = currentTime.get(unit);
		
		switch (unit) {
		case Calendar.HOUR_OF_DAY:
			if (unitNum> 12)
				unitNum = unitNum - 12;
			// 30 degrees per hour plus 0.5 per minute, so 14:30 maps to 2*30+15=75. Noon and
			// midnight behave differently: 12 gives 360, and 0 gives 0.
			rotation = unitNum * 30 + currentTime.get(Calendar.MINUTE) * 0.5f;
			break;
		case Calendar.MINUTE:
		case Calendar.SECOND:
			rotation = unitNum * 6;
			break;
		}

		return rotation;
	}

	public void setWakeDiff(int wakeDiffMin) {
		// The hour hand moves 0.5 degrees per minute, so the default 30 minutes becomes 15
		// degrees.
		wakeDiff = wakeDiffMin * 0.5;
	}

	private float getSetButtonRotation() {
		// Converts the stored bottom-based rotation into degrees from 12 o'clock.
		return prettyAngle(setButtonRotation + 180);
	}
	
	@Override
	public void setRotation(float rotation) {
		// Overrides View.setRotation. It does not rotate the view; it stores a dial angle as a
		// button rotation and leaves invalidation to the caller.
		setButtonRotation = rotation-180;
	}

	/**
	 * Start clock
	 */
	public void startClock() {
		Log.d(LOG_TAG, "startClock()");
		running = true;
		// Runs the first tick synchronously; later ticks are posted by the runnable itself.
		clock.run();
	}

	/**
	 * Stop clock
	 */
	public void stopClock() {
		Log.d(LOG_TAG, "stopClock()");
		// Only stops rescheduling; a tick that is already posted still runs once.
		running = false;
	}

	private boolean wasSetButtonTouched(float x, float y) {

		// The margin scales the button's size: a touch within half the button's width and height
		// of its center counts.
		if (Math.abs(x - setButtonX) < set_button.getWidth() * setTouchMargin
				&& Math.abs(y - setButtonY) < set_button.getHeight() * setTouchMargin) {
			return true;
		}
		Log.v(LOG_TAG, "set button not touched");
		return false;
	}

	/**
	 * Get touch angle
	 * 
	 * @param x
	 * @param y
	 * @return touch angle
	 */
	private double getTouchAngle(float x, float y) {
		float centerDifferenceX = x - centerX;
		float centerDifferenceY = centerY - y;
		// Angle from 12 o'clock measured clockwise, with screen y flipped upward; the result is in
		// -180..180, so callers normalize it.
		return Math.toDegrees(Math.atan2(centerDifferenceX, centerDifferenceY));
	}

	/**
	 * Get wake up time - returns array with hours and minutes
	 * 
	 * @return
	 */
	public int[] getWakeUpTime() {
		float r = getSetButtonRotation();
		int h = (int) FloatMath.floor(r / 30);
		// Minutes in 5-minute steps of 2.5 degrees. For r=97.5, h=3 and (97.5-90)/2.5=3, which
		// gives 15, so the time is 3:15.
		int m = (int) ((r - (h * 30)) / 2.5) * 5;

		if (debug) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(System.currentTimeMillis());
			c.add(Calendar.MINUTE, 1);
			h = c.get(Calendar.HOUR);
			m = c.get(Calendar.MINUTE);
		}

		return new int[] { h, m };
	}
	
	public int[] getWakeUpTimeAMPM() {
		int[] wakeUpTime = getWakeUpTime();
		Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
		Calendar alarm = Calendar.getInstance();
		alarm.setTimeInMillis(System.currentTimeMillis());
		// The 12-hour time is first placed in the current half of the day. If it has already
		// passed, one AM_PM step moves it 12 hours ahead, e.g. at 10:40 PM a 7:00 setting becomes
		// 7:00 AM tomorrow.
		alarm.set(Calendar.AM_PM, now.get(Calendar.AM_PM));
		alarm.set(Calendar.HOUR, wakeUpTime[0]);
		alarm.set(Calendar.MINUTE, wakeUpTime[1]);
		alarm.set(Calendar.SECOND, 0);
		alarm.set(Calendar.MILLISECOND, 0);
		if (alarm.getTimeInMillis()<now.getTimeInMillis())
			alarm.add(Calendar.AM_PM, 1);		
		return new int[] {wakeUpTime[0], wakeUpTime[1], alarm.get(Calendar.AM_PM)};
	}
	
	public long getWakeUpTimeMillis() {
		int[] wakeUpTime = getWakeUpTime();
		Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
		Calendar alarm = Calendar.getInstance();
		alarm.setTimeInMillis(System.currentTimeMillis());
		alarm.set(Calendar.AM_PM, now.get(Calendar.AM_PM));
		alarm.set(Calendar.HOUR, wakeUpTime[0]);
		alarm.set(Calendar.MINUTE, wakeUpTime[1]);
		alarm.set(Calendar.SECOND, 0);
		alarm.set(Calendar.MILLISECOND, 0);
		if (alarm.getTimeInMillis()<now.getTimeInMillis())
			alarm.add(Calendar.AM_PM, 1);
		return alarm.getTimeInMillis();
	}
	
	public long getSleepTimeMillis() {
		int[] wakeUpTime = getWakeUpTime();
		Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
		Calendar alarm = Calendar.getInstance();
		alarm.setTimeInMillis(System.currentTimeMillis());
		alarm.set(Calendar.AM_PM, now.get(Calendar.AM_PM));
		alarm.set(Calendar.HOUR, wakeUpTime[0]);
		alarm.set(Calendar.MINUTE, wakeUpTime[1]);
		alarm.set(Calendar.SECOND, 0);
		alarm.set(Calendar.MILLISECOND, 0);
		if (alarm.getTimeInMillis()<now.getTimeInMillis())
			alarm.add(Calendar.AM_PM, 1);
		// Milliseconds from now until the next occurrence of the chosen time, computed the same
		// way as getWakeUpTimeMillis.
		return (alarm.getTimeInMillis() - now.getTimeInMillis());
	}
	
	public void setSetButtonEnabled(boolean enabled) {
		setButtonEnabled = enabled;
	}
	
	public boolean getSetBurronEnabled() {
		return setButtonEnabled;
	}

	public int[] getSleepTime() {
		long sleepTime = getSleepTimeMillis();
		// Splits the milliseconds into whole units. For example, 8,130,000 gives 2 h, 15 min and
		// 30 s.
		int sleepHours = (int)((sleepTime)/(60*60*1000));
		int sleepMinutes = (int)((sleepTime - (sleepHours*60*60*1000))/(60*1000));
		int sleepSeconds = (int)((sleepTime - (sleepHours*60*60*1000) - (sleepMinutes*60*1000))/(1000));
		return new int[] {sleepHours, sleepMinutes, sleepSeconds};
	}
	
	public String getSleepTimeString() {
		int[] sleepTime = getSleepTime();
		// Under a minute it returns "45s", under an hour "37min", and otherwise "2:05".
		if (sleepTime[0]==0 && sleepTime[1]==0)
			return sleepTime[2]+"s";
		if (sleepTime[0]==0 && sleepTime[1]>0)
			return sleepTime[1]+"min";
		return sleepTime[0] + ":" + (sleepTime[1]<10?"0":"") + sleepTime[1];
	}
	
	public String getWakeUpTimeString() {
		int[] time = getWakeUpTime();
		wakeUpTimeBuilder.setLength(0);
		// Hours 1 to 9 get a leading space for a fixed width, hour 0 is shown as 12, and minutes
		// are zero-padded, so {7,5} gives " 7:05".
		if (time[0]<10 && time[0]>0) {
			wakeUpTimeBuilder.append(" ");
			wakeUpTimeBuilder.append(time[0]);
		}
		else if (time[0]==0) {
			wakeUpTimeBuilder.append("12");
		}
		else
			wakeUpTimeBuilder.append(time[0]);
		wakeUpTimeBuilder.append(":");
		if (time[1]<10) {
			wakeUpTimeBuilder.append("0");
		}
		wakeUpTimeBuilder.append(time[1]);
		return wakeUpTimeBuilder.toString();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Not used for this view's touch handling; init registers the onTouchListener field
		// instead.
		return false;
	}
	
	public void setOnTimeChangedListener(OnTimeChanged listener) {
		this.listener = listener;
	}
	
	/**
	 * Set ticker
	 * 
	 * @param ticker
	 */
	public void setTicker(Ticker ticker) {
		this.ticker = ticker;
	}
	
	private int tickerMin = 0;
	private int tickerSec = 0;
	private int tickerHrs = 0;
	private Calendar tickerCal = null;

	private void tickerCheck(long millis) {

		if (tickerCal == null) {
			tickerCal = Calendar.getInstance();
		}

		tickerCal.setTimeInMillis(millis);

		int h = tickerCal.get(Calendar.HOUR_OF_DAY);
		
		// Reduces the hour to 0..12 for the hourTicker, so noon reports 12 and midnight reports 0.
		if (h> 12)
			h = h - 12;
		int m = tickerCal.get(Calendar.MINUTE);
		int s = tickerCal.get(Calendar.SECOND);

		// Each callback fires only when its unit differs from the cached value. The caches start
		// at 0, so a first reading of 0 is not reported.
		if (h != tickerHrs) {
			tickerHrs = h;
			ticker.hourTicker(h);
		}

		if (m != tickerMin) {
			tickerMin = m;
			ticker.minuteTicker(m);
		}

		if (s != tickerSec) {
			tickerSec = s;
			ticker.secondTicker(s);
		}

	}
	
	public void saveState() {
		
		SharedPreferences prefs = getContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = prefs.edit();
		// commit writes synchronously; restoreState reads this value back during init.
		prefEditor.putFloat(PREF_SET_ROTATION, setButtonRotation);		
		prefEditor.commit();
	}
	
	public void restoreState() {
		
		SharedPreferences prefs = getContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
		// If the key is absent, the rotation stays at 0, which puts the button at 6 o'clock.
		if (prefs.contains(PREF_SET_ROTATION)) {
			setButtonRotation = prefs.getFloat(PREF_SET_ROTATION, 0f);
			Log.v(LOG_TAG, "rot: " + setButtonRotation);
		}
		
	}	

}
