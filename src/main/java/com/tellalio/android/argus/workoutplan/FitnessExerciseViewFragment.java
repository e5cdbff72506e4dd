/*
 * Shows one exercise as pages built in code inside a LinearLayout, each page full screen width and
 * 80% of screen height. An exercise with a category gets one page per step, plus a leading page
 * when there are several steps; a runnable cycles that leading page through the steps once a
 * second. For categoryId -1 it shows a single page with a placeholder image and the exercise
 * description. The exercise must be set before the fragment resumes: onCreateView inflates the
 * layout and prepares storage directories, onResume rebuilds the pages and starts cycling, and
 * onStop cancels the cycling.
 */
package com.tellalio.android.argus.workoutplan;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.calories.common.BaseFragment;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.workoutplan.data.programs.DataExerciseStep;
import com.tellalio.android.argus.workoutplan.data.programs.DataFitnessExercise;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansManager;
import com.tellalio.android.instantheartrate.utils.Utils;

import java.io.File;

public class FitnessExerciseViewFragment extends BaseFragment {
	private static final String TAG = FitnessExerciseViewFragment.class
			.getSimpleName();
	/**
	 * Base path that each step's imageName is appended to when loading its image.
	 */
	private static final String FILEPATH = "http://static.images-host.example/app_images/fitness_img_v5.0/";
	private View mMainView;
	private TextView mLblMessage;
	private DataFitnessExercise mExercise;
	 private LinearLayout mScrollView;
	private boolean mValue = false;
	/**
	 * These three fields hold the leading page's views so that updateCountdown can rewrite them;
	 * refreshData assigns them.
	 */
	private ImageView mLastStepImage;
	private TextView mLastStepLabel;
	private TextView mLastStepView;
	private Handler mHandler = new Handler();
	/**
	 * Index of the step that updateCountdown shows next; it wraps to 0 at the step count.
	 */
	private int mStepCount = 0;
	private boolean mHideControls = false;

	public DataFitnessExercise getExercise() {
		return mExercise;
	}

	public void setExercise(DataFitnessExercise exercise) {
		mExercise = exercise;
	}

	public void setValue(boolean value) {
		mValue = value;
	}

	public boolean getValue() {
		return mValue;
	}

	public FitnessExerciseViewFragment() {
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A view that exists and is still attached to a parent is detached and returned without
		// rebuilding. A view with no parent falls through, and a fresh layout is inflated instead.
		if (mMainView != null) {
			ViewGroup parent = (ViewGroup) mMainView.getParent();
			if (parent != null) {
				parent.removeView(mMainView);
				return mMainView;
			}
		}

		mMainView = inflater.inflate(R.layout.activity_fitnessexerciseview,
				null);
		
		// Runs after inflation because it looks up the toolbar arrow inside mMainView.
		initBackArrow();
		
		mScrollView = (LinearLayout) mMainView.findViewById(R.id.scrollview_exercise);
		mLblMessage = (TextView) mMainView.findViewById(R.id.label_message);
		File storage = Environment.getExternalStorageDirectory();
		// The storage warning is shown first; the final check hides it only when storage is
		// writable.
		if (!storage.canWrite()) {
			mLblMessage.setText(getString(R.string.sd_card_required));
			mLblMessage.setVisibility(View.VISIBLE);
		}
		File projDir;
		// create the fitness root directory;
		String path = storage.getAbsolutePath()
				+ File.separator
				+ getResources().getString(
						R.string.fitness_root_path);
		projDir = new File(path);
		// create directory if not exists;
		if (!projDir.exists()) {
			// mkdir creates only the final directory of the path, not any missing parents.
			projDir.mkdir();
		}

		// create the fitness images directory;
		path = storage.getAbsolutePath()
				+ File.separator
				+ getResources().getString(
						R.string.fitness_images_path);
		projDir = new File(path);
		// create directory if not exists;
		if (!projDir.exists()) {
			projDir.mkdir();
		}

		if (storage.canWrite()) {
			mLblMessage.setVisibility(View.GONE);
		}
		return mMainView;
	}
	
	private void initBackArrow() {
		CenteredCustomFontView toolbarBackArrow = (CenteredCustomFontView) mMainView.findViewById(R.id.toolbar_back_arrow);
		toolbarBackArrow.setText(MaterialDesignIconMap.getInstance().get("arrow_left"));

		toolbarBackArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back arrow delegates to the parent's pop().
				getParent().pop();
			}
		});
	}
	
	/**
	 * Shows step mStepCount on the leading page, advances the index with wrap-around, and then
	 * reposts itself. With null steps or only one step it does nothing and does not reschedule,
	 * which ends the cycle.
	 */
	private Runnable updateCountdown = new Runnable() {
		@Override
		public void run() {
			DataExerciseStep step;
			if (mExercise.steps != null) {
				if (mExercise.steps.size() > 1) {
					step = mExercise.steps.get(mStepCount);
					
					PicassoHttps.getInstance()
							.load(FILEPATH + step.imageName)
							.into(mLastStepImage);

					// The label shows the step's own step number against the total, replacing the
					// "Step" text set when the page was built.
					mLastStepLabel.setText(String.format("ANIMATE: %d of %d",
							step.step, mExercise.steps.size()));
					mLastStepView.setText(step.description);
					mStepCount = mStepCount + 1;
					if (mStepCount >= mExercise.steps.size()) {
						mStepCount = 0;
					}
					// Rebuilds the current whole uptime second and adds one, so the next run lands
					// on the next second boundary. At 125,400 ms uptime, secondsSinceBoot is 125,
					// min is 2 and seconds is 5, so nextTickSec is 126 and the post is at 126,000
					// ms. postAtTime uses the same uptime clock.
					int secondsSinceBoot = (int) (SystemClock.uptimeMillis() / 1000);
					int seconds = secondsSinceBoot % 60;
					int min = secondsSinceBoot / 60;

					int nextTickSec = min * 60 + seconds + 1;
					mHandler.postAtTime(this, nextTickSec * 1000L);
				}
			}
		}
	};

	@Override
	public void onStop() {
		super.onStop();
		// Removing pending posts stops the runnable from touching views after the fragment stops;
		// onResume restarts it through refreshData.
		mHandler.removeCallbacks(updateCountdown);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Pages are rebuilt from scratch on each resume, so mExercise must already be set.
		refreshData();
	}

	/**
	 * Clears mScrollView and adds every page again, so calling it repeatedly does not stack
	 * duplicate pages.
	 */
	void refreshData() {
		boolean lastStep;
		RelativeLayout firstStep;
		TextView lblStep, lblname;
		TextView descTextView;
		ImageView ivEx;

		DataExerciseStep step;

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);
		int width = displaymetrics.widthPixels;
		int height = displaymetrics.heightPixels;
		int h;
		mScrollView.removeAllViews();
		// categoryId -1 selects the single custom-exercise page. Any other value builds step pages
		// and needs a non-null steps list with at least one entry.
		if (mExercise.categoryId != -1) {
			int pages = mExercise.steps.size();
			// An extra leading page is added only when there are several steps: 3 steps give 4
			// pages, where page 0 is the copy and pages 1 to 3 are the steps. A single step yields
			// one page, which is the copy of step 0.
			if (pages > 1)
				pages++;
			for (int i = 0; i < pages; i++) {

				// the first page shows a copy of the first step and is the one that gets animated
				if (i == 0) {
					step = new DataExerciseStep();
					// lastStep is true only for page 0, so that page's views are the ones captured
					// at the end of the loop.
					lastStep = true;
					DataExerciseStep first = mExercise.steps.get(0);
					step.step = first.step;
					step.description = first.description;
					step.imageName = first.imageName;
				} else {
					step = mExercise.steps.get(i - 1);
					lastStep = false;
				}
				firstStep = new RelativeLayout(getActivity());
				// Page height is 80% of the screen height in integer math; 1920 px gives 1536.
				h = height * 80 / 100;
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						width, h);
				params.setMargins(0, 0, 0, 0);
				mScrollView.addView(firstStep, params);

				ImageView iv = new ImageView(getActivity());
				iv.setImageResource(R.drawable.exercise_view_bg);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				RelativeLayout.LayoutParams pl = new RelativeLayout.LayoutParams(
						-1, -1);
				pl.setMargins(WorkoutPlansManager.getInstance()
						.convertToPixels(5), 0, WorkoutPlansManager
						.getInstance().convertToPixels(5), 0);
				firstStep.addView(iv, pl);

				ivEx = new ImageView(getActivity());
				ivEx.setScaleType(ImageView.ScaleType.FIT_XY);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						WorkoutPlansManager.getInstance().convertToPixels(
								280),
						WorkoutPlansManager.getInstance().convertToPixels(
								312));
				layoutParams.setMargins(0, WorkoutPlansManager
						.getInstance().convertToPixels(40), 0, 0);
				layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				firstStep.addView(ivEx, layoutParams);
				PicassoHttps.getInstance()
						.load(FILEPATH + step.imageName)
						.into(ivEx);

				lblStep = new TextView(getActivity());
				// The name beside it is laid out LEFT_OF this id.
				lblStep.setId(606);
				lblStep.setTypeface(null, Typeface.NORMAL);
				lblStep.setTextSize(Utils.getInstance(getParent()).dp2px(5));
				lblStep.setTextColor(Color.argb(255, 78, 87, 96));
				// A step numbered 0 or below gets no step label text.
				if (step.step > 0)
					lblStep.setText(String.format("Step: %d of %d",
							step.step, mExercise.steps.size()));
				layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				// The right margin 40 is given in raw pixels, not through convertToPixels like the
				// other margins.
				layoutParams.setMargins(convertToPixels(0),
						convertToPixels(10), 40, 0);
				firstStep.addView(lblStep, layoutParams);

				lblname = new TextView(getActivity());
				lblname.setMaxLines(2);
				lblname.setTypeface(null, Typeface.BOLD);
				lblname.setTextSize(Utils.getInstance(getParent()).dp2px(5));
				lblname.setTextColor(Color.argb(255, 78, 87, 96));

				// The name is uppercased and broken before each opening parenthesis, so a
				// bracketed suffix moves to the second of the two allowed lines.
				lblname.setText(getExercise().exerciseName.toUpperCase()
						.replace("(", "\n("));
				layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				layoutParams.addRule(RelativeLayout.LEFT_OF, 606);
				layoutParams.setMargins(convertToPixels(20),
						convertToPixels(10), 20, 0);
				firstStep.addView(lblname, layoutParams);

				descTextView = new TextView(getActivity());
				descTextView.setBackgroundColor(Color.WHITE);
				descTextView.setTypeface(null, Typeface.NORMAL);
				descTextView.setTextSize(Utils.getInstance(getParent()).dp2px(5));
				descTextView.setTextColor(Color.argb(255, 78, 87, 96));
				descTextView.setSingleLine(false);
				descTextView.setText(step.description);
				layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						convertToPixels(90));
				layoutParams.setMargins(convertToPixels(22),
						convertToPixels(2), convertToPixels(20),
						convertToPixels(25));
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				// The description sits in a ScrollView pinned to the page bottom with a fixed
				// height, so long text scrolls inside the page instead of growing it.
				ScrollView sc = new ScrollView(getActivity());
				sc.setPadding(0, 0, 20, 0);
				sc.setBackgroundColor(Color.TRANSPARENT);
				sc.addView(descTextView, ll);
				firstStep.addView(sc, layoutParams);
				// After the loop these fields refer to page 0's views, which updateCountdown then
				// updates.
				if (lastStep) {
					mLastStepImage = ivEx;
					mLastStepLabel = lblStep;
					mLastStepView = descTextView;
				}
			}
		} else {
			firstStep = new RelativeLayout(getActivity());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					width, height * 80 / 100);
			params.setMargins(0, 0, 0, 0);
			mScrollView.addView(firstStep, params);

			ImageView iv = new ImageView(getActivity());
			iv.setImageResource(R.drawable.exercise_view_bg);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			RelativeLayout.LayoutParams pl = new RelativeLayout.LayoutParams(
					-1, -1);
			pl.setMargins(
					WorkoutPlansManager.getInstance().convertToPixels(10),
					WorkoutPlansManager.getInstance().convertToPixels(8),
					WorkoutPlansManager.getInstance().convertToPixels(10), 0);
			firstStep.addView(iv, pl);

			ivEx = new ImageView(getActivity());
			ivEx.setScaleType(ImageView.ScaleType.FIT_XY);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					WorkoutPlansManager.getInstance().convertToPixels(280),
					WorkoutPlansManager.getInstance().convertToPixels(312));
			layoutParams.setMargins(WorkoutPlansManager.getInstance()
					.convertToPixels(37), WorkoutPlansManager.getInstance()
					.convertToPixels(35), 0, 0);
			firstStep.addView(ivEx, layoutParams);
			// Custom exercises show a bundled placeholder rather than a remote image.
			ivEx.setImageResource(R.drawable.custom_exercise_holder);

			lblname = new TextView(getActivity());
			lblname.setMaxLines(2);
			lblname.setTypeface(null, Typeface.BOLD);
			lblname.setTextSize(Utils.getInstance(getParent()).dp2px(5));
			lblname.setTextColor(Color.argb(255, 78, 87, 96));

			lblname.setText(getExercise().exerciseName.toUpperCase().replace(
					"(", "\n("));
			layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.setMargins(convertToPixels(20), convertToPixels(10),
					20, 0);
			firstStep.addView(lblname, layoutParams);

			descTextView = new TextView(getActivity());
			descTextView.setBackgroundColor(Color.WHITE);
			descTextView.setTypeface(null, Typeface.NORMAL);
			descTextView.setTextSize(Utils.getInstance(getParent()).dp2px(5));
			descTextView.setTextColor(Color.argb(255, 78, 87, 96));
			descTextView.setSingleLine(false);
			descTextView.setText(getExercise().exerciseDesc);
			layoutParams = new RelativeLayout.LayoutParams(
					convertToPixels(275), convertToPixels(70));
			layoutParams
					.setMargins(convertToPixels(22), 0, 15, 15);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			ScrollView sc = new ScrollView(getActivity());
			sc.setBackgroundColor(Color.TRANSPARENT);
			sc.addView(descTextView, ll);
			firstStep.addView(sc, layoutParams);

		}

		// Cycling starts only with two or more steps. This check also runs for categoryId -1, so
		// steps must be non-null there too.
		if (getExercise().steps.size() > 1)
			lastPage();
	}

	int convertToPixels(int js) {
		return WorkoutPlansManager.getInstance().convertToPixels(js);
	}

	/**
	 * Restarts the cycle one second from now. mStepCount is set to 1 because page 0 already shows
	 * step 0, so the first tick shows the second step.
	 */
	void lastPage() {
		mHandler.removeCallbacks(updateCountdown);
		mHandler.postDelayed(updateCountdown, 1000);
		mStepCount = 1;
	}

	public void setHideControls(boolean hideControls) {
		mHideControls = hideControls;
	}

}
