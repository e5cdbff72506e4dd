/*
 * Shows a subscribed workout program: a list of its workouts below a header that presents the next
 * scheduled workout, or a rest-day message when that workout is not yet due. onCreateView builds
 * the layout and asks ProgramEngine for the workouts, which come back through setWorkoutList.
 * onResume hides the header, and checkState then fetches the schedule and subscription state; on
 * success updateWorkoutImage and getWorkoutDetail fill the header from the stored TPUserSettings
 * state through async API calls. Tapping play re-checks the state, downloads the next workout and
 * opens WorkoutDetailFragment, while a missing active schedule switches to free play mode and pops
 * this screen. The shared mProgressDialog field and the mLoading flag coordinate these steps.
 */
package com.tellalio.android.argus.workoutplan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.ActiveScheduleData;
import com.tellalio.android.argus.api.model.WorkoutExercises;
import com.tellalio.android.argus.api.model.WorkoutPlanCheckStateModel;
import com.tellalio.android.argus.api.model.WorkoutPlanDownloadNextWorkoutDetailModel;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.WorkoutPlanProgramWorkoutRequest;
import com.tellalio.android.argus.api.request.WorkoutPlanWorkoutDetailRequest;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.utils.picasso.BitmapBorderTransformation;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.utils.reachability.InternetReachabilityManager;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.ImageViewTarget;
import com.tellalio.android.argus.workoutplan.common.BaseFragment;
import com.tellalio.android.argus.workoutplan.common.LazyImageLoadAdapter;
import com.tellalio.android.argus.workoutplan.data.Database;
import com.tellalio.android.argus.workoutplan.data.fitness.DataFitnessWorkoutLog;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgramWorkout;
import com.tellalio.android.argus.workoutplan.globals.IDataProgramWorkoutsHandler;
import com.tellalio.android.argus.workoutplan.globals.ProgramEngine;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlanCache;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansManager;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansPreferences;
import com.tellalio.android.argus.workoutplan.utils.DateTimeUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * The Screen For a Subscribed Plan
 * 
 */
public class PlanSubsciptionFragment extends BaseFragment implements IDataProgramWorkoutsHandler {

	/**
	 * Workouts shown in the list. setWorkoutList holds the caller's list here without copying it,
	 * so the sort listener reorders that same list in place.
	 */
	private ArrayList<com.tellalio.android.argus.workoutplan.data.programs.DataProgramWorkout> mDataProgramWorkouts;
	private static final String TAG = "PlanSubsciptionFragment";
	private TextView mLblTodayWorkout;
	private TextView mLblTodayWorkoutName;

	private TextView mLblTodayWorkoutCalorie;
	private TextView mLblTodayWorkouttext;
	private ImageView mImgTodayCheck;
	private ImageView mViewVideo1;
	private ImageView mViewVideo2;
	private ImageView mViewVideo3;

	private ImageViewTarget mImageViewTarget;
	private ImageViewTarget mImageViewTarget1;
	private ImageViewTarget mImageViewTarget2;
	private ImageViewTarget mImageViewTarget3;
	private Button mBtnPlay;
	private View mHeader;
	private RelativeLayout mHeaderLayout, mRelaxLayout;
	private String mTitle;
	private ImageView mIvWorkout;
	private ProgressBar mProgressBar;
	private LazyImageLoadAdapter mLazyImageLoadAdapter;

	private RadioButton mDurationRB,mCaloriesRB,mNameRB;
	private RadioGroup mRadioGroup;

	private ListView mSubscribedlist;
	private ProgressDialog mProgressDialog;
	private TintDrawableHelper mTintDrawableHelper;
	/**
	 * True from onPreExecute to onPostExecute of DownloadHeaderImages; playPressed ignores taps
	 * during that time.
	 */
	private boolean mLoading;
	
	public void setValue(String value) {
		this.mTitle = value;
	}

	public String getValue() {
		return mTitle;
	}

	/**
	 * Options menu support is turned on at construction, before any lifecycle call.
	 */
	public PlanSubsciptionFragment() {
		setHasOptionsMenu(true);
	}
	@Override
	public void onResume() {
		super.onResume();
		updateUI(false);
		checkState();
	}
	/**
	 * Inflated layout cached across onCreateView calls, so the header and list are built only when
	 * there is no reusable view.
	 */
	private View view;
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// A cached view that still has a parent is detached and returned as is. A cached view
		// without a parent falls through, and the layout is inflated again with every field
		// rebound.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
				return view;
			}
		}

		view = inflater.inflate(R.layout.fragment_free_plan_overview, null);

		// The settings row pushes ProgramSettingsFragment onto the parent's stack.
		RelativeLayout fragSettings = (RelativeLayout) view.findViewById(R.id.fragment_wp_settings);
		fragSettings.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				ProgramSettingsFragment frag = new ProgramSettingsFragment();
				getParent().push(frag, true);
			}
		});
		initBackArrow();
		mSubscribedlist = (ListView) view.findViewById(R.id.list);
		// The header is a separate layout that is added to the list as its header near the end of
		// this method.
		mHeader = getActivity().getLayoutInflater().inflate(
			R.layout.header_subsplan_overview, null);

	mLblTodayWorkout = (TextView) mHeader
			.findViewById(R.id.lblTodayWorkout);
	
	mLblTodayWorkouttext = (TextView) mHeader
			.findViewById(R.id.lblTodayWorkouttext);
	mImgTodayCheck = (ImageView) mHeader
			.findViewById(R.id.imgTodayCheck);
	mBtnPlay = (Button) mHeader
			.findViewById(R.id.btnPlay);
	mHeaderLayout = (RelativeLayout)mHeader.findViewById(R.id.headerLayout);
	mRelaxLayout = (RelativeLayout)mHeader.findViewById(R.id.relaxLayout);
	mLblTodayWorkoutName = (TextView) mHeader
			.findViewById(R.id.lblTodayWorkoutName);
	mLblTodayWorkoutCalorie = (TextView) mHeader
			.findViewById(R.id.lblTodayWorkoutCalorie);
	mIvWorkout = (ImageView) mHeader
			.findViewById(R.id.ivWorkout);
	mViewVideo1 = (ImageView) mHeader.findViewById(R.id.viewVideo1);
	mViewVideo2 = (ImageView) mHeader.findViewById(R.id.viewVideo2);
	mViewVideo3 = (ImageView) mHeader.findViewById(R.id.viewVideo3);
	mProgressBar = (ProgressBar) mHeader.findViewById(R.id.pb);

	// The header and the play button both go through playPressed, which handles repeated taps and
	// offline state.
	mHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				playPressed();
			}
	});

	mBtnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				playPressed();
			}
	});
		/*Radio Group 1 Initialization-Start*/
	mRadioGroup = (RadioGroup)mHeader.findViewById(R.id.radioGroup1);
	mDurationRB = (RadioButton)mHeader.findViewById(R.id.radioGroupButton0);
	mCaloriesRB = (RadioButton)mHeader.findViewById(R.id.radioGroupButton1);
	mNameRB = (RadioButton)mHeader.findViewById(R.id.radioGroupButton3);
	// Each radio button gets its own tinted drawable, because a Drawable instance holds a single
	// state and one shared instance could not show different checked states on three buttons.
	mTintDrawableHelper = new TintDrawableHelper(getActivity());
	Drawable leftDrawable0 = mTintDrawableHelper.getControlDrawable(null, null, getResources().getColor(R.color.radio_color), R.drawable.abc_btn_radio_material);
	Drawable leftDrawable1 = mTintDrawableHelper.getControlDrawable(null, null, getResources().getColor(R.color.radio_color), R.drawable.abc_btn_radio_material);
	Drawable leftDrawable3 = mTintDrawableHelper.getControlDrawable(null, null, getResources().getColor(R.color.radio_color), R.drawable.abc_btn_radio_material);
			
	// Removing the default button drawable leaves only the tinted compound drawable on the left as
	// the radio circle.
	mDurationRB.setButtonDrawable(null);
	mCaloriesRB.setButtonDrawable(null);
	mNameRB.setButtonDrawable(null);

	mDurationRB.setCompoundDrawablesWithIntrinsicBounds( leftDrawable0, null, null, null);
	mCaloriesRB.setCompoundDrawablesWithIntrinsicBounds( leftDrawable1, null, null, null);
	mNameRB.setCompoundDrawablesWithIntrinsicBounds( leftDrawable3, null, null, null);
	// Sorts mDataProgramWorkouts in place in ascending order by the checked option, then rebuilds
	// the adapter. For example, calories 300, 150, 220 become 150, 220, 300. Names use
	// String.compareTo, which is case-sensitive, so "Zumba" sorts before "abs".
	mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			
			if (mDurationRB.isChecked()) {
				Collections.sort(mDataProgramWorkouts, new Comparator<DataProgramWorkout>() {
					@Override
					public int compare(DataProgramWorkout programWorkout1, DataProgramWorkout programWorkout2) {
						return programWorkout1.workoutDuration.compareTo(programWorkout2.workoutDuration);
					}
				});
				for (DataProgramWorkout work : mDataProgramWorkouts) {
					Log.i(TAG, work.workoutDuration + "");;
				}
				refreshAdapter();
			}else if (mCaloriesRB.isChecked()) {
				Collections.sort(mDataProgramWorkouts, new Comparator<DataProgramWorkout>() {
					@Override
					public int compare(DataProgramWorkout programWorkout1, DataProgramWorkout programWorkout2) {
						// Calories are compared through Integer.compareTo.
						Integer first = programWorkout1.calories;
						Integer second = programWorkout2.calories;
			    		return first.compareTo(second);
					}
				});
				for (DataProgramWorkout work : mDataProgramWorkouts) {
					Log.i(TAG, work.calories + "");;
				}
				refreshAdapter();
			}else if (mNameRB.isChecked()) {
				Collections.sort(mDataProgramWorkouts, new Comparator<DataProgramWorkout>() {
					@Override
					public int compare(DataProgramWorkout programWorkout1, DataProgramWorkout programWorkout2) {
						return programWorkout1.workoutName.compareTo(programWorkout2.workoutName);
					}
				});
				for (DataProgramWorkout work : mDataProgramWorkouts) {
					Log.i(TAG, work.workoutName + "");;
				}
				refreshAdapter();
			}
		}
	});


	// Passing false for isSelectable keeps taps on the header from becoming list item clicks; the
	// header's own click listener handles them. The header is added before refreshAdapter ever
	// sets an adapter.
	mSubscribedlist.addHeaderView(mHeader, null, false);
	// The fetched workouts are delivered back through setWorkoutList.
	ProgramEngine.getInstance().fetchDataProgramWorkouts(this);
	return view;

	}

	/**
	 * The arrow glyph comes from the icon map key "arrow_left". Tapping it finishes the whole
	 * activity rather than popping this fragment.
	 */
	private void initBackArrow() {
		CenteredCustomFontView backArrow = (CenteredCustomFontView) view.findViewById(R.id.toolbar_back_arrow);
		backArrow.setText(MaterialDesignIconMap.getInstance().get("arrow_left").toString());
		backArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
	}

	/**
	 * Detaches the list adapter before the fragment is destroyed.
	 */
	@Override
	public void onDestroy() {
		mSubscribedlist.setAdapter(null);
		super.onDestroy();
	}

	/**
	 * Runs only when no header image download is in progress. Offline, it shows a dialog and
	 * leaves the controls enabled. Online, it disables the header and play button, shows a
	 * progress dialog only if none exists, and chains checkState, downloadNextWorkout and a push
	 * of WorkoutDetailFragment for WorkoutPlansManager's current workout. The listener callbacks
	 * re-enable both controls when the chain ends.
	 */
	void playPressed() {
		if (mLoading) {
			return;
		}
		if (!InternetReachabilityManager.isOnline()) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					getActivity());
			alertDialogBuilder.setTitle(getString(R.string.connection_required));
			alertDialogBuilder.setMessage(getString(R.string.internet_connection));
			alertDialogBuilder.setNegativeButton(getString(R.string.action_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		} else {
			mHeader.setEnabled(false);
			mBtnPlay.setEnabled(false);
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(getActivity());
				mProgressDialog.setMessage(getString(R.string.loading));
				mProgressDialog.show();
			}
			ProgramEngine.getInstance().checkState(
					new ProgramEngine.SubscriptionListener() {
						@Override
						public void success(boolean exercisesFailed) {
							ProgramEngine.getInstance().downloadNextWorkout(new ProgramEngine.SubscriptionListener() {
								@Override
								public void success(boolean Failed) {
									// The dialog is dismissed and the field cleared, so the next
									// tap creates and shows a new one.
									if (mProgressDialog.isShowing()) {
										mProgressDialog.dismiss();
										mProgressDialog = null;
									}
									// Connectivity is checked again after the download. If it was
									// lost, failedConnection is called and the detail screen is
									// not opened.
									if(InternetReachabilityManager.isOnline()){
										WorkoutDetailFragment frag = new WorkoutDetailFragment();
										DataProgramWorkout nextWorkout = WorkoutPlansManager
												.getInstance()
												.getCurrentWorkout();
										frag.setWorkoutJsonObject(nextWorkout);
										getParent().push(frag, true);
										mHeader.setEnabled(true);
										mBtnPlay.setEnabled(true);
									}else{
										WorkoutPlansManager.getInstance().failedConnection(getActivity());
										mHeader.setEnabled(true);
										mBtnPlay.setEnabled(true);
									}
								}

								@Override
								public void failure (Exception e){
									try {
										Log.w(TAG,"Exception while checkState: ",e);
										if (mProgressDialog != null && mProgressDialog.isShowing()) {
											mProgressDialog.dismiss();
											mProgressDialog = null;
										}
										mHeader.setEnabled(true);
										mBtnPlay.setEnabled(true);
									} catch (Exception innerEx){
										Log.w(TAG, "Exception inside failure: " + innerEx);
									}
								}
							}, getActivity());
						}

						@Override
						public void failure(Exception e) {
							Log.e(TAG,"Exception while checkState: ",e);
							if (mProgressDialog != null && mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
								mProgressDialog = null;
							}
							mHeader.setEnabled(true);
							mBtnPlay.setEnabled(true);
						}
					});

		}
	}

	/**
	 * Returns the parent from getParent as this handler's Context, in place of the fragment's own
	 * host context.
	 */
	@Override
	public Context getContext() {
		return getParent();
	}


	/**
	 * Creates the shared progress dialog on first request, but only when a parent exists, so it
	 * returns null if both the dialog and the parent are missing. Because playPressed uses the
	 * same field, a dialog created here makes playPressed skip creating and showing its own.
	 */
	@Override
	public ProgressDialog getDialog() {
		if (mProgressDialog == null && getParent() != null) {
			mProgressDialog = new ProgressDialog(getParent());
		}
		return mProgressDialog;
	}

	/**
	 * It receive User Selected Program WorkoutList
	 */
	@Override
	public void setWorkoutList(ArrayList<DataProgramWorkout> workouts) {

		// A non-null list replaces the current one. A null argument clears the current list in
		// place, or creates an empty list if none existed, so the field is non-null after any
		// call.
		if (workouts != null) {
			this.mDataProgramWorkouts = workouts;
		} else if (this.mDataProgramWorkouts != null) {
			this.mDataProgramWorkouts.clear();
		} else {
			this.mDataProgramWorkouts = new ArrayList<DataProgramWorkout>();
		}
		refreshAdapter();

	} 

	@Override
	public void clearDialog() {
		// The field is cleared even when the dialog is not showing, so getDialog builds a new one
		// next time.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = null;

	}

	 /**
	  * Builds a new adapter on every call instead of notifying the old one. It does nothing while
	  * the fragment has no activity. Item taps ask ProgramEngine for the workout's details, which
	  * arrive in onFetchDataProgramWorkoutDetails.
	  */
	 void refreshAdapter() {
		 if(getActivity() != null) {
			 mLazyImageLoadAdapter = new LazyImageLoadAdapter(getActivity(),mDataProgramWorkouts,"sub");
			 mLazyImageLoadAdapter.setAdpaterListerner(new LazyImageLoadAdapter.AdpaterListerner() {

						@Override
						public void onItemClick(final int position,
								final DataProgramWorkout program) {
							ProgramEngine.getInstance().fetchDataProgramWorkoutDetail(PlanSubsciptionFragment.this,program);
			    }
			});

			 mSubscribedlist.setAdapter(mLazyImageLoadAdapter);
		 }

	}


	/**
	 * The detail screen opens only while online; offline, the result is dropped without any
	 * notice.
	 */
	@Override
	public void onFetchDataProgramWorkoutDetails(DataProgramWorkout result) {
		if(InternetReachabilityManager.isOnline()){
			WorkoutDetailFragment frag = new WorkoutDetailFragment();
			frag.setWorkoutJsonObject(result);
			getParent().push(frag, true);
		}
	}

	/**
	 * Shows the cached background file first, if it exists, so an image appears before the network
	 * answers. If the stored state names a workout, it fetches that workout and stores it as the
	 * current workout. It then updates the schedule text, sets the name and starts a download
	 * whose result DownloadHeaderImages saves under the same cache file name for the next visit.
	 */
	void updateWorkoutImage() {
		String pathWorkoutImageCache = WorkoutPlanCache.getProgramPath() + "workout_background.jpg";
		File file = new File(pathWorkoutImageCache);
		if (file.exists()) {
			mImageViewTarget3 = new ImageViewTarget(mIvWorkout);
			PicassoHttps.getInstance().load(file).into(mImageViewTarget3);
		}
		try {
			final TPUserSettings settings = WorkoutPlansPreferences.getInstance().getTPUserSettings();
			Log.v(TAG, "setting data : "+settings.toString());
			// State counts as present only when it is non-null and its string form is non-empty.
			if (settings.getState() != null && settings.getState().toString().length() > 0) {
				final WorkoutPlanCheckStateModel checkStateModel = settings.getState();
				if (checkStateModel.getWorkout() != null && checkStateModel.getWorkout().length() > 0) {
					// Shown only while the workout loads: after a program's last workout there is none.
					mProgressBar.setVisibility(View.VISIBLE);
					API.getInstance().asyncCallRequest(new WorkoutPlanProgramWorkoutRequest(checkStateModel.getWorkout().toString()), new API.OnAPIAsyncResponse<DataProgramWorkout>() {
						@Override
						public void onAPIRequestSuccess(APIRequest<DataProgramWorkout> request, DataProgramWorkout response) {
							Log.v(TAG, "onAPIRequestSuccess - WorkoutPlanProgramWorkoutRequest " + response.toString());
							try {
								mProgressBar.setVisibility(View.GONE);
								settings.setCurrentWorkout(response);
								// The updated settings are persisted only while the fragment still
								// has a parent, although the in-memory settings object is changed
								// either way.
								if (getParent() != null) {
									WorkoutPlansPreferences.getInstance().setTPUserSettings(settings);
								}
								updateWorkoutSettings(checkStateModel, response.uuid);
								mLblTodayWorkoutName.setText(response.workoutName);
								// Each hyphen is followed by a line break; for example, "Core -
								// Strength" shows as "Core -" on one line and " Strength" on the
								// next.
								if(response.workoutName.contains("-")){
									mLblTodayWorkoutName.setText(response.workoutName.replace("-", "-\n"));
								} else {
									mLblTodayWorkoutName.setText(response.workoutName);
								}
								// The image file name is derived from the response's workout field
								// and saved as workout_background.jpg, the name read at the top of
								// this method.
								String strUrl = String.format("http://images.example/workout_programs/program-backgrounds/"+ response.workout+".jpg");
								// The thread pool executor lets this download run alongside other
								// AsyncTasks instead of waiting on the default serial executor.
								new DownloadHeaderImages().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
										new String[]{strUrl, "workout_background.jpg"});
							} catch (Exception e) {
								Log.w(TAG, "JSONException while WorkoutPlanProgramWorkoutRequest ", e);
							}
						}

						@Override
						public void onAPIRequestFailure(APIRequest<DataProgramWorkout> request, APIException exception) {
							Log.w(TAG, "onAPIRequestFailure - WorkoutPlanProgramWorkoutRequest ", exception);
							mProgressBar.setVisibility(View.GONE);
						}
					});
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "JSONException while updateWorkoutImage ", e);
			mProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Requests the details of the state's workout at "<workout>/details". The first three
	 * exercises that carry video JSON fill the three preview slots in order, and any later ones
	 * are ignored. Each slot gets a fixed asset frame, whichever exercise filled it.
	 */
	void getWorkoutDetail() {
		try {
			final TPUserSettings settings = WorkoutPlansPreferences.getInstance().getTPUserSettings();
			if (settings.getState() != null && settings.getState().toString().length() > 0) {
				final WorkoutPlanCheckStateModel checkStateModel = settings.getState();
				if (checkStateModel.getWorkout() != null && checkStateModel.getWorkout().length() > 0) {
					API.getInstance().asyncCallRequest(new WorkoutPlanWorkoutDetailRequest(String.format("%s/details", checkStateModel.getWorkout())), new API.OnAPIAsyncResponse<WorkoutPlanDownloadNextWorkoutDetailModel>() {
						@Override
						public void onAPIRequestSuccess(APIRequest<WorkoutPlanDownloadNextWorkoutDetailModel> request, WorkoutPlanDownloadNextWorkoutDetailModel response) {
							try {
								int counter = 0;
								if (response.getWorkoutExercises() != null) {
									List<WorkoutExercises> workoutExercises = response.getWorkoutExercises();
									for (int i = 0; i < workoutExercises.size(); i++) {
										WorkoutExercises exercise = workoutExercises.get(i);
									if (exercise.getExerciseVideoJson() != null) {
										if(counter == 0){
											mImageViewTarget = new ImageViewTarget(mViewVideo1);
											PicassoHttps.getInstance().load("file:///android_asset/video_frames/girl-Bodyweight High Knees - Loop_0.jpg").transform(new BitmapBorderTransformation(15, 0)).into(mImageViewTarget);
											counter++;
										}else if (counter == 1){
											mImageViewTarget1 = new ImageViewTarget(mViewVideo2);
											PicassoHttps.getInstance().load("file:///android_asset/video_frames/boy-Bodyweight Pushup (Floor_Regular Grip_Crossed Leg_Left) - Loop_0.jpg").transform(new BitmapBorderTransformation(15, 0)).into(mImageViewTarget1);
											counter++;
										}else if (counter == 2){
											mImageViewTarget2 = new ImageViewTarget(mViewVideo3);
											PicassoHttps.getInstance().load("file:///android_asset/video_frames/girl-Bodyweight Squat (Cossack_Left) - Loop_0.jpg").transform(new BitmapBorderTransformation(15, 0)).into(mImageViewTarget2);
											counter++;
										}

										}
									}

								}
								// Duration is treated as minutes and split into whole hours and
								// leftover minutes. For example, 75 becomes "1 hour 15 mins", and
								// calories go through %s, so 250.0 prints as "250.0 cal". An exact
								// hour such as 60, or anything under 60 such as 45, falls to the
								// else branch: "60 mins, 250 cal" or "45 mins, 250 cal".
								if (response.getWorkoutMet() != null) {
									final double workoutMET = response.getWorkoutMet();
									double workoutDuration = response.getWorkoutDuration();
									double workoutCalories = response.getWorkoutCalDefault();
									int workoutHour = (int) Math.floor(workoutDuration / 60);
									int workoutDurMin =   (int)((workoutDuration-(workoutHour*60))/1);
									if(workoutHour > 0 && workoutDurMin > 0) {
										mLblTodayWorkoutCalorie.setText(String.format("%d hour %d mins, %s cal",workoutHour,workoutDurMin, workoutCalories));
									} else{
										mLblTodayWorkoutCalorie.setText(String.format("%.0f mins, %.0f cal",workoutDuration, workoutCalories));
									}
								}
							} catch (Exception e) {
								Log.w(TAG, "Exception while getWorkoutDetail ", e);
							}
						}

						@Override
						public void onAPIRequestFailure(APIRequest<WorkoutPlanDownloadNextWorkoutDetailModel> request, APIException exception) {
							Log.w(TAG, "onAPIRequestFailure - WorkoutPlanWorkoutDetailRequest ", exception);
							// On failure the calorie text is cleared.
							mLblTodayWorkoutCalorie.setText("");
						}
					});
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "Exception while getWorkoutDetail", e);
		}
	}

	/**
	 * A null schedule only shows a dialog; the method still clears free play mode and checks the
	 * subscription state. When the stored state is present, it reveals the header, keeping the
	 * calorie label hidden, and starts both header loaders. A failure at either stage whose
	 * message matches EXCEPTION_NO_ACTIVE_SCHEDULE, ignoring case, switches to free play, and any
	 * other failure is ignored.
	 */
	void checkState() {
		ProgramEngine.getInstance().getSchedule(new ProgramEngine.ScheduleListener() {
			@Override
			public void success(ActiveScheduleData activeSchedule) {
				try {
					if (activeSchedule == null) {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getParent());
						alertDialogBuilder.setTitle(getString(R.string.no_schedule));
						alertDialogBuilder.setMessage(getString(R.string.no_subscribed_schedule));
						alertDialogBuilder.setNegativeButton(getString(R.string.action_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();
					}
					WorkoutPlansPreferences.getInstance().setFreePlayMode(false);
					ProgramEngine.getInstance().checkState(new ProgramEngine.SubscriptionListener() {
						@Override
						public void success(boolean exercisesFailed) {
							try {
								TPUserSettings settings =WorkoutPlansPreferences.getInstance().getTPUserSettings();
								if (settings.getState() != null && settings.getState().toString().length() > 0) {
									mLblTodayWorkout.setVisibility(View.VISIBLE);
									mLblTodayWorkoutName.setVisibility(View.VISIBLE);
									mLblTodayWorkoutCalorie.setVisibility(View.GONE);
									mViewVideo1.setVisibility(View.VISIBLE);
									mViewVideo2.setVisibility(View.VISIBLE);
									mViewVideo3.setVisibility(View.VISIBLE);
									mBtnPlay.setVisibility(View.VISIBLE);
									mHeaderLayout.setVisibility(View.VISIBLE);
									mRelaxLayout.setVisibility(View.GONE);
									mImgTodayCheck.setVisibility(View.VISIBLE);
									mHeader.setEnabled(true);
									updateWorkoutImage();
									getWorkoutDetail();
								}
							} catch (Exception e) {
								Log.w(TAG, "Exception while checkState: ", e);
							}
						}

						@Override
						public void failure(Exception e) {
							if (e != null && ProgramEngine.EXCEPTION_NO_ACTIVE_SCHEDULE.equalsIgnoreCase(e.getMessage())) {
								showFreePlayMode();
							}
						}
					});
				} catch (Exception e) {
					Log.w(TAG, "Exception while checkState: ", e);
				}
			}

			@Override
			public void failure(Exception e) {
				if (e != null && ProgramEngine.EXCEPTION_NO_ACTIVE_SCHEDULE.equalsIgnoreCase(e.getMessage())) {
					showFreePlayMode();
				}
			}
		});
		// Runs right after getSchedule is requested, without waiting for its callbacks.
		ProgramEngine.getInstance().processWorkoutQueue(getParent());
	}

	/**
	 * Acts only while attached. It sets the free play preference, has the parent, which must be a
	 * WorkoutPlanActivity for the cast, refresh its mode, and then pops this screen.
	 */
	void showFreePlayMode()
	{
		if (getParent() != null)
		{
			WorkoutPlansPreferences.getInstance().setFreePlayMode(true);
			((WorkoutPlanActivity) getParent()).updateProgramMode();
			getParent().pop();
		}
	}


	/**
	 * The state's timestamp is in seconds and is scaled to milliseconds, then compared with the
	 * reset value that DateTimeUtils derives from the current date. A later time gives the rest
	 * view, an exactly equal time gives today's workout, and an earlier time gives a make-up
	 * message. strNext is "First" for workout 1 and "last" when the number equals the count; a
	 * one-workout program gets "First", because that check runs first.
	 */
	void updateWorkoutSettings(final WorkoutPlanCheckStateModel checkStateModel, final String workout_uuid) {
		try {
			Resources.Theme theme = view.getContext().getTheme();
			if (checkStateModel.getNextWorkoutTimestamp() != null) {
				long nextWorkoutTimestamp = checkStateModel.getNextWorkoutTimestamp() * 1000L;
				Date today = new Date();
				Date resetTodayDate = DateTimeUtils.resetFromDate(today);
				long reset = resetTodayDate.getTime();

				int nextWorkoutNum = checkStateModel.getWorkoutNumber();
				int totalWorkoutsCount = checkStateModel.getWorkoutCounts();
				String strNext = "Next";
				if (nextWorkoutNum == 1)
					strNext = "First";
				else if (nextWorkoutNum == totalWorkoutsCount)
					strNext = "last";

				if (nextWorkoutTimestamp > reset) {
					// Integer division by 86,400,000 ms truncates before Math.round. For example,
					// 5 hours ahead gives 0 and 36 hours gives 1, both "Tomorrow", while 72 hours
					// gives 3, "in 3 days".
					int difference = Math.round((nextWorkoutTimestamp - reset) / (1000 * 60 * 60 * 24));
					mBtnPlay.setVisibility(View.GONE);
					mHeaderLayout.setVisibility(View.GONE);
					mRelaxLayout.setVisibility(View.VISIBLE);
					mHeader.setEnabled(false);
					mLblTodayWorkoutName.setVisibility(View.GONE);
					mImgTodayCheck.setVisibility(View.GONE);
					mLblTodayWorkoutCalorie.setVisibility(View.GONE);
					mViewVideo1.setVisibility(View.GONE);
					mViewVideo2.setVisibility(View.GONE);
					mViewVideo3.setVisibility(View.GONE);


					// isShown is true only when the relax layout and all its ancestors are visible
					// and attached, so the chosen label depends on whether the whole header is on
					// screen.
					if (difference <= 1) { // Tomorrow
						if(mRelaxLayout.isShown()){
							mLblTodayWorkouttext.setText(String.format("%s Workout Tomorrow", strNext));
						} else {
							mLblTodayWorkout.setText(String.format("%s Workout Tomorrow", strNext));
						}
					} else if (difference > 1 && difference <= 2) { // day after tomorrow
						if(mRelaxLayout.isShown()){
							mLblTodayWorkouttext.setText(String.format("%s Workout Day After Tomorrow (%s)", strNext, DateTimeUtils.getFormatedDateString(new Date(nextWorkoutTimestamp), "EEE")));
						} else {
							mLblTodayWorkout.setText(String.format("%s Workout Day After Tomorrow (%s)", strNext, DateTimeUtils.getFormatedDateString(new Date(nextWorkoutTimestamp), "EEE")));
						}
					} else { // other day
						if(mRelaxLayout.isShown()){
							mLblTodayWorkouttext.setText(String.format("%s Workout in %d days (%s)", strNext, difference, DateTimeUtils.getFormatedDateString(new Date(nextWorkoutTimestamp), "EEE")));
						} else {
							mLblTodayWorkout.setText(String.format("%s Workout in %d days (%s)", strNext, difference, DateTimeUtils.getFormatedDateString(new Date(nextWorkoutTimestamp), "EEE")));
						}
					}
					// nextInt(4) + 1 picks 1 to 4 evenly, one case per rest background.
					Random r = new Random();
					// random selection of background for rest day
					int Low = 1;
					int High = 4;
					int Result = r.nextInt(High - Low + 1) + Low;
					switch (Result){
						case 1:
							Drawable drawable1 = ResourcesCompat.getDrawable(getResources(), R.drawable.program_rest_bg_1, theme);
							mIvWorkout.setImageDrawable(drawable1);
							break;
						case 2:
							Drawable drawable2 = ResourcesCompat.getDrawable(getResources(), R.drawable.program_rest_bg_2, theme);
							mIvWorkout.setImageDrawable(drawable2);
							break;
						case 3:
							Drawable drawable3 = ResourcesCompat.getDrawable(getResources(), R.drawable.program_rest_bg_3, theme);
							mIvWorkout.setImageDrawable(drawable3);
							break;
						case 4:
							Drawable drawable4 = ResourcesCompat.getDrawable(getResources(), R.drawable.program_rest_bg_4, theme);
							mIvWorkout.setImageDrawable(drawable4);
							break;
					}
				} else if (nextWorkoutTimestamp == reset) {
					if(mRelaxLayout.isShown()){
						mLblTodayWorkouttext.setText(String.format("%s Scheduled Workout Today", strNext));
					} else {
						mLblTodayWorkout.setText(String.format("%s Scheduled Workout Today", strNext));
					}

					// The workout log key is "<workout uuid>_<schedule id>". A stored log with
					// exercises switches the check icon to complete and the play button to its
					// do-again background.
					String uuid =  String.format("%s_%s", workout_uuid, WorkoutPlansManager.getInstance().getScheduleId());
					Database database =  new Database();
					if (new DataFitnessWorkoutLog().logExistsWithExercises(uuid, database)) {
						Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.workout_complete, theme);
						mImgTodayCheck.setImageDrawable(drawable);
						mBtnPlay.setBackgroundResource(R.drawable.workout_do_again);
					}
					mHeader.setEnabled(true);
				} else {
					if(mRelaxLayout.isShown()){
						mLblTodayWorkouttext.setText(String.format("Make up your %s workout Today", strNext));
					} else {
						mLblTodayWorkout.setText(String.format("Make up your %s workout Today", strNext));
					}
					String uuid =  String.format("%s_%s", workout_uuid, WorkoutPlansManager.getInstance().getScheduleId());
					Database database =  new Database();
					if (new DataFitnessWorkoutLog().logExistsWithExercises(uuid, database)) {
						Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.workout_complete, theme);
						mImgTodayCheck.setImageDrawable(drawable);
						mBtnPlay.setBackgroundResource(R.drawable.workout_do_again);
					}
					mHeader.setEnabled(true);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "JSONException while updateWorkoutSettings: ", e);
		}
	}

	/**
	 * Both branches hide the play button, header layout, today label and check icon, show the
	 * relax layout and disable the header. The false branch, used by onResume, also hides the
	 * workout name.
	 */
	void updateUI(boolean status) {
		if (status) {
			mBtnPlay.setVisibility(View.GONE);
			mHeaderLayout.setVisibility(View.GONE);
			mRelaxLayout.setVisibility(View.VISIBLE);
			mHeader.setEnabled(false);
			mLblTodayWorkout.setVisibility(View.GONE);
			mImgTodayCheck.setVisibility(View.GONE);
		} else {
			mBtnPlay.setVisibility(View.GONE);
			mHeaderLayout.setVisibility(View.GONE);
			mRelaxLayout.setVisibility(View.VISIBLE);
			mHeader.setEnabled(false);
			mLblTodayWorkout.setVisibility(View.GONE);
			mImgTodayCheck.setVisibility(View.GONE);
			mLblTodayWorkoutName.setVisibility(View.GONE);
		}
	}

	/**
	 * params[0] is the image URL and params[1] is the cache file name under the program path.
	 * mLoading blocks playPressed for the whole download.
	 */
	private class DownloadHeaderImages extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected void onPreExecute() {
			Log.i(TAG, "onPreExecute Called");
			mProgressBar.setVisibility(View.VISIBLE);
			mLoading = true;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			Log.i(TAG, "onPostExecute Called");
			mProgressBar.setVisibility(View.GONE);
			mLoading = false;
			// The bitmap is applied only while the play button is shown, so a rest-day view keeps
			// its random background. A null result leaves the current image unchanged.
			if (mBtnPlay.isShown() && result != null) {
				mIvWorkout.setImageBitmap(result);
			}
		}

		@Override
		protected Bitmap doInBackground(String... params) {

			Bitmap image = null;
			try {
				// Picasso's blocking get() runs here on the background thread. An IOException is
				// logged and the task returns null.
				image = PicassoHttps.getInstance().load(params[0]).get();
				if (image != null) {
					// The saved file is what updateWorkoutImage loads first on the next visit.
					String filenameCache = WorkoutPlanCache.getProgramPath() + params[1];
					WorkoutPlanCache.saveToCache(image, filenameCache);

				}
			} catch (IOException e) {
				Log.w(TAG, "Exception while load image: ", e);
			}

			return image;
		}

	}

}
