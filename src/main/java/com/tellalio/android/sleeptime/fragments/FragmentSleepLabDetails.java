/*
 * Shows one stored sleep measurement in detail. The hosting FragmentCallback activity supplies the
 * measurement id in a bundle, and onActivityCreated runs initViews. initViews binds the views and
 * listeners, then runs initGraph, which loads the measurement, draws its points or flag messages
 * and fills the averages, and then initStats, which fills the phase percentages, alarm times and
 * note. initGraph must come first because it assigns the measurement field that later steps and
 * every click handler read. The fragment also listens to its note, delete and share dialogs: notes
 * are saved through Measurement.store, a confirmed delete loads another fragment, and sharing
 * uploads a screenshot before opening ShareActivity.
 */
package com.tellalio.android.sleeptime.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.tellalio.android.common.api.ApiHttpRequest;
import com.tellalio.android.common.api.ApiResponse;
import com.tellalio.android.common.social.ShareActivity;
import com.tellalio.android.sleeptime.R;
import com.tellalio.android.sleeptime.dialogs.DeleteConfirmationDialog;
import com.tellalio.android.sleeptime.dialogs.EditNoteDialog;
import com.tellalio.android.sleeptime.dialogs.ShareUploadingDialog;
import com.tellalio.android.sleeptime.dialogs.SleepGraphDialog;
import com.tellalio.android.sleeptime.storage.Measurement;
import com.tellalio.android.sleeptime.storage.MeasurementToJson;
import com.tellalio.android.sleeptime.storage.tables.TableMeasurement;
import com.tellalio.android.sleeptime.util.TellalioCalendar;
import com.tellalio.android.sleeptime.util.Formatter;
import com.tellalio.android.sleeptime.util.Log;
import com.tellalio.android.sleeptime.view.graph.SleepGraph;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FragmentSleepLabDetails extends SherlockFragment implements
		EditNoteDialog.EditNoteDialogListener, DeleteConfirmationDialog.DeleteConfirmationListener,

ShareUploadingDialog.ShareUploadListener {

	/**
	 * Kept across reloads: initGraph reuses it when the activity gives no bundle. A value of -1
	 * means nothing is selected, and then initGraph navigates away instead of loading. onYes
	 * resets it after a successful delete.
	 */
	private long id = -1; // id of shown measurement

	private SleepGraph graph;
	private Measurement measurement;
	private ScrollView scroll;
	private ImageButton deleteIco;
	private ImageButton shareIco;
	private ImageButton noteIco;
	private EditText noteShort;

	/**
	 * Created on the first graph click and reused by later clicks.
	 */
	private SleepGraphDialog sleepGraphDialog;

	private static final String FLURRY_EVENT = "DetailsView";
	private static final String FLURRY_EVENT_DELETE = "DetailsView_Delete";
	private static final String FLURRY_EVENT_SHARE = "DetailsView_Share";
	private static final String FLURRY_EVENT_NOTE = "DetailsView_Note";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Starts a timed Flurry event, which onPause ends with endTimedEvent under the same name.
		FlurryAgent.logEvent(FLURRY_EVENT, true);
		// Refills the note field that onPause empties; the check skips a resume that comes before
		// initGraph has loaded a measurement.
		if (measurement != null && measurement.getNote() != null) {
			noteShort.setText(measurement.getNote());
		}
	}

	@Override
	public void onPause() {
		FlurryAgent.endTimedEvent(FLURRY_EVENT);
		noteShort.setText("");
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sleeplab_details_fragment, container,
				false);
	}

	/**
	 * Views are looked up here because getView() returns the inflated layout only after
	 * onCreateView. The note field and the note icon share one listener, so either opens the edit
	 * dialog.
	 */
	private void initViews() {
		graph = (SleepGraph) getView().findViewById(
				R.id.f_sleeplabDetails_graph);
		scroll = (ScrollView) getView().findViewById(
				R.id.f_sleeplabDetails_scroll);
		deleteIco = (ImageButton) getView().findViewById(
				R.id.f_sleepDetails_delete);
		shareIco = (ImageButton) getView()
				.findViewById(R.id.f_sleepDetails_share);
		noteIco = (ImageButton) getView()
				.findViewById(R.id.f_sleepDetails_note);
		noteShort = (EditText) getView().findViewById(R.id.details_note_short);
		deleteIco.setOnClickListener(onDeleteListener);
		shareIco.setOnClickListener(onShareListener);
		noteShort.setOnClickListener(onAddNoteListener);
		noteIco.setOnClickListener(onAddNoteListener);
		// initGraph loads the measurement that initStats reads, so this order must stay.
		initGraph();
		initStats();
	}

	/**
	 * Fills the detail texts from the loaded measurement and writes "..." where data is absent: in
	 * the four phase fields when the failed flag is set, and in the alarm fields when the stored
	 * rise time is 0 or less.
	 */
	private void initStats() {
		Log.v("FragmentSleepLabDetails",
				MeasurementToJson.toJson(measurement).toString());
		TextView date = (TextView) getView().findViewById(
				R.id.f_sleeplabDetails_summary_title);
		TextView stats_riseTime = (TextView) getView().findViewById(
				R.id.f_sleeplabDetails_stats_riseTime);
		TextView stats_alarmRing = (TextView) getView().findViewById(
				R.id.f_sleeplabDetails_stats_alarmRing);
		TextView stats_alarmSet = (TextView) getView().findViewById(
				R.id.f_sleeplabDetails_stats_alarmSet);
		TextView stats_snoozed = (TextView) getView().findViewById(
				R.id.f_sleeplabDetails_stats_snoozed);

		TextView stats_awake = (TextView) getView().findViewById(
				R.id.f_sleeplabDetails_stats_awake);
		TextView stats_light = (TextView) getView().findViewById(
				R.id.f_sleeplabDetails_stats_light);
		TextView stats_deep = (TextView) getView().findViewById(
				R.id.f_sleeplabDetails_stats_deep);
		TextView stats_efficiency = (TextView) getView().findViewById(
				R.id.f_sleeplabDetails_stats_efficiency);

		if (measurementCheck()) {
			// Indices 0 to 3 go to awake, light, deep and efficiency, in that order.
			String[] phases = measurement.getPhasesPercentage(getActivity());
			// flag 16777216 marks a failed measurement
			if (!measurement.checkFlag(16777216)) {

				stats_awake.setText(phases[0]);
				stats_light.setText(phases[1]);
				stats_deep.setText(phases[2]);
				stats_efficiency.setText(phases[3]);

			} else {
				stats_awake.setText("...");
				stats_light.setText("...");
				stats_deep.setText("...");
				stats_efficiency.setText("...");
			}

			// When the rise time is 0 or below, the date title keeps its old text, because only
			// this branch sets it.
			if (measurement.getRiseTime() > 0) {
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.ZONE_OFFSET, (int) measurement.getTimezone());
				cal.setTimeInMillis(measurement.getRiseTime());
				stats_riseTime.setText(Formatter.format(cal.getTimeInMillis(),
						2));

				cal.setTimeInMillis(measurement.getAlarmSet());
				stats_alarmSet.setText(Formatter.format(cal.getTimeInMillis(),
						2));

				cal.setTimeInMillis(measurement.getAlarmRing());
				stats_alarmRing.setText(Formatter.format(cal.getTimeInMillis(),
						2));

				stats_snoozed.setText("" + measurement.getSnoozeCount());
				date.setText(Formatter.format(measurement.getRiseTime(),
						8));
			} else {
				stats_riseTime.setText("...");
				stats_alarmSet.setText("...");
				stats_alarmRing.setText("...");
				stats_snoozed.setText("...");
			}

			// Null and empty notes both become "". A real note is written now and again 500 ms
			// later by a Runnable posted on the update Handler, which reads the note field at the
			// moment it runs.
			if (measurement.getNote() == null
					|| measurement.getNote().equals("")) {
				note = "";
			} else {
				note = measurement.getNote();
				update.postDelayed(new Runnable() {
					@Override
					public void run() {
						noteShort.setText(note);
						noteShort.invalidate();
					}
				}, 500);

			}
			noteShort.setText(note);
		}
	}

	/**
	 * When no measurement is loaded, asks the activity to load entry 1 of
	 * FragmentCallback.Fragments and returns false; callers skip their work on false.
	 */
	private boolean measurementCheck() {
		if (measurement == null) {
			((FragmentCallback) getActivity())
					.onLoadFragmentRequested(FragmentCallback.Fragments
							.get(1));
			return false;
		}
		return true;
	}

	/**
	 * Takes the id from the activity's transaction bundle under key "id", or keeps the previous id
	 * when there is no bundle. With neither a bundle nor an id, it navigates away instead of
	 * loading.
	 */
	private void initGraph() {
		Bundle b = ((FragmentCallback) getActivity()).getTransactionBundle();

		if (b == null && id == -1) {
			((FragmentCallback) getActivity())
					.onLoadFragmentRequested(FragmentCallback.Fragments
							.get(1));
		} else {
			// without a bundle the previously shown id is kept
			if (b != null) {
				id = b.getLong("id");
			}

			// Cleared first so points and messages of an earlier measurement do not remain on the
			// graph.
			graph.clear();
			graph.clearMessage();
			measurement = TableMeasurement.getMeasurement(getActivity(), id);

			// Without the failed flag, the processed report is plotted. With it, each of flags 16,
			// 1, 256 and 1048576 that is set calls setMessage with its own error string, checked
			// in that order.
			if (!measurement.checkFlag(16777216)) {
				if (measurementCheck()) {
					ArrayList<Measurement.DataPoint> points = measurement
							.getProcessedReport();
					// Each point becomes a row of {timestamp, value}; for example, three points
					// give a 3x2 array.
					double[][] vals = new double[points.size()][2];

					int cnt = 0;
					for (Measurement.DataPoint point : points) {
						vals[cnt][0] = point.getTimestamp();
						vals[cnt][1] = point.getValue();
						cnt++;
					}

					// cnt ends equal to points.size(), so the copy holds every row;
					// System.arraycopy copies the row references of the 2D array, not the inner
					// values.
					double[][] dataOut = new double[cnt][2];
					System.arraycopy(vals, 0, dataOut, 0, cnt);

					graph.setPoints(dataOut, measurement.getStart(),
							measurement.getRiseTime());

					// An empty report plots nothing, so the incomplete message is shown on the
					// graph instead.
					if ((points == null || points.size() == 0)
							&& !measurement
									.checkFlag(16777216)) {
						graph.setMessage(
								getString(R.string.sleeplab_error_incomplete),
								true);
					}
				}
			} else {
				if (measurement.checkFlag(16)) {
					graph.setMessage(
							getString(R.string.sleeplab_error_accelerometer),
							true);
				}

				if (measurement.checkFlag(1)) {
					graph.setMessage(
							getString(R.string.sleeplab_error_battery), true);
				}

				if (measurement.checkFlag(256)) {
					graph.setMessage(getString(R.string.sleeplab_error_short),
							true);
				}

				if (measurement.checkFlag(1048576)) {
					graph.setMessage(
							getString(R.string.sleeplab_error_incomplete), true);
				}
			}

			// Sits outside the flag branch, so the averages are filled for failed measurements
			// too, and the graph becomes clickable either way.
			initAverages();
			graph.setOnClickListener(onGraphClickListener);
		}
	}

	/**
	 * Fills the summary row. The duration comes from FragmentSleepLab.getSleepTimeAvg applied to
	 * the sleep time, and the bed time from the measurement start. Quality is shown as a
	 * percentage, or as "..." for a failed measurement.
	 */
	private void initAverages() {
		long sleepTime = measurement.getSleepTime();
		String avgSleepTime = "";
		avgSleepTime = FragmentSleepLab.getSleepTimeAvg(sleepTime, 1);

		TextView v_avgBedTime = (TextView) getView().findViewById(
				R.id.dataSummary_bedTime);
		TextView v_avgBedTimeAmpm = (TextView) getView().findViewById(
				R.id.dataSummary_bedTime_ampm);
		TextView v_avgSleepTime = (TextView) getView().findViewById(
				R.id.dataSummary_duration);
		TextView v_avgEfficiency = (TextView) getView().findViewById(
				R.id.dataSummary_efficiency);

		Calendar bedTime = Calendar.getInstance();

		TellalioCalendar.setTimezone(bedTime, (int) measurement.getTimezone());
		bedTime.setTimeInMillis(measurement.getStart());
		v_avgBedTime.setText(Formatter.format(bedTime.getTimeInMillis(),
				4));
		// AM/PM is read from the same Calendar after TellalioCalendar.setTimezone was applied with
		// the stored timezone.
		v_avgBedTimeAmpm.setText(bedTime.get(Calendar.AM_PM) == Calendar.AM ? getString(R.string.am)
				: getString(R.string.pm));

		v_avgSleepTime.setText(avgSleepTime);
		if (measurement.checkFlag(16777216)) {
			v_avgEfficiency.setText("...");
		} else {
			v_avgEfficiency
					.setText(String.valueOf(measurement.getQuality()) + "%");
		}
	}

	/**
	 * Captures the whole root view as a JPEG at quality 90 into image.jpeg at the external storage
	 * root, overwriting any earlier file. Returns the file's path, or null when the file cannot be
	 * opened or written.
	 */
	private String takeScreenshot() {
		int scrollx = scroll.getScrollX();
		int scrolly = scroll.getScrollY();
		// The scroll position is saved, reset to the top and the scrollbar hidden for the capture;
		// all of this is restored before the file is written.
		scroll.scrollTo(0, 0);
		scroll.setVerticalScrollBarEnabled(false);
		View parent = getView().getRootView();

		parent.setDrawingCacheEnabled(true);
		// The bitmap is made while the drawing cache is still enabled, because disabling it
		// discards the cache.
		Bitmap bmp = Bitmap.createBitmap(parent.getDrawingCache());
		parent.setDrawingCacheEnabled(false);

		File imageFile = new File(Environment.getExternalStorageDirectory()
				+ "/image.jpeg");

		Log.e("Details", imageFile.getAbsolutePath());

		scroll.scrollTo(scrollx, scrolly);
		scroll.setVerticalScrollBarEnabled(true);

		Bitmap b = bmp;

		try {
			FileOutputStream fout = new FileOutputStream(imageFile);
			try {
				b.compress(Bitmap.CompressFormat.JPEG, 90, fout);
				fout.flush();
			} finally {
				// Runs in finally so the stream is released even when compress or flush throws.
				fout.close();
			}

			return imageFile.getAbsolutePath();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Runs the delayed note refresh posted by initStats; note holds the text that this refresh
	 * writes.
	 */
	Handler update = new Handler();
	String note = "";

	/**
	 * Ignores clicks when flag 268435456 is set or the status is 0. Otherwise shows the long error
	 * text for the first set flag among 16, 1, 256 and 1048576, checked in that order.
	 */
	private View.OnClickListener onGraphClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (sleepGraphDialog == null) {
				sleepGraphDialog = new SleepGraphDialog();
				sleepGraphDialog
						.setOnButtonClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								sleepGraphDialog.dismiss();
							}
						});
			}

			FragmentManager fm = getActivity().getSupportFragmentManager();

			if (measurement.checkFlag(268435456)
					|| measurement.getStatus() == 0) {
				return;
			}

			if (measurement
					.checkFlag(16)) {
				sleepGraphDialog.setButtonText("Back");
				sleepGraphDialog.setText(getString(R.string.sleeplab_error_accelerometer_long));
			} else if (measurement
					.checkFlag(1)) {
				sleepGraphDialog.setButtonText("Back");
				sleepGraphDialog.setText(getString(R.string.sleeplab_error_battery_long));
			} else if (measurement
					.checkFlag(256)) {
				sleepGraphDialog.setButtonText("Back");
				sleepGraphDialog.setText(getString(R.string.sleeplab_error_short_long));
			} else if (measurement
					.checkFlag(1048576)) {
				sleepGraphDialog.setButtonText("Back");
				sleepGraphDialog.setText(getString(R.string.sleeplab_error_incomplete_long));
			}

			sleepGraphDialog.setTitle("title");
			sleepGraphDialog.show(fm, "notification");
		}
	};

	/**
	 * Only opens the confirmation dialog; the deletion itself happens in onYes once the user
	 * confirms.
	 */
	private View.OnClickListener onDeleteListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			FlurryAgent.logEvent(FLURRY_EVENT_DELETE);
			FragmentManager fm = getActivity().getSupportFragmentManager();
			DeleteConfirmationDialog editNoteDialog = new DeleteConfirmationDialog();
			editNoteDialog.show(fm, "fragment_delete_confirmation");
		}
	};

	/**
	 * One dialog instance, shared by the share click and both upload callbacks.
	 */
	ShareUploadingDialog shareDialog = new ShareUploadingDialog();

	private View.OnClickListener onShareListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			FlurryAgent.logEvent(FLURRY_EVENT_SHARE);
			FragmentManager fm = getActivity().getSupportFragmentManager();

			// The dialog is shown before the upload starts and is dismissed in the success
			// callback, or at once when no screenshot could be written.
			shareDialog.show(fm, "fragment_share_uploader");

			String image = takeScreenshot();
			if (image == null) {
				shareDialog.dismiss();
				return;
			}
			ArrayList<BasicNameValuePair> data = new ArrayList<BasicNameValuePair>();
			// Posts the screenshot to "attachment" with a privacy field of "1"; the reply goes to
			// shareResponseCallback.
			data.add(new BasicNameValuePair("privacy", "1"));

			ApiHttpRequest
					.AsyncPost("attachment", new File(image), data,
							shareResponseCallback, getActivity()
									.getApplicationContext());
		}
	};

	private View.OnClickListener onAddNoteListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			FlurryAgent.logEvent(FLURRY_EVENT_NOTE);
			FragmentManager fm = getSherlockActivity()
					.getSupportFragmentManager();
			EditNoteDialog editNoteDialog = new EditNoteDialog();

			// The note is passed to the dialog under "note" only when it is non-empty; otherwise
			// the dialog gets no arguments.
			if (measurement.getNote() != null
					&& !measurement.getNote().equalsIgnoreCase("")) {
				Bundle args = new Bundle();
				args.putString("note", measurement.getNote());
				editNoteDialog.setArguments(args);
			}

			editNoteDialog.show(fm, "fragment_edit_note");
		}
	};

	/**
	 * Handles the upload reply: onSuccess builds the share texts and opens ShareActivity, and
	 * onError shows a failure text in shareDialog.
	 */
	private ApiResponse shareResponseCallback = new ApiResponse() {

		@Override
		public void onSuccess(String response) {
			try {
				JSONObject jsonResponse = new JSONObject(response);
				// The server's "id" for the uploaded image ends the share link. A reply without it
				// throws; the exception is printed and the dialog stays open.
				int id = jsonResponse.getInt("id");

				String url = getString(R.string.url_share);

				String share = url
						+ "?platform=android&screen=https%3A%2F%2Fapi.example%2Fv1%2Fattachment%2F"
						+ id;

				JSONObject fb_val = new JSONObject();
				fb_val.put("text", "This is how I sleep!");
				fb_val.put("name", "SleepTime by Example Labs");
				fb_val.put("link", share);

				// The texts for each service go to ShareActivity as one JSON string under
				// "message_general"; the facebook entry is itself an object with text, name and
				// link.
				JSONObject shareJson = new JSONObject();
				shareJson.put("facebook", fb_val);
				shareJson.put("twitter", "SleepTime by Example Labs: " + share);
				shareJson.put("text", "SleepTime by Example Labs: " + share);
				shareJson.put("link", share);

				Intent i = new Intent(getActivity().getApplicationContext(),
						ShareActivity.class);
				i.putExtra("message_general", shareJson.toString());
				// The result is delivered with request code 5134.
				startActivityForResult(i, 5134);
				shareDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(int errorCode, String response) {
			Log.e("onError", "" + errorCode + " : " + response);
			// The failure text is applied through runOnUiThread.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					shareDialog.onFail("Unfortunately, an error occurred while uploading the file.\n\nPlease, check if you have internet connection and try again.");
				}
			});
		}
	};

	@Override
	public void onFinishedEdit(String text) {
		Log.e("onFinishedEdit", text);

		// A null text leaves the measurement unchanged; any other text, including an empty one, is
		// stored and shown.
		if (text != null) {
			measurement.setNote(text);
			measurement.store(getActivity());
			noteShort.setText(text);
		}
	}

	/**
	 * Declining the delete needs no action.
	 */
	@Override
	public void onNo() {
	}

	@Override
	public void onYes() {
		// The id is reset only when delete reports success, so a later initGraph without a bundle
		// will not reload the removed record.
		if (measurement.delete(getActivity())) {
			id = -1;
			((FragmentCallback) getActivity())
					.onLoadFragmentRequested(FragmentCallback.Fragments
							.get(1));
		}
	}

	/**
	 * Upload dialog events need no handling here; the share flow is driven by
	 * shareResponseCallback.
	 */
	@Override
	public void onCompleted() {
	}

	@Override
	public void onCanceled() {
	}
}
