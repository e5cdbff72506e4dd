/*
 * Runs a four-screen intro that the user steps through by flinging sideways or pressing one
 * button, and closes after the last screen. Flings reaching the activity's own touch handling go
 * through a GestureDetector, and both the fling callback and the button call the private
 * onFling(boolean), which moves the shared index topView and relabels the button.
 */
package com.tellalio.android.sleeptime;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockActivity;
import com.tellalio.android.sleeptime.util.Log;

import java.util.ArrayList;

/**
 * Activity showing welcome/intro animations
 *
 */
public class IntroActivity extends SherlockActivity implements GestureDetector.OnGestureListener, View.OnClickListener {
	private static final String LOG_TAG = "IntroActivity";

	private Animation animIn;
	private Animation animOut;
	private ArrayList<View> views = new ArrayList<View>();
	private GestureDetector gestureDetector;
	private Button button;
	/**
	 * Index into views of the frontmost revealed screen; it stays within 0 to views.size()-1 and
	 * starts at the first screen.
	 */
	private int topView = 0;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().hide();

		setContentView(R.layout.intro);

		initViews();

		animIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_left_in);
		animOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_right_out);

		gestureDetector = new GestureDetector(getApplicationContext(), this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		this.gestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	private void initViews() {
		views.add(findViewById(R.id.a_intro_screen_a));
		views.add(findViewById(R.id.a_intro_screen_b));
		views.add(findViewById(R.id.a_intro_screen_c));
		views.add(findViewById(R.id.a_intro_screen_d));

		button = (Button)findViewById(R.id.a_intro_button);
		button.setOnClickListener(this);
	}

	/**
	 * Steps forward or back one screen, the order being the order initViews added them. With four
	 * screens: at topView 3, next fails the first two tests and finishes the activity; at topView
	 * 0, going back changes nothing. Advancing makes the new top VISIBLE, and going back makes the
	 * old top GONE before decrementing, so lower screens are left as they are.
	 */
	private void onFling(boolean next) {
		if (next && topView < (views.size() - 1)) {
			topView++;
			views.get(topView).startAnimation(animIn);
			views.get(topView).setVisibility(View.VISIBLE);
		}
		else if (!next && topView > 0) {
			views.get(topView).startAnimation(animOut);
			views.get(topView).setVisibility(View.GONE);
			topView--;
		}
		else if (next && topView == views.size() - 1) {
			finish();
		}

		// Runs after every branch, so the label is also set when a back fling at screen 0 changes
		// nothing.
		if (topView == views.size() - 1) {
			button.setText(getString(R.string.intro_btn_done));
		}
		else {
			button.setText(getString(R.string.intro_btn_next));
		}
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		Log.d(LOG_TAG, String.format("onFling([%s | %s], [%s | %s ], %s, %s)", e1.getX(), e1.getY(), e2.getX(), e2.getY(),
				velocityX, velocityY));

		// A fling ending left of its start advances; equal x positions count as a right fling and
		// step back.
		if(e1.getX() > e2.getX()) {
			// fling left
			Log.d(LOG_TAG, "fling left");

			onFling(true);
		}
		else {
			// fling right
			Log.d(LOG_TAG, "fling right");

			onFling(false);
		}

		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	@Override
	public void onClick(View v) {
		// On the last screen the button finishes directly; on any other it advances like a left
		// fling.
		if (topView == views.size() - 1) {
			finish();
		}
		else {
			onFling(true);
		}
	}
}
