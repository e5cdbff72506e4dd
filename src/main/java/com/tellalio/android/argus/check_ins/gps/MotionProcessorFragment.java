/*
 * Builds the record page of the tracking screen: it inflates a custom GPS layout chosen from the
 * activity definition and the user's units, and shows GPS accuracy from the motion monitor
 * service. Until the base class holds a service reference, a main-thread handler polls every
 * second; after that, service connect, disconnect and accuracy callbacks drive the indicator.
 * Units come from a profile lookup started in onCreate, so the layout picked in onCreateView uses
 * whatever units are known by then. changeLayout swaps the inner layout when the activity forwards
 * a picker result.
 */
package com.tellalio.android.argus.check_ins.gps;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.sensor.MotionMonitorService;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.view.LocationAccuracyIndicator;
import com.tellalio.matlab.MotionProcessorLocation;

public class MotionProcessorFragment extends AbstractMotionProcessorFragment implements UserProfileRetriever.UserRetrieveListener
{
	private static final String LOG_TAG = MotionProcessorFragment.class.getSimpleName();

	/**
	 * Read from the arguments in onCreate; here a missing flag means disabled, while the
	 * activity's own reading defaults to enabled.
	 */
	private boolean mGPSEnabled;
	private boolean mStepCounterEnabled;
	private LocationAccuracyIndicator mLocationAccuracyIndicator;
    private UnitsType mUnitsType = UnitsType.DEFAULT;
	private Handler mHandler;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onRetrieved may arrive after onCreateView; until then mUnitsType stays DEFAULT.
        UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
        userProfileRetriever.setRetrieveListener(this);
        userProfileRetriever.retrieveCurrentProfile();
        mGPSEnabled = getArguments().getBoolean(MotionProcessorActivity.EXTRA_GPS_ENABLED_KEY, false);
        mStepCounterEnabled = getArguments().getBoolean(MotionProcessorActivity.EXTRA_STEP_COUNTER_ENABLED_KEY, false);
    }

	/**
	 * Only the definition and the GPS and step-counter flags are put in the Bundle; the activity's
	 * own pages get their arguments from createArguments instead.
	 */
	public static MotionProcessorFragment newInstance(ActivityDefinition activityDefinition, boolean gpsEnabled, boolean stepCounterEnabled) {
		Bundle bundle = new Bundle();
		bundle.putParcelable(MotionProcessorActivity.EXTRA_ACTIVITY_DEFINITION_KEY, activityDefinition);
		bundle.putBoolean(MotionProcessorActivity.EXTRA_GPS_ENABLED_KEY, gpsEnabled);
		bundle.putBoolean(MotionProcessorActivity.EXTRA_STEP_COUNTER_ENABLED_KEY, stepCounterEnabled);

		MotionProcessorFragment motionProcessorFragment = new MotionProcessorFragment();
		motionProcessorFragment.setArguments(bundle);

		return motionProcessorFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {

		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_motion_processor, container, false);


		final GpsLayoutDescriptor layoutDescriptor = CustomGpsLayoutManager.getInstance().getLayoutDescriptor(mActivityDefinition, mUnitsType);

		// inflating holders on this root view
		View innerBox = inflater.inflate(layoutDescriptor.getLayoutId(), rootView,false);
		ViewGroup parent = (ViewGroup)rootView.findViewById(R.id.abstract_dynamic_gps_inflater_fragment_container);

		// Replaces any earlier inner layout so the container holds exactly one child.
		if (parent.getChildCount() > 0) {
			parent.removeAllViews();
		}
		parent.addView(innerBox);

		mLocationAccuracyIndicator = (LocationAccuracyIndicator) rootView.findViewById(R.id.location_accuracy_indicator);

		if (!mGPSEnabled) {
			mLocationAccuracyIndicator.setVisibility(View.INVISIBLE);
		}

		// The runnable reposts itself every 1000 ms while mMotionMonitorService is null; once it
		// is set, it syncs the indicator once and stops reposting.
		mHandler = new Handler(Looper.getMainLooper());
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mMotionMonitorService == null) {
					mHandler.postDelayed(this, 1000);
				} else {
					if (mLocationAccuracyIndicator != null) {
						if (mMotionMonitorService != null) {
							mLocationAccuracyIndicator.setVisibility(mGPSEnabled ? View.VISIBLE : View.INVISIBLE);

							try {
								updateLocationAccuracy(mMotionMonitorService.getLocationAccuracy());

							} catch (RemoteException e) {
								Log.e(LOG_TAG,
										"Could not update location accuracy!",
										e);
							}

						} else {
							mLocationAccuracyIndicator.setVisibility(View.INVISIBLE);
						}
					}
				}
			}
		}, 1000);

		// The built root is stored as the container's tag before the base class's onCreateView
		// runs, and that method's result is what gets returned.
		container.setTag(rootView);

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onLocationAccuracyChanged(float locationAccuracy) {
		if (mLocationAccuracyIndicator != null) {
			// Visibility is only changed while the indicator is not already visible; the accuracy
			// value is passed on in every case.
			if (mLocationAccuracyIndicator.getVisibility() != View.VISIBLE) {
				if (mGPSEnabled) {
					mLocationAccuracyIndicator.setVisibility(View.VISIBLE);

				} else {
					mLocationAccuracyIndicator.setVisibility(View.INVISIBLE);
				}
			}
		}

		updateLocationAccuracy(locationAccuracy);
	}

	@Override
	public void onNewMotionProcessorLocations(MotionProcessorLocation[] locations) {

	}

	@Override
	public void onMotionProcessorStateChanged(MotionMonitorService.State state) {
		super.onMotionProcessorStateChanged(state);

		// Holders are dimmed to 30% opacity while the end-activity button is showing and are fully
		// opaque otherwise.
		boolean visible = visibilityForEndActivityButton();

		if(visible) {
			setHoldersAlpha(0.3f);
		}else {
			setHoldersAlpha(1f);
		}

		closeCompletionActivity();
	}

	@Override
	public void changeLayout(int newlayout) {
		// Does nothing if the view is not created yet; otherwise it swaps the inner layout,
		// rebinds values, and attaches holders from the descriptor the layout manager returns now.
		View root = getView();
		if(root != null) {
			ViewGroup viewGroup = (ViewGroup) root;
			View innerBox = LayoutInflater.from(getActivity()).inflate(newlayout, viewGroup, false);
			ViewGroup parent = (ViewGroup) viewGroup.findViewById(R.id.abstract_dynamic_gps_inflater_fragment_container);
			if(parent.getChildCount() > 0) {
				parent.removeAllViews();
			}
			parent.addView(innerBox);
			buildValues(viewGroup);

			final GpsLayoutDescriptor layoutDescriptor = CustomGpsLayoutManager.getInstance().getLayoutDescriptor(mActivityDefinition, mUnitsType);
			attachNewHolders(layoutDescriptor);
		}
	}

	@Override
	public boolean showDescription() {
		return true;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		super.onServiceConnected(name, service);

		// A stop request that came before the service was bound is shown once here, then the flag
		// is reset.
		if (mPendingShowStop) {
			mPendingShowStop = false;

			showStopArgusMotionProcessorDialog();

		} else {
			closeCompletionActivity();
		}

		if (mLocationAccuracyIndicator != null) {
			if (mGPSEnabled) {
				mLocationAccuracyIndicator.setVisibility(View.VISIBLE);

			} else {
				mLocationAccuracyIndicator.setVisibility(View.INVISIBLE);
			}

			try {
				// Seeds the indicator with the service's current accuracy instead of waiting for
				// the next change callback.
				updateLocationAccuracy(mMotionMonitorService.getLocationAccuracy());

			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onRetrieved(UserProfile userProfile) {
        // Updates only the field; an already inflated layout keeps the units it was built with
        // until changeLayout runs.
        mUnitsType = userProfile.getUnitsOrDefault();
    }

	@Override
	public void onServiceDisconnected(ComponentName name) {
		super.onServiceDisconnected(name);

		if (mLocationAccuracyIndicator != null) {
			mLocationAccuracyIndicator.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onDestroyView() {
		if (mHandler != null) {
			// Removing all callbacks ends the polling runnable, so it no longer touches views
			// after they are torn down.
			mHandler.removeCallbacksAndMessages(null);
		}
		super.onDestroyView();
	}

	@Override
	public void updateLocationAccuracy(float accuracy) {
		// Assumes onCreateView has already set the indicator; called earlier, this would throw.
		mLocationAccuracyIndicator.onLocationAccuracyChanged(accuracy);
	}

}
