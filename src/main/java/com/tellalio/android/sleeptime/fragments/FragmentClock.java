/*
 * The fragment shows a settable wake-up clock and runs a night recording. Its start button either
 * starts accelerometer sampling, schedules the alarm and opens the night screen, or stops the
 * recording and stores a measurement. Each sensor sample goes to the algorithm object, and the
 * returned bits become orientation, wake-up and snooze notifications back to the data provider.
 * When the night screen returns OK with a stopAlarm extra, the alarm is stopped and recordingStop
 * builds the measurement from the processed data plus ring and rise times. The views, provider and
 * algorithm set up in onActivityCreated are used by onResume and every handler.
 */
package com.tellalio.android.sleeptime.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.tellalio.android.common.api.ApiHttpRequest;
import com.tellalio.android.common.util.Device;
import com.tellalio.android.sleeptime.IntroActivity;
import com.tellalio.android.sleeptime.NightActivity;
import com.tellalio.android.sleeptime.R;
import com.tellalio.android.sleeptime.accelerometer.AccelerometerDataProvider;
import com.tellalio.android.sleeptime.accelerometer.AccelerometerListener;
import com.tellalio.android.sleeptime.accelerometer.providers.CSVDataProvider;
import com.tellalio.android.sleeptime.alarm.SleepAlarmManager;
import com.tellalio.android.sleeptime.algorithm.AlgorithmInterface;
import com.tellalio.android.sleeptime.storage.Measurement;
import com.tellalio.android.sleeptime.storage.PrefManager;
import com.tellalio.android.sleeptime.util.ExecutionTimer;
import com.tellalio.android.sleeptime.util.Log;
import com.tellalio.android.sleeptime.view.Clock;
import com.zubhium.ZubhiumSDK;

public class FragmentClock extends SherlockFragment {
	private static final String LOG_TAG = "FragmentClock";

	/**
	 * Preference key that recordingStop resets to -1 after storing a measurement, marking the
	 * start of a new cycle.
	 */
	public static final String EXTRA_MEASUREMENT_ID = "measurementId";

	// view
	private Clock clock;
	private Button start;
	private TextView alarmTime;
	private TextView alarmTimeAm;
	private TextView alarmTimePm;
	/**
	 * Filled from the clock at view setup; index 2 is 0 for AM and anything else for PM, and picks
	 * which label is highlighted.
	 */
	int alarmTimeAMPM[];
	// data
	private AlgorithmInterface algorithmInterface;
	private AccelerometerDataProvider accelerometerDataProvider;

	private ZubhiumSDK zSdk;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// settings
		ApiHttpRequest.AsyncRequest(Device.getSettingURL(getActivity()), null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		long start = ExecutionTimer.Start("FragmentClock::onActivityCreated");
		// getView() is non-null here because onCreateView has already returned the inflated
		// layout.
		initViews();
		initAccelerometer();
		// data
		algorithmInterface = new AlgorithmInterface();
		ExecutionTimer.End(start);
	}

	@Override
	public void onResume() {
		super.onResume();
		long start = ExecutionTimer.Start("FragmentClock :: onResume");
		PrefManager.init(getActivity());
		// The flag is written right after launching, so the intro opens at most once even if the
		// user leaves it early; request code 1988 is not handled in onActivityResult.
		if (!PrefManager.getBoolean("intro_shown", false)) {
			Intent intent = new Intent(getActivity(), IntroActivity.class);
			startActivityForResult(intent, 1988);
			PrefManager.putBoolean("intro_shown", true);
		}

		// Paired with stopClock in onPause.
		clock.startClock();
		if (!PrefManager.isInitialized()) {
			PrefManager.init(getActivity());
		}
		// Same preference, with the same default of 30, that recordingStart passes when scheduling
		// the alarm.
		clock.setWakeDiff(PrefManager.getInt("pref_alarm_phase",
				30));
		accelerometerDataProvider.registerScreenReciver();

		SleepAlarmManager alarmManager = SleepAlarmManager
				.get(getActivity());
		// A positive value from restart reopens the night screen with request 1337, so its result
		// takes the same path as a recording started by the button.
		long value = alarmManager.restart(getActivity());
		if (value > 0)
			startActivityForResult(new Intent(getActivity(),
					NightActivity.class),
					1337);

		ExecutionTimer.End(start);
	}

	@Override
	public void onPause() {
		super.onPause();
		// State is saved before the clock stops.
		clock.saveState();
		clock.stopClock();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.clock_fragment, container, false);
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// check if stopped from alarm
		if (requestCode == 1337
				&& resultCode == Activity.RESULT_OK) {
			intentCheck(data);
		}
	}

	private void initViews() {
		clock = (Clock) getView().findViewById(R.id.f_clock_clock);
		start = (Button) getView().findViewById(R.id.f_clock_start);
		alarmTime = (TextView) getView().findViewById(R.id.f_clock_alarmTime);
		alarmTimeAm = (TextView) getView().findViewById(R.id.f_clock_am);
		alarmTimePm = (TextView) getView().findViewById(R.id.f_clock_pm);
		// events..
		clock.setOnTimeChangedListener(onTimeChanged);
		start.setOnClickListener(onStartClick);
		alarmTime.setText(clock.getWakeUpTimeString());
		alarmTimeAMPM = clock.getWakeUpTimeAMPM();
		if (alarmTimeAMPM[2] == 0) {
			// AM
			alarmTimeAm.setTextColor(Color.parseColor("#D5D5D5"));
			alarmTimePm.setTextColor(Color.parseColor("#404040"));
		} else {
			// PM
			alarmTimeAm.setTextColor(Color.parseColor("#404040"));
			alarmTimePm.setTextColor(Color.parseColor("#D5D5D5"));
		}
		// Consumes every touch; the start indicator shows while pressed and is cleared on up or
		// cancel so it cannot stay lit.
		alarmTime.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					clock.toggleStartIndicator(true);
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					clock.toggleStartIndicator(false);
				}
				return true;
			}
		});
	}

	private void initAccelerometer() {
		accelerometerDataProvider = AccelerometerDataProvider
				.get(getActivity().getApplicationContext());
		// Only source 1 is treated specially elsewhere: it skips alarm scheduling and the night
		// screen.
		accelerometerDataProvider
				.setSource(0);
		accelerometerDataProvider.addListener(accelerometerCallback);
	}

	private void readFromFile() {
		accelerometerDataProvider
				.setSource(1);
		// Each finished file chunk is stored as a measurement; if more data remains a new
		// recording starts with the clock's current wake-up time, chaining until hasMore is false.
		accelerometerDataProvider
				.setCVSReaderCallback(new AccelerometerDataProvider.CSVReaderCallback() {
					@Override
					public void done(long alarmRing, long alarmTime,
							int snoozeCount, boolean hasMore) {
						recordingStop(alarmRing, alarmTime,
								snoozeCount, true);
						if (hasMore) {
							Toast.makeText(getActivity(),
									"More data to process", Toast.LENGTH_LONG)
									.show();
							recordingStart(clock.getWakeUpTime());

						}
					}
				});
	}

	private AccelerometerListener.AccelerometerCallback accelerometerCallback = new AccelerometerListener.AccelerometerCallback() {
		@Override
		public boolean shouldReceiveScreenStatusChanged() {
			// we don't need it here
			return false;
		};

		@Override
		public boolean shouldReceiveWakeUpRequested() {
			// we don't need it here
			return false;
		};

		@Override
		public boolean shouldReveiveScreenDirectionChanged() {
			return false;
		};

		@Override
		public void OnSensorData(long timestamp, float x, float y, float z) {
			// addSample returns a bitmask, logged only when it differs from the previous one.
			int res = algorithmInterface.addSample(x, y, z, timestamp);
			if (res != lastRes) {
				lastRes = res;
				Log.d(LOG_TAG, "res: %s", Integer.toBinaryString(res));
			}
			// Bits are tested independently, so one sample can trigger several notifications; for
			// example res 0x05 notifies orientation true and a wake-up request.
			if ((res & 0x01) == 0x01) {
				Log.d(LOG_TAG, "notifyOrientationChange(true)");
				accelerometerDataProvider.notifyOrientationChange(true);
			}
			if ((res & 0x02) == 0x02) {
				Log.d(LOG_TAG, "notifyOrientationChange(false)");
				accelerometerDataProvider.notifyOrientationChange(false);
			}
			if ((res & 0x04) == 0x04) {
				Log.d(LOG_TAG, "notifyWakeUpRequested()");
				accelerometerDataProvider.notifyWakeUpRequested();
			}
			// snooze
			if ((res & 0x08) == 0x08) {
				Log.d(LOG_TAG, "onSnooze()");
				accelerometerDataProvider.notifySnoozeRequested();
			}
		}

		@Override
		public void OnScreenStatusChanged(boolean isOn) {
			// we don't need it here
		};

		@Override
		public void OnScreenDirectionChanged(boolean isDown) {
			// we don't need it here
		};

		@Override
		public void OnWakeUpRequested() {
			// we don't need it here
		};

		@Override
		public void OnSnooze() {
			// we don't need it here
		};
	};

	private void startAccelerometer() {
		// Reset first so data from a previous run does not carry into the new one.
		accelerometerDataProvider.reset();
		accelerometerDataProvider.startService(clock.getWakeUpTimeMillis());
	}

	private Measurement stopAccelerometer() {
		Log.d(LOG_TAG, "stopAccelerometer()");
		return accelerometerDataProvider.stopService();
	}

	private void intentCheck(Intent data) {
		// Without extras nothing is stopped; the night screen is only reopened if a recording is
		// still running.
		if (data == null || data.getExtras() == null) {
			resumeAlarmIfNeeded();
			return;
		}
		Bundle bundle = data.getExtras();
		if (bundle.containsKey("stopAlarm")) {
			// Removed before setIntent so the activity's stored intent no longer carries the stop
			// request.
			bundle.remove("stopAlarm");
			getActivity().setIntent(data);
			SleepAlarmManager
					.stop(getActivity());
			Log.d(LOG_TAG, "SNOOZE_COUNT %s",
					data.getIntExtra("snooze_count", -1));
			// Missing ring and rise extras default to -1, which recordingStop treats as unknown;
			// battery_end defaults to 100, so the flag is false only when the battery ended at 20
			// or below.
			recordingStop(
					data.getLongExtra("alarm_ring", -1),
					data.getLongExtra("rise_time", -1),
					data.getIntExtra("snooze_count", -1),
					data.getIntExtra("battery_end", 100) > 20);
		} else {
			resumeAlarmIfNeeded();
		}
	}

	private void resumeAlarmIfNeeded() {
		// A file replay (source 1) never reopens the night screen.
		if (accelerometerDataProvider.isRunning()
				&& accelerometerDataProvider.getSource() != 1) {
			Log.d("Restarting NightActivity!");
			startActivity(new Intent(getActivity(), NightActivity.class));
		}
	}

	private void recordingStop(long alarmRing, long riseTime, int snoozeCount,
			boolean flag) {
		Log.e(LOG_TAG, "stopService");
		Measurement newMeasurement = stopAccelerometer();
		// With no measurement nothing is stored and the alarm is left as it is.
		if (newMeasurement == null)
			return;
		SleepAlarmManager manager = SleepAlarmManager.get(getActivity());
		// in case it was triggered from inside or from button or from next
		// screen we stop the alarm so it doesnt mess up
		manager.cancel(getActivity());

		// Each row holds a timestamp at index 0 and a value at index 1; the array is final so the
		// writer thread can capture it.
		final double processedData[][] = algorithmInterface.getData();
		if (processedData != null && processedData.length > 0) {
			for (double[] point : processedData)
				newMeasurement.addProcessedDataPoint((long) point[0],
						point[1]);
			newMeasurement.store(getActivity());

			// write to file
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					CSVDataProvider
							.writeData(processedData, getActivity());
					Log.d("FragmentClock", "Done writting data!");
				}
			});
			thread.start();

		} else
			Log.d("FragmentClock", "Algorithm returned NULL or len==0");

		// When both times are -1 and data exists, times come from the first and last rows: first
		// 1000, last 29000 gives ring and rise 29000, sleep 28000, start and creation 1000.
		// Otherwise sleep is rise minus start.
		if (alarmRing == -1 && riseTime == -1 && processedData != null
				&& processedData.length > 0) {
			Log.d("FragmentClock",
					"Extracting sleep duration etc from processed data!");
			// set alarmRing, riseTime sleepTime etc from the processed data
			newMeasurement.setAlarmRing((long) processedData[processedData.length - 1][0]);
			newMeasurement.setRiseTime((long) processedData[processedData.length - 1][0]);
			newMeasurement.setSleepTime((long) processedData[processedData.length - 1][0] - (long) processedData[0][0]);
			newMeasurement.setDateCreated((long) processedData[0][0]);
			newMeasurement.setStart((long) processedData[0][0]);
		} else {
			newMeasurement.setAlarmRing(alarmRing);
			newMeasurement.setRiseTime(riseTime);
			newMeasurement.setSleepTime(riseTime - newMeasurement.getStart());
		}

		// verifying isShort
		if (newMeasurement.getSleepTime() < 1800000) {
			if (!newMeasurement.checkFlag(16777216))
				newMeasurement.setStatus(16777216);
			newMeasurement.appendStatusFlag(256);
		} else {
			if (!newMeasurement.checkFlag(16777216))
				newMeasurement.setStatus(268435456);
		}
		// phase duration
		newMeasurement.getPhasesPercentage(getActivity());
		// setting snooze count
		newMeasurement.setSnoozeCount(snoozeCount);
		// Stored again so the status, snooze count and times set above are saved over the earlier
		// store.
		newMeasurement.store(getActivity());
		// new cycle
		PrefManager.putInt(EXTRA_MEASUREMENT_ID,
				-1);
	}

	private void recordingStart(int alarmTime[]) {
		Log.d("FragmentClock", "startService");
		// new measurement
		algorithmInterface.init();
		startAccelerometer();
		// schedule the alarm unless reading from file
		if (accelerometerDataProvider.getSource() != 1)
			SleepAlarmManager.get(getActivity())
					.scheldule(
							alarmTime[0],
							alarmTime[1],
							PrefManager.getInt(
									"pref_alarm_phase", 30),
							getActivity());
	}

	/**
	 * Starts at -1, so the first sample result is logged unless it is also -1.
	 */
	private int lastRes = -1;
	private View.OnClickListener onStartClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d(LOG_TAG, "Start clicked");
			int alarmTime[] = clock.getWakeUpTime();
			PrefManager.init(getActivity());
			// The snooze count is reset on every press, whether starting or stopping.
			PrefManager.putInt("snooze_count", 0);
			if (accelerometerDataProvider.isRunning()) {
				// Stop pressed
				recordingStop(-1, -1, 0, true);
			} else {
				// record accelerometer
				recordingStart(alarmTime);
				if (accelerometerDataProvider.getSource() != 1) {
					// we don't need to create additional screen when we want to
					// read from file
					Intent intent = new Intent(getActivity(),
							NightActivity.class);
					// The night screen is opened with its intro extra, and its result returns
					// through request 1337.
					intent.putExtra("intro", true);
					startActivityForResult(intent,
							1337);
					getActivity().overridePendingTransition(R.anim.fadein,
							R.anim.fadeout);
				}
			}
		}
	};

	private Clock.OnTimeChanged onTimeChanged = new Clock.OnTimeChanged() {

		@Override
		public void timeChanged(int hours, int minutes, int ampm, String hho) {
			// Keeps the label and AM/PM highlight in step with the clock, using the same colours
			// as initViews.
			alarmTime.setText(hho);
			if (ampm == 0) {
				// AM
				alarmTimeAm.setTextColor(Color.parseColor("#D5D5D5"));
				alarmTimePm.setTextColor(Color.parseColor("#404040"));
			} else {
				// PM
				alarmTimeAm.setTextColor(Color.parseColor("#404040"));
				alarmTimePm.setTextColor(Color.parseColor("#D5D5D5"));
			}
		}
	};

}
