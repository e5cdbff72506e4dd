/*
 * Shows one program workout: a header with its name, description and exercise count, a list of its
 * exercises with thumbnails, and a button that prepares and starts the workout. The button either
 * opens the program download screen when the files directory is missing, or runs DownloadVideo
 * over every exercise video. A pass that counts every file reaches end(), which stores the workout
 * (if it is new) and a log in the local Database and then opens the player. mJSONArray,
 * mArrayVideos, mDownloadedVideos, startVideoDownloading and the check flag are shared by the
 * click handler, onResume, the background task and end().
 */
package com.tellalio.android.argus.workoutplan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.WorkoutExercises;
import com.tellalio.android.argus.calories.common.BaseFragment;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.FileUtils;
import com.tellalio.android.argus.utils.datetime.DateUtils;
import com.tellalio.android.argus.utils.picasso.BitmapBorderTransformation;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.utils.reachability.InternetReachabilityManager;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.workoutplan.common.Utils;
import com.tellalio.android.argus.workoutplan.data.Database;
import com.tellalio.android.argus.workoutplan.data.fitness.DataFitnessSearchExercises;
import com.tellalio.android.argus.workoutplan.data.fitness.DataFitnessWorkout;
import com.tellalio.android.argus.workoutplan.data.fitness.DataFitnessWorkoutExercise;
import com.tellalio.android.argus.workoutplan.data.fitness.DataFitnessWorkoutLog;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgramWorkout;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlanCache;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansManager;
import com.squareup.picasso.Downloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkoutDetailFragment extends BaseFragment {
	private static String TAG = WorkoutDetailFragment.class.getSimpleName();
	private static final String WORKOUT_JSONOBJECT = "workout_jsonobject";
	private static final String MP4_FORMAT = ".mp4";

	private static final String IMAGE_FORMAT = "-a.jpg";

	/**
	 * Inflated layout, kept across view recreation so onCreateView can hand it back; DownloadVideo
	 * also finds its progress widgets in it.
	 */
	private View view;
	private View mHeader;

	private WorkoutAdapter mWorkoutAdapter;
	private ListView mDetailList;
	/**
	 * Exercises read in onCreateView; they feed the adapter, the row click lookup and the list of
	 * videos to download.
	 */
	private List<WorkoutExercises> mJSONArray;
	private Context mContext;
	private DataProgramWorkout mWorkoutObject;
	private static final String THUMBNAIL_PATH = "http://static.images.example/app_images/img_v5.0/thumbs/";
	private static final String PROPERTY_SETS = "sets";
	private static final String PROPERTY_REPS = "reps";
	private static final String PROPERTY_REST = "rest";
	private static final String PROPTERT_PARAMS = "param_order";
	private static final String WORKOUT_LOG_UUID = "workout_log_uuid";
	private static final String THUMB_PREFIX = "thumb-";

	private static final String FREEPLAY = "Freeplay";
	private static final String PROGRAM = "Program";
	private static final String HEADER = "header";
	/**
	 * Copy taken in onCreateView; end() reads the workout uuid and name from it.
	 */
	private DataProgramWorkout mDataProgramWorkout;
	/**
	 * Set when the download screen is opened, so that the next onResume starts the video download
	 * once the files directory exists.
	 */
	private Boolean mIsCheck = false;
	/**
	 * Chooses the type stored on a newly created workout in end(): Freeplay when true, Program
	 * otherwise.
	 */
	private Boolean mIsTry = false;

	public void setWorkoutJsonObject(DataProgramWorkout dic) {
		this.mWorkoutObject = dic;
	}

	public DataProgramWorkout getWorkoutObject() {
		return mWorkoutObject;
	}

	public void setCheck(Boolean check) {
		this.mIsCheck = check;
	}

	public Boolean getCheck() {
		return this.mIsCheck;
	}

	public void setTry(Boolean isTry) {
		this.mIsTry = isTry;
	}

	public Boolean getTry() {
		return this.mIsTry;
	}

	public static WorkoutDetailFragment newInstance(DataProgramWorkout dic) {
		WorkoutDetailFragment frag = new WorkoutDetailFragment();
		frag.setWorkoutJsonObject(dic);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A stored view that still has a parent is detached and returned as is, so the header and
		// listeners are not added twice; a stored view without a parent falls through and is
		// inflated again.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
				return view;
			}
		}
		// Offline, the stored view is returned unchanged, which is null on first creation;
		// mDetailList then stays null, so onResume and onPause return early.
		if (!InternetReachabilityManager.isOnline()) {
			return view;
		}
		mDataProgramWorkout = new DataProgramWorkout();
		try {
			mDataProgramWorkout = getWorkoutObject();
		} catch (Exception e2) {
			Log.e(TAG, "JSONException: ", e2);
		}

		view = inflater.inflate(R.layout.fragment_subs_workoutdetail, null);

		TextView toptitle = (TextView) view
				.findViewById(R.id.toolbar_text_view_title);
		try {
			toptitle.setText(getWorkoutObject().workoutName);
		} catch (Exception e1) {
			Log.e(TAG, "JSONException", e1);
		}

		initBackArrow();

		mDetailList = (ListView) view
				.findViewById(R.id.listview_workout_fitnessworkout);
		// The header is added as not selectable, so it takes list position 0 and the exercise rows
		// start at position 1.
		mHeader = getActivity().getLayoutInflater().inflate(
				R.layout.header_program_workout_detail, null);
		mDetailList.addHeaderView(mHeader, null, false);
		mHeader.setClickable(false);
		mContext = getActivity();

		// Button
		Button doWorkout = (Button) view.findViewById(R.id.btnDoWorkout);
		doWorkout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View clicked) {
				if (InternetReachabilityManager.isOnline()) {
					// Without the files directory the user is sent to the download screen first;
					// the check flag lets onResume start the videos when they come back.
					if (!Utils.isDirFilesExist()) {
						// if the files are not downloaded yet
						setCheck(true);
						Intent intent = new Intent(mContext,
								ProgramDownloadActivity.class);
						startActivity(intent);
						return;
					} else if (!startVideoDownloading) {
						// The flag stops a second pass from starting while one is running;
						// mDownloadedVideos carries the count from the last pass.
						downloadVideos(mDownloadedVideos);
					}
				} else {
					WorkoutPlansManager.getInstance().failedConnection(
							mContext);
				}

			}
		});
		// Header items
		TextView desc = (TextView) mHeader
				.findViewById(R.id.cell_workout_description);
		TextView title = (TextView) mHeader
				.findViewById(R.id.cell_workout_title);
		TextView exCount = (TextView) mHeader
				.findViewById(R.id.cell_exercise_count);
		try {
			desc.setText(getWorkoutObject().workoutDescription);
			title.setText(getWorkoutObject().workoutName);
			// The count is shown only for a non-empty list, e.g. six exercises give "6 Ex."; a
			// null or empty list leaves the layout's own text.
			mJSONArray = getWorkoutObject().getWorkoutExercises();
			if (mJSONArray != null && mJSONArray.size() > 0) {
				exCount.setText(mJSONArray.size() + " Ex.");
			}

		} catch (Exception e1) {
			Log.e(TAG, "JSONException: ", e1);
		}
		return view;
	}

	private void initBackArrow() {
		CenteredCustomFontView arrow = (CenteredCustomFontView) view
				.findViewById(R.id.toolbar_back_arrow);
		arrow.setText(MaterialDesignIconMap.getInstance().get("arrow_left"));
		arrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pops this fragment off the parent's stack.
				getParent().pop();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		getParent().getActiveFragment();
		// No list means onCreateView returned early while offline, so there is nothing to fill.
		if (mDetailList == null) {
			return;
		}
		refreshData();

		// Only after a return from the download screen with the directory present; offline the
		// flag stays set, so a later resume tries again.
		if (getCheck() && Utils.isDirFilesExist()) {
			if (InternetReachabilityManager.isOnline()) {
				setCheck(false);
				downloadVideos(mDownloadedVideos);
			} else {
				WorkoutPlansManager.getInstance().failedConnection(mContext);
			}
		}

		mDetailList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				final Database database = new Database();
				FitnessExerciseViewFragment frag = new FitnessExerciseViewFragment();
				try {
					// One is subtracted because the header holds position 0, e.g. a tap on
					// position 1 opens the first exercise.
					WorkoutExercises workoutExercises = mJSONArray.get(position - 1);
					// The exercise is loaded from the Database by its uuid and pushed as a
					// read-only view with its controls hidden.
					DataFitnessSearchExercises dataFitnessSearchExercises = new DataFitnessSearchExercises(database, workoutExercises.getExerciseUuid());
					frag.setExercise(dataFitnessSearchExercises);
					frag.setValue(true);
					frag.setHideControls(true);
					getParent().push(frag, true);
				} catch (Exception e) {
					Log.e(TAG, "JSONException", e);
				}
			}
		});

	}

	private int index = 0;
	private int mTopOffset = 0;

	public void onPause() {
		super.onPause();
		if (mDetailList == null) {
			return;
		}
		// Keeps the first visible row and its child's top edge, e.g. -40 when that row is scrolled
		// 40 px up, or 0 when the list has no children; refreshData restores both.
		index = mDetailList.getFirstVisiblePosition();
		View v = mDetailList.getChildAt(0);
		mTopOffset = (v == null) ? 0 : v.getTop();
	}

	private void refreshData() {
		// A new adapter is built on each resume, and the saved scroll position is then applied to
		// it.
		mWorkoutAdapter = new WorkoutAdapter(mContext, mJSONArray);
		mDetailList.setAdapter(mWorkoutAdapter);
		mDetailList.setSelectionFromTop(index, mTopOffset);
	}

	class WorkoutAdapter extends BaseAdapter {
		Context mContext;
		List<WorkoutExercises> mExercisesList;;
		private LayoutInflater inflater = null;

		WorkoutAdapter(Context context, List<WorkoutExercises> workoutExercisesList) {
			mContext = context;
			// A null list becomes an empty one, so getCount returns 0 and no rows are built.
			if (workoutExercisesList != null)
				mExercisesList = workoutExercisesList;
			else
				mExercisesList = new ArrayList<WorkoutExercises>();
			inflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return mExercisesList.size();
		}

		@Override
		public Object getItem(int position) {
			return mExercisesList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View vi = convertView;
			final ViewHolder holder;
			// A recycled row keeps its ViewHolder in the tag, so the three view lookups run only
			// when a row is first inflated.
			if (convertView == null) {
				vi = inflater.inflate(R.layout.cell_program_workout_detail, null);
				holder = new ViewHolder();
				holder.workoutName = (TextView) vi.findViewById(R.id.cell_gradient_exercise_title);
				holder.image = (ImageView) vi.findViewById(R.id.cell_gradient_exercise_icon_image);
				holder.workoutSets = (TextView) vi.findViewById(R.id.cell_gradient_exercise_sets);
				vi.setTag(holder);
			} else {
				holder = (ViewHolder) vi.getTag();
			}
			try {
				WorkoutExercises c = (WorkoutExercises) mExercisesList.get(position);
				// A bracketed part moves to a second line, e.g. "Squat (Barbell)" becomes "Squat
				// \n(Barbell)".
				holder.workoutName.setText(c.getExerciseName().replace("(", "\n("));
				holder.workoutName.setTypeface(Typeface.DEFAULT);

				// Gives a label such as "sets:3, reps:10, rest:60" from the three values as they
				// are stored.
				String sLbl = String.format("sets:%s, reps:%s, rest:%s",
						c.getExerciseSets(),
						c.getExerciseReps(),
						c.getExerciseRests());
				holder.workoutSets.setText(sLbl);
				holder.workoutSets.setTypeface(Typeface.DEFAULT);

				// The thumbnail name uses the raw exercise name, e.g. "Squat" gives
				// "thumb-Squat-a.jpg" under the thumbnail base path; any exception while binding
				// is logged and the row is returned partly filled.
				String img = THUMB_PREFIX + c.getExerciseName() + IMAGE_FORMAT;
				PicassoHttps.getInstance()
						.load(THUMBNAIL_PATH + img)
						.transform(new BitmapBorderTransformation(15, Color.TRANSPARENT))
						.into(holder.image);
			} catch (Exception e) {
				Log.e(TAG, "JSONException", e);
			}
			return vi;
		}

		class ViewHolder {
			TextView workoutName;
			ImageView image;
			TextView workoutSets;
		}
	}

	///////////////////////////////////////////// Log Part

	private ArrayList<String> mArrayVideos;

	/**
	 * Rebuilds mArrayVideos from scratch on every call, so the list size used for progress and
	 * completion always matches the current exercises; an exception on one exercise is logged and
	 * the loop moves on.
	 */
	private void downloadProgramVideos() {
		mArrayVideos = new ArrayList<String>();
		for (int i = 0; mJSONArray != null && i < mJSONArray.size(); i++) {
			try {
				WorkoutExercises exercise = mJSONArray.get(i);

				final Map<String, String> videoJson = exercise.getExerciseVideoJson();
				if (videoJson != null) {
					for (final String val : videoJson.values()) {
						// Values of length 0 or 1 are skipped; others get the extension, e.g.
						// "squat_a" becomes "squat_a.mp4".
						if (val.length() > 1) {
							mArrayVideos.add(val + MP4_FORMAT);
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "JSONException", e);
			}
		}
	}

	/**
	 * The count holds the result of the last finished pass; the flag is true from downloadVideos
	 * until onPostExecute ends a pass on failure or on a missing directory.
	 */
	private Integer mDownloadedVideos = 0;
	private boolean startVideoDownloading = false;

	/**
	 * Writes the workout if it is not stored yet, then a log for this session, and launches the
	 * player with that log.
	 */
	private void end() {
		DataFitnessWorkoutLog dataFitnessWorkoutLog = new DataFitnessWorkoutLog();

		// The current time is saved as the log date and read back later as the log's reading time.
		DateUtils.setNELogDate(new Date(), mContext);
		ArrayList<DataFitnessWorkoutExercise> data = new ArrayList<DataFitnessWorkoutExercise>();

		// One Database instance serves both submitChanges calls and the reload between them.
		final Database db = new Database(true);
		// The schedule id makes each schedule's copy distinct, e.g. uuid "w1" with schedule "s9"
		// gives "w1_s9".
		String workout_uuid = mDataProgramWorkout.uuid;
		String scheduleId = WorkoutPlansManager.getInstance().getScheduleId();
		if (scheduleId != null) {
			workout_uuid = String.format("%s_%s", mDataProgramWorkout.uuid, scheduleId);
		}
		DataFitnessWorkout work = new DataFitnessWorkout(workout_uuid, db);

		// An id below 1 is treated as no stored workout, so the workout and all its exercises are
		// created in this Database.
		if (work.fitnessWorkoutId < 1) {
			DataFitnessWorkout dataFitnessWorkout = new DataFitnessWorkout();
			dataFitnessWorkout.userId = Long.parseLong("1");
			dataFitnessWorkout.createdOn = DateUtils.convertToUTC(new Date(), mContext);
			dataFitnessWorkout.uuid = workout_uuid;
			dataFitnessWorkout.workoutName = mDataProgramWorkout.workoutName;
			if (mIsTry) {
				dataFitnessWorkout.workoutType = FREEPLAY;
			} else {
				dataFitnessWorkout.workoutType = PROGRAM;
			}
			dataFitnessWorkout.originatorUuid = "";
			// Places the new workout after every stored one, e.g. a highest order of 4 gives 5.
			dataFitnessWorkout.sortOrder = dataFitnessWorkout.getMaxSortOrder(db) + 1;
			dataFitnessWorkout.isCircuit = true;
			dataFitnessWorkout.updatedOn = DateUtils.convertToUTC(new Date(), mContext);
			dataFitnessWorkout.deletedOn = null;

			db.mDataFitnessWorkouts.add(dataFitnessWorkout);

			List<WorkoutExercises> exlist = getWorkoutObject().getWorkoutExercises();
			for (int j = 0; exlist != null && j < exlist.size(); j++) {
				WorkoutExercises dicExercise = exlist.get(j);
				DataFitnessWorkoutExercise dataFitnessWorkoutExercise = new DataFitnessWorkoutExercise();
				dataFitnessWorkoutExercise.createdOn = DateUtils.convertToUTC(new Date(), mContext);
				dataFitnessWorkoutExercise.uuid = WorkoutPlansManager.getInstance().getUUID();
				// Each exercise stores sets, reps and rest, plus param_order "sets,reps,rest"
				// naming the keys in that order.
				HashMap<String, Object> dic = new HashMap<String, Object>();
				ArrayList<String> param_order = new ArrayList<String>();
				dic.put(PROPERTY_SETS, dicExercise.getExerciseSets());
				param_order.add(PROPERTY_SETS);
				dic.put(PROPERTY_REPS, dicExercise.getExerciseReps());
				param_order.add(PROPERTY_REPS);
				dic.put(PROPERTY_REST, dicExercise.getExerciseRests());
				param_order.add(PROPERTY_REST);
				dic.put(PROPTERT_PARAMS, TextUtils.join(",", param_order));
				param_order.clear();
				dataFitnessWorkoutExercise.workoutExercise = dic;
				dataFitnessWorkoutExercise.exerciseType = "";
				dataFitnessWorkoutExercise.hname = "";
				dataFitnessWorkoutExercise.exerciseId = String.valueOf(dicExercise.getExerciseUuid());
				dataFitnessWorkoutExercise.type = "";
				dataFitnessWorkoutExercise.workoutUuid = workout_uuid;
				// The stored order follows the list index: 0, 1, 2 and so on.
				dataFitnessWorkoutExercise.sortOrder = j;
				dataFitnessWorkoutExercise.updatedOn = DateUtils.convertToUTC(new Date(), mContext);
				dataFitnessWorkoutExercise.deletedOn = null;
				dataFitnessWorkoutExercise.dirty = true;

				db.mDataFitnessWorkoutExercises.add(dataFitnessWorkoutExercise);
			}

		}

		db.submitChanges();
		// The log belongs to the stored workout, which on the first run was only just written.
		work = new DataFitnessWorkout(workout_uuid, db);

		DataFitnessWorkoutExercise dataFitnessWorkoutExercise = new DataFitnessWorkoutExercise();

		// The log gets a fresh uuid, which is also passed to the player.
		dataFitnessWorkoutLog.uuid = WorkoutPlansManager.getInstance().getUUID();
		dataFitnessWorkoutLog.userId = Long.valueOf("1");
		dataFitnessWorkoutLog.workoutName = mDataProgramWorkout.workoutName;
		dataFitnessWorkoutLog.workout = work;
		dataFitnessWorkoutLog.setTimeZone(DateUtils.getLocalTimeZoneName());
		dataFitnessWorkoutLog.setTimeZoneMap(DateUtils.getTimeZoneValue(dataFitnessWorkoutLog.getTimeZone()));
		dataFitnessWorkoutLog.workoutUuid = workout_uuid;
		dataFitnessWorkoutLog.readingOn = DateUtils.getNELogDate(mContext);
		dataFitnessWorkoutLog.readingOnUtc = DateUtils.convertToUTC(dataFitnessWorkoutLog.readingOn, mContext);
		dataFitnessWorkoutLog.createdOn = DateUtils.convertToUTC(new Date(), mContext);
		dataFitnessWorkoutLog.updatedOn = DateUtils.convertToUTC(new Date(), mContext);
		dataFitnessWorkoutLog.deletedOn = null;
		// The exercises read back for the stored workout are attached to the log.
		ArrayList<DataFitnessWorkoutExercise> allCategories = dataFitnessWorkoutExercise.getWorkoutExercisesOnWorkout(work, db);
		dataFitnessWorkoutLog.setFitnessWorkout(allCategories);
		// remove header cells
		for (final DataFitnessWorkoutExercise fitnessWoExercise : allCategories) {
			if (!fitnessWoExercise.type.equalsIgnoreCase(HEADER))
				data.add(fitnessWoExercise);
		}

		db.mDataFitnessWorkoutLogs.add(dataFitnessWorkoutLog);
		db.submitChanges();
		// The player starts only while this fragment is attached and its activity is not
		// finishing; the log is saved either way.
		if (ContextUtils.isAttachedToNotFinishing(this)) {
			Intent intent = new Intent(mContext, WorkoutPlayerActivity.class);
			intent.putExtra(WORKOUT_LOG_UUID, dataFitnessWorkoutLog.uuid);
			intent.putExtra(WORKOUT_JSONOBJECT, (Parcelable) getWorkoutObject());
			startActivity(intent);
			if (getParent() != null)
				getParent().pop();
		}
	}

	/////////////////////////////////////////// Downloader////////////////////////////////////////

	class DownloadVideo extends AsyncTask<String, Integer, Integer> {

		/**
		 * pb and progressBar both show the percentage and txtValue shows the file count.
		 */
		private ProgressBar pb;
		private ProgressBar progressBar;
		private TextView txtValue;
		/**
		 * Set only when a file really has to be transferred, so a pass where every file passes the
		 * size check never shows pb or the count text.
		 */
		private boolean updateUI = false;

		protected DownloadVideo(View view) {
			pb = (ProgressBar) view.findViewById(R.id.progressBar);
			progressBar = (ProgressBar) view.findViewById(R.id.pb);
			txtValue = (TextView) view.findViewById(R.id.txtProgress);
		}

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Integer result) {
			Log.i(TAG, "Video download onPostExecute Called ");
			pb.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			txtValue.setVisibility(View.GONE);
			// The files directory has gone: the pass ends, the check flag is set and the download
			// screen opens again, so onResume can restart.
			if (!Utils.isDirFilesExist()) {
				startVideoDownloading = false;
				setCheck(true);
				if (ContextUtils.isAttachedToNotFinishing(WorkoutDetailFragment.this)) {
					Intent intent = new Intent(mContext, ProgramDownloadActivity.class);
					startActivity(intent);
				}
				return;
			}

			// A pass that stopped at a failed file ends the download and tells the user, whose next
			// tap on the button starts a new pass.
			if (result < mArrayVideos.size()) {
				startVideoDownloading = false;
				WorkoutPlansManager.getInstance().failedConnection(mContext);
				return;
			}
			// start the workout now that all videos are downloaded
			downloadVideos(result);

		}

		@Override
		protected Integer doInBackground(String... filenames) {
			// Counts skipped and downloaded files alike; the loop stops at the first failure, so
			// the result is below the list size only when a pass failed.
			int numberOfFilesDownloaded = 0;

			// Each video is stored under the program video directory with its own file name.
			final String rootDir = WorkoutPlanCache.getProgramVideoPath();
			final File rootFile = new File(rootDir);
			//don't forget the slash in he end
			final String path = "http://assets.images.example/workout_programs/assets_android/";

			for (final String filename : filenames) {
				final File localFile = new File(rootFile, filename);
				InputStream is = null;
				FileOutputStream fos = null;

				try {

					// The file name is encoded for the URL path, so a space becomes "%20".
					final Downloader.Response response = Utils.getResponse(path + URLEncoder.encode(filename, "UTF-8").replace("+", "%20"));
					// The server length is compared with the local file length to tell a complete
					// file from a partial one.
					final long dataSize = response.getContentLength();

					//compare local and server file sizes
					if (localFile.exists()) {
						Log.d(TAG, "got data size a: " + dataSize + " for file " + filename + " with size: " + localFile.length());
						//file already exits
						if (dataSize == localFile.length()) {
							// at first close opened input stream
							FileUtils.quietCloseStream(response.getInputStream());
							publishProgress(++numberOfFilesDownloaded);
							continue;
						} else {
							// A size mismatch means a partial or stale file, so it is deleted and
							// downloaded again.
							localFile.delete();
							Log.d(TAG, "file is corrupted.. re downloading: " + filename);
						}
					}

					updateUI = true;
					is = response.getInputStream();
					// Opened in overwrite mode, so the new data replaces any earlier content.
					fos = new FileOutputStream(localFile, false);
					int fileSize = Utils.copyStream(is, fos);
					Log.d(TAG, "downloaded: " + fileSize + " fileSize: " + localFile.length());
					publishProgress(++numberOfFilesDownloaded);
				} catch (Exception e) {
					// remove file if error
					if (localFile.exists()) {
						localFile.delete();
					}
					// A failed file is removed so it is not taken as complete later, and the files
					// after it are not tried in this pass.
					break;
				} finally {
					// Both streams are closed after each file, whether it succeeded or failed.
					FileUtils.quietCloseStream(fos);
					FileUtils.quietCloseStream(is);

				}
			}

			return numberOfFilesDownloaded;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			//update UI progress here
			if (updateUI) {
				pb.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				txtValue.setVisibility(View.VISIBLE);

				// The percentage is files counted over list size, e.g. 3 of 8 gives 37.5, which
				// rounds to 38.
				int value = Math
						.round(((float) progress[0] + 0.0f) / ((float) mArrayVideos.size() + 0.0f) * 100.0f);
				pb.setProgress(value);
				progressBar.setProgress(value);
				// The count text shows, e.g., "3 of 8" in black.
				TextView lblProgressMessage = (TextView) view.findViewById(R.id.txtProgress);
				lblProgressMessage.setTextColor(Color.BLACK);
				lblProgressMessage.setText(progress[0]
						+ " of " + mArrayVideos.size());
			}
		}
	}

	/**
	 * This is called again from onPostExecute once a pass has gone through the whole list. While
	 * the count is below the list size, a new pass runs over the whole list. Files already
	 * complete are skipped by their size check. When the count reaches the list size, the workout
	 * log is written and the player starts.
	 */
	private void downloadVideos(final Integer result) {
		// A null count is read as 0, so the first pass starts from nothing.
		mDownloadedVideos = result != null ? result : 0;
		startVideoDownloading = true;
		// The video list is rebuilt before the comparison, so it uses the current exercises.
		downloadProgramVideos();
		// More videos than counted files means another pass is needed; otherwise end() writes the
		// log and opens the player.
		if (mArrayVideos.size() > mDownloadedVideos) {
			final String[] paths = mArrayVideos.toArray(new String[mArrayVideos.size()]);
			DownloadVideo download = new DownloadVideo(view);
			// The thread pool executor is used so the pass does not wait behind other tasks on the
			// serial executor.
			download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, paths);
		} else
			end();
	}
}
