/*
 * Hosts a workout-tracking screen as three swipeable pages (map, record, splits) and keeps its
 * setup alive across restarts. onCreate resolves the activity definition and sensor flags from
 * saved state, then intent extras, then a JSON stash in shared preferences; if none yields a
 * definition it finishes. Each page gets the same values as its fragment arguments. The record
 * fragment calls onMotionProcessorStart and onMotionProcessorStop to write and clear the stash,
 * and results from the settings screen and the completion screen are forwarded to the pages. A
 * stop request arriving by intent is turned into the record page's stop dialog.
 */
package com.tellalio.android.argus.check_ins.gps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.tellalio.android.argus.MapContainer;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.CheckInSocialDataBundle;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.utils.WindowUtils;
import com.tellalio.android.argus.view.BasicFragmentsViewPagerAdapter;
import com.tellalio.android.argus.view.BasicFragmentsViewPagerAdapter.FragmentDefinition;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.SelectedFragmentEventPassingViewPager;
import com.tellalio.matlab.MotionProcessorLocation;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;

public class MotionProcessorActivity extends AppCompatActivity
		implements AbstractMotionProcessorFragment.OnMotionProcessorFragmentAction {

	/**
	 * Keys shared by intent extras, fragment arguments, the saved instance Bundle and the
	 * shared-preferences stash, so one value means the same thing in all four places.
	 */
	public static final String EXTRA_ACTIVITY_DEFINITION_KEY = "ACTIVITY DEFINITION";
	public static final String EXTRA_STEP_COUNTER_ENABLED_KEY = "STEP COUNTER ENABLED";
	public static final String EXTRA_HEART_RATE_ENABLED_KEY = "HEART RATE ENABLED";
	public static final String EXTRA_GPS_ENABLED_KEY = "GPS ENABLED";

	private static final String LOG_TAG = MotionProcessorActivity.class
			.getSimpleName();
	/**
	 * Preferences file holding the stashed definition and flags; it is non-empty only while a run
	 * is in progress.
	 */
	private static final String SHARED_PREFERENCES_NAME = "MotionProcessorActivity";
	private static final String MOTION_PROCESSOR_FRAGMENT_TAG = "MotionProcessorFragment";
	public static final String EXTRA_STOP = "STOP";
	private boolean mGPSEnabled, mStepCounterEnabled, mHeartRateEnabled;
	/**
	 * True only between onResume and onPause; handleStopFlag acts only while it is set.
	 */
	private boolean mActivityRunning;
	/**
	 * Pager position of the record page, the second entry built by getFragmentsDefinitions; it is
	 * also compared against the raw request code in onActivityResult.
	 */
	private static final int RECORD_FRAGMENT_ID = 1;
	private static final int MAP_FRAGMENT_POSITION = 0;
	private ActivityDefinition mActivityDefinition;
	private BasicFragmentsViewPagerAdapter mBasicFragmentsViewPagerAdapter;
	private SelectedFragmentEventPassingViewPager viewPager;
	private MapContainer mMapContainer;
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Keyguard flags are added while the window is attached and cleared again in
		// onDetachedFromWindow, so they never outlive the window.
		WindowUtils.addKeyguardFlags(getWindow());
	}

	@Override
	public void onDetachedFromWindow() {
		WindowUtils.clearKeyguardFlags(getWindow());
		super.onDetachedFromWindow();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Masking to the low 16 bits matches the request whether the activity or one of its
		// support fragments started it, since the support library puts a fragment tag in the upper
		// bits.
		if((requestCode & 0xffff) == 2214) {
			if(resultCode == Activity.RESULT_OK) {
				// The social bundle goes only to the first page the adapter returns as non-null,
				// and the loop stops there.
				for(int i = 0; i < mBasicFragmentsViewPagerAdapter.getCount(); i++) {
					AbstractMotionProcessorFragment abstractMotionProcessorFragment = (AbstractMotionProcessorFragment) mBasicFragmentsViewPagerAdapter.getItem(i);
					if(abstractMotionProcessorFragment != null) {
						CheckInSocialDataBundle checkInSocialDataBundle = data.getExtras().getParcelable("CHECKIN_SOCIAL_DATA_KEY");
						abstractMotionProcessorFragment.onCompletionFragmentSuccess(checkInSocialDataBundle);
						break;
					}
				}
			}
		}

		if((requestCode & 0xffff) == 5822) {
			if(resultCode == Activity.RESULT_OK) {
				// When the chosen layout is missing from the result, tab_custom_gps_3 is used;
				// every page that is a motion processor fragment then swaps to it.
				int val = data.getIntExtra("REQUEST_CUSTOM_GPS_SCREEN_LAYOUT_ID", R.layout.tab_custom_gps_3);
				for(int i = 0; i < mBasicFragmentsViewPagerAdapter.getCount(); i++) {
					Fragment child = mBasicFragmentsViewPagerAdapter.getItem(i);
					if(child instanceof AbstractMotionProcessorFragment) {
						AbstractMotionProcessorFragment abstractMotionProcessorFragment = (AbstractMotionProcessorFragment) child;
						abstractMotionProcessorFragment.changeLayout(val);
						}
					}
				}
			}
		// The base class sees every result except those whose raw request code is exactly 1.
		if(requestCode!=RECORD_FRAGMENT_ID) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Only the first location in the array reaches the map, so an empty array would throw here.
	 */
	public void onNewMotionProcessorLocations(MotionProcessorLocation[] locations) {
		mMapContainer.addNewPoint(locations[0]);
	}


	public void centerOnMyLocation(boolean shouldBeCenteredOnMyLocation) {
		mMapContainer.moveCameraToNewPlace(shouldBeCenteredOnMyLocation, true);
	}


	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		Bundle extras = null;

		// Saved state wins over the launching intent, so after recreation the values the activity
		// last held are used, not the original extras.
		if (savedInstance != null) {
			extras = savedInstance;

		} else if (getIntent() != null) {
			extras = getIntent().getExtras();
		}

		if (extras != null) {

			mActivityDefinition = extras.getParcelable(EXTRA_ACTIVITY_DEFINITION_KEY);
			// Missing flags default to true when read from extras or saved state, unlike the stash
			// below, where they default to false.
			mGPSEnabled = extras.getBoolean(EXTRA_GPS_ENABLED_KEY, true);
			mStepCounterEnabled = extras.getBoolean(EXTRA_STEP_COUNTER_ENABLED_KEY, true);
			mHeartRateEnabled = extras.getBoolean(EXTRA_HEART_RATE_ENABLED_KEY, true);

			// A fresh launch that carries a definition starts a new run, so any stash left by an
			// earlier run is discarded.
			if (mActivityDefinition != null && savedInstance == null) {
				getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
						.edit()
						.clear()
						.apply();
			}
		}

		// Check if there is previously stashed state
		if (mActivityDefinition == null) {
			// Fallback for a launch without a definition, such as a relaunch after the process
			// died mid-run: the JSON written by onMotionProcessorStart is parsed back, and a parse
			// failure only logs and leaves the definition null.
			SharedPreferences sharedPreferences = getSharedPreferences(
					SHARED_PREFERENCES_NAME, MODE_PRIVATE);

			if (sharedPreferences.contains(EXTRA_ACTIVITY_DEFINITION_KEY)) {
				ObjectMapper objectMapper = ObjectMapperProvider
						.getSharedJsonInstance();
				String activityDefinitionJSON = sharedPreferences.getString(
						EXTRA_ACTIVITY_DEFINITION_KEY, null);

				if (activityDefinitionJSON != null) {
					try {
						mActivityDefinition = objectMapper.readValue(
								activityDefinitionJSON, ActivityDefinition.class);

						mGPSEnabled = sharedPreferences.getBoolean(
								EXTRA_GPS_ENABLED_KEY, false);
						mHeartRateEnabled = sharedPreferences.getBoolean(
								EXTRA_HEART_RATE_ENABLED_KEY, false);
						mStepCounterEnabled = sharedPreferences.getBoolean(
								EXTRA_STEP_COUNTER_ENABLED_KEY, false);

					} catch (Throwable t) {
						Log.e(LOG_TAG,
								"Could not read state from shared preferences!", t);
					}
				}
			}
		}

		// Without a definition no page can be built, so the activity finishes before setting any
		// content view.
		if (mActivityDefinition == null) {
			Log.e(LOG_TAG,
					"Started without activity definition! The activity will force finish...");
			finish();

		} else {
			setContentView(R.layout.activity_motion_processor);


			final View container = findViewById(R.id.container);

			// setting the argus universal color as background of the main container of tracking activity
			int backgroundColor = mActivityDefinition.getIconColor();
			// A color whose alpha byte is zero would paint nothing visible, so it becomes opaque
			// white; for example 0x00FF0000 becomes 0xFFFFFFFF, while 0x80FF0000 is kept.
			if ((backgroundColor & 0xFF000000) == 0) {
				backgroundColor = 0xFFFFFFFF;
			}
			container.setBackgroundColor(backgroundColor);

			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}

			ColorUtils.setStatusBarColor(this, 0xFF000000);
			Log.v(LOG_TAG, "No MotionProcessorFragment. Creating new one...");
			CenteredCustomFontView settingsButton = (CenteredCustomFontView) findViewById(R.id.activity_motion_processor_settings);
			settingsButton.setText(ArgusIconMap.getInstance().get("FB-maschine"));
			settingsButton.setTextColor(0xFFFFFFFF);
			settingsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the layout picker; its result comes back through the 5822 branch of
					// onActivityResult.
					SelectCustomGpsScreensActivity.startActivityFoResult(MotionProcessorActivity.this, mActivityDefinition);
				}
			});
			final TabLayout tabLayout = (TabLayout) findViewById(R.id.activity_motion_processor_tab_layout);
			tabLayout.setTabTextColors(0x4DFFFFFF, 0xFFFFFFFF);

			viewPager = (SelectedFragmentEventPassingViewPager) findViewById(R.id.activity_main_view_pager);
			// A limit of 3 exceeds the two neighbours any page has here, so all three fragments
			// stay alive and can receive results and layout changes while off screen.
			viewPager.setOffscreenPageLimit(3);

			mBasicFragmentsViewPagerAdapter = new BasicFragmentsViewPagerAdapter(MOTION_PROCESSOR_FRAGMENT_TAG, getSupportFragmentManager(),
					getFragmentsDefinitions());

			viewPager.setAdapter(mBasicFragmentsViewPagerAdapter);
			// The pager is moved to the record page and then back to the map page, so the map page
			// is the one shown at start.
			viewPager.setCurrentItem(RECORD_FRAGMENT_ID, false);
			viewPager.setCurrentItem(0, false);
			// This listener keeps the tab indicator in step with swipes and also tells the pager
			// whether the map page is showing.
			SelectedFragmentTabLayoutListener selectedFragmentTabLayoutListener = new SelectedFragmentTabLayoutListener(tabLayout);
			selectedFragmentTabLayoutListener.setSelectedFragmentEventPassingViewPager(viewPager);
			viewPager.addOnPageChangeListener(selectedFragmentTabLayoutListener);
			tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
				@Override
				public void onTabSelected(TabLayout.Tab tab) {
					viewPager.setCurrentItem(tab.getPosition(), true);
				}

				@Override
				public void onTabUnselected(TabLayout.Tab tab) {

				}

				@Override
				public void onTabReselected(TabLayout.Tab tab) {

				}
			});
			tabLayout.setupWithViewPager(viewPager);

			// The map is attached after the pager exists; onNewMotionProcessorLocations,
			// centerOnMyLocation and setForceLock all need mMapContainer and would throw if the
			// definition was missing and this block never ran.
			mMapContainer = MapContainer.newInstance();
			mMapContainer.setActivityDefinition(mActivityDefinition);
			mMapContainer.attachMapFragment(getSupportFragmentManager(), false);
		}
	}


	private class SelectedFragmentTabLayoutListener extends TabLayout.TabLayoutOnPageChangeListener {

		private SelectedFragmentEventPassingViewPager mSelectedFragmentEventPassingViewPager;

		public SelectedFragmentTabLayoutListener(TabLayout p_tabLayout) {
			super(p_tabLayout);
		}

		public void setSelectedFragmentEventPassingViewPager(SelectedFragmentEventPassingViewPager pViewPager) {
			this.mSelectedFragmentEventPassingViewPager = pViewPager;
		}

		@Override
		public void onPageSelected(int position) {
			super.onPageSelected(position);
			// Flags the pager when the map page is selected, so it can treat that page's touch
			// events differently.
			this.mSelectedFragmentEventPassingViewPager.setIsMapFragment(position == MAP_FRAGMENT_POSITION);
		}
		}

	/**
	 * Order here fixes the page positions: map at 0 (MAP_FRAGMENT_POSITION) and record at 1
	 * (RECORD_FRAGMENT_ID).
	 */
	private ArrayList<FragmentDefinition> getFragmentsDefinitions() {
		ArrayList<FragmentDefinition> fragments = new ArrayList<FragmentDefinition>();
		fragments.add(newMapGpsFragmentDefinition());
		fragments.add(newMotionProcessorFragment());
		fragments.add(newSplitFragment());

		return fragments;
	}

	private FragmentDefinition newMapGpsFragmentDefinition() {
		Context context = ApplicationContextProvider.getApplicationContext();
		return new FragmentDefinition(context
				.getString(R.string.activity_tracking_title_map_fragment),
				MapGpsFragment.class, createArguments());
	}

	private FragmentDefinition newMotionProcessorFragment() {
		Context context = ApplicationContextProvider.getApplicationContext();
		return new FragmentDefinition(context
				.getString(R.string.activity_tracking_title_record_fragment),
				MotionProcessorFragment.class, createArguments());
	}

	private FragmentDefinition newSplitFragment() {
		Context context = ApplicationContextProvider.getApplicationContext();
		return new FragmentDefinition(context
				.getString(R.string.activity_tracking_title_split_fragment),
				SplitsFragment.class, createArguments());
	}

	/**
	 * Builds a new Bundle on each call, so no two pages share one; with no definition it returns
	 * an empty Bundle, which onCreate never lets happen here.
	 */
	private Bundle createArguments() {
		Bundle arguments = new Bundle();

		if (mActivityDefinition != null) {
			arguments.putParcelable(EXTRA_ACTIVITY_DEFINITION_KEY,
					mActivityDefinition);
			arguments.putBoolean(EXTRA_GPS_ENABLED_KEY, mGPSEnabled);
			arguments.putBoolean(EXTRA_STEP_COUNTER_ENABLED_KEY,
					mStepCounterEnabled);
			arguments.putBoolean(EXTRA_HEART_RATE_ENABLED_KEY, mHeartRateEnabled);
		}

		return arguments;
	}

	@Override
	protected void onResume() {
		super.onResume();

		mActivityRunning = true;

		handleStopFlag(getIntent());
	}

	@Override
	protected void onPause() {
		mActivityRunning = false;

		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Replacing the stored intent lets the onResume that follows re-check the same stop extra,
		// because onNewIntent can arrive while the activity is paused and mActivityRunning is
		// still false.
		setIntent(intent);

		handleStopFlag(intent);
	}

	private void handleStopFlag(Intent intent) {
		// Removing the extra after use means later onResume calls on the same intent do not show
		// the stop dialog again.
		if (mActivityRunning && intent != null
				&& intent.getBooleanExtra(EXTRA_STOP, false)) {
			// Now make sure it is removed
			intent.removeExtra(EXTRA_STOP);

			AbstractMotionProcessorFragment abstractMotionProcessorFragment = (AbstractMotionProcessorFragment) mBasicFragmentsViewPagerAdapter.getItem(RECORD_FRAGMENT_ID);
			if(abstractMotionProcessorFragment != null) {
				abstractMotionProcessorFragment.showStopArgusMotionProcessorDialog();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// These values are what onCreate reads first after a recreation.
		outState.putBoolean(EXTRA_GPS_ENABLED_KEY, mGPSEnabled);
		outState.putBoolean(EXTRA_STEP_COUNTER_ENABLED_KEY, mStepCounterEnabled);
		outState.putBoolean(EXTRA_HEART_RATE_ENABLED_KEY, mHeartRateEnabled);
		outState.putParcelable(EXTRA_ACTIVITY_DEFINITION_KEY,
				mActivityDefinition);
	}

	@Override
	public void onBackPressed() {
		// Back is swallowed (super is never called) and only a toast is shown, so the user has to
		// finish the run to leave.
		ToastUtils
				.makeInfoToast(
						this,
						getString(R.string.toast_activity_in_progress_please_finish_to_exit),
						Toast.LENGTH_LONG).show();
	}

	@Override
	public void onMotionProcessorStart(AbstractMotionProcessorFragment fragment) {
		// The stash mirrors the saved-state fields, with the definition stored as JSON because
		// preferences hold no Parcelables.
		SharedPreferences sharedPreferences = getSharedPreferences(
				SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		ObjectMapper objectMapper = ObjectMapperProvider
				.getSharedJsonInstance();

		try {
			String activityDefinitionJSON = objectMapper
					.writeValueAsString(mActivityDefinition);

			editor.putString(EXTRA_ACTIVITY_DEFINITION_KEY,
					activityDefinitionJSON);
			editor.putBoolean(EXTRA_GPS_ENABLED_KEY, mGPSEnabled);
			editor.putBoolean(EXTRA_HEART_RATE_ENABLED_KEY, mHeartRateEnabled);
			editor.putBoolean(EXTRA_STEP_COUNTER_ENABLED_KEY, mStepCounterEnabled);

		} catch (Throwable t) {
			Log.e(LOG_TAG, "Could not stash state to shared preferences!", t);
		}

		// apply runs even when serialization failed, in which case the editor holds no changes and
		// the existing stash is left as it was.
		editor.apply();
	}

	@Override
	public void onMotionProcessorStop(AbstractMotionProcessorFragment fragment) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();

		// Clearing the stash ends the run, so a later launch without a definition will finish
		// instead of resuming it.
		editor.clear()
				.apply();
	}

	public void setForceLock(boolean isForceLock) {
		// Locking the pager and disabling the map gestures are done together, so the map cannot be
		// dragged while swiping is locked.
		this.viewPager.setForceLocked(isForceLock);
		mMapContainer.setAllGesturesEnabled(!isForceLock);
	}

}
