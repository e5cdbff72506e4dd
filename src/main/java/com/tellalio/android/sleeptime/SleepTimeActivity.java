/*
 * Hosts the main screen: three action bar tabs, each mapped to a fragment from Fragments.get, with
 * navigation done by showing one fragment and hiding the others. onCreate sets up PrefManager and
 * logging, builds the tabs, then adds every fragment through loadFragments. After that, tab
 * selection, the home button, the back key and onLoadFragmentRequested all go through
 * loadFragment, which swaps loadedFragment. onStart and onStop bracket a Flurry analytics session.
 */
package com.tellalio.android.sleeptime;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.tellalio.android.sleeptime.fragments.FragmentCallback;
import com.tellalio.android.sleeptime.storage.PrefManager;
import com.tellalio.android.sleeptime.util.Log;
import com.flurry.android.FlurryAgent;

/**
 * Main activity
 */

public class SleepTimeActivity extends SherlockFragmentActivity implements TabListener, FragmentCallback {
	public static final boolean ZUBHIUM_ENABLED = false;
	public static final String FLURRY_SDK_KEY = "YOUR_FLURRY_API_KEY";
	public static final String ZUBHIUM_SDK_KEY = "YOUR_ZUBHIUM_SDK_KEY";
	private boolean manageState = false;
	private FragmentManager fragmentManager;
	public static final String PREF_INTRO = "intro_shown";
	/**
	 * The fragment currently shown; null only until loadFragments sets it.
	 */
	private TellalioFragment loadedFragment;
	/**
	 * Set by setTransactionBundle and returned unchanged by getTransactionBundle; the activity
	 * only stores it.
	 */
	private Bundle transactionBundle;
	/**
	 * True while loadFragment runs, so onTabReselected ignores reselection during a load.
	 */
	private boolean loading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		PrefManager.init(getApplicationContext());
		Log.initPrefManager(getApplicationContext());

		Log.d("FragmentCallback", "----- NEW SESSION STARTED  %s  -----", System.currentTimeMillis());

		setContentView(R.layout.main);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		populateTabs();
		loadFragments();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A session starts on each onStart and ends in onStop, so each visible period counts as
		// one session.
		FlurryAgent.onStartSession(this, FLURRY_SDK_KEY);
		FlurryAgent.setLogEnabled(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//Return false so that no options menu is shown
		return false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void setBackArrowVisibility(boolean visible) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Home goes up one level: fragments with id 2 or 3 return to fragment 1, any other
				// returns to fragment 0.
				switch (loadedFragment.getId()) {
					case 2:
					case 3:
						loadFragment(Fragments.get(1), null);
						break;
					default:
						loadFragment(Fragments.get(0), null);
						break;
				}
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}

	Tab tab_alarm, tab_sleepLab, tab_settings;

	/**
	 * The order of addTab fixes the navigation indexes; onKeyUp selects index 0, which is
	 * tab_alarm.
	 */
	private void populateTabs() {
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		tab_alarm = createTab(R.string.tab_alarm);
		tab_sleepLab = createTab(R.string.tab_sleep_lab);
		tab_settings = createTab(R.string.tab_settings);

		getSupportActionBar().addTab(tab_alarm);
		getSupportActionBar().addTab(tab_sleepLab);
		getSupportActionBar().addTab(tab_settings);
	}

	private Tab createTab(int resId) {
		Tab tab = getSupportActionBar().newTab();

		tab.setText(resId);
		tab.setTabListener(this);

		return tab;
	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		// The selection made when populateTabs adds the first tab comes before loadFragments,
		// which adds and shows fragment 0 itself.
		if (loadedFragment == null) {
			return;
		}
		// Tabs are compared with the stored fields: alarm maps to fragment 0, sleep lab to 1,
		// settings to 4, and anything else falls back to 0.
		if (tab.equals(tab_alarm)) {
			Log.e("MAIN", "loading CLOCK");
			loadFragment(Fragments.get(0), ft);
		}
		else if (tab.equals(tab_sleepLab)) {
			Log.e("MAIN", "loading SLEEP LAB");
			loadFragment(Fragments.get(1), ft);
		}
		else if (tab.equals(tab_settings)) {
			Log.e("MAIN", "loading SETTINGS");
			loadFragment(Fragments.get(4), ft);
		}
		else {
			Log.e("MAIN", ">> ELSE << loading CLOCK");
			loadFragment(Fragments.get(0), ft);
		}
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {
		if (!loading) {
			// Reselecting the sleep lab tab while another fragment is shown returns to fragment 1;
			// reselecting other tabs does nothing.
			if (tab.equals(tab_sleepLab) && !loadedFragment.equals(Fragments.get(1))) {
				Log.e("FragmentCallback", "sleepLab reselected");

				loadFragment(Fragments.get(1), ft);
			}
		}
	}

	@Override
	public boolean onLoadFragmentRequested(final TellalioFragment fragment) {
		// Reports success every time, because loadFragment catches its own exceptions and only
		// prints them.
		loadFragment(fragment, null);
		return true;
	}

	@Override
	public void setTransactionBundle(Bundle data) {
		transactionBundle = data;
	}

	@Override
	public Bundle getTransactionBundle() {
		return transactionBundle;
	}

	/**
	 * Adds all five fragments in one transaction: 2, 1, 3 and 4 hidden, 0 shown, and records 0 as
	 * loadedFragment. The fragments are not attached until the transaction runs, so 0 is not loaded
	 * by hand (its onResume would throw); the next tab switch hides it.
	 */
	private void loadFragments() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.fragment_container, Fragments.get(2).getFragment(), Fragments.get(2).getTag());
		ft.attach(Fragments.get(2).getFragment());
		ft.hide(Fragments.get(2).getFragment());

		ft.add(R.id.fragment_container, Fragments.get(1).getFragment(), Fragments.get(1).getTag());
		ft.attach(Fragments.get(1).getFragment());
		ft.hide(Fragments.get(1).getFragment());

		ft.add(R.id.fragment_container, Fragments.get(3).getFragment(), Fragments.get(3).getTag());
		ft.attach(Fragments.get(3).getFragment());
		ft.hide(Fragments.get(3).getFragment());

		ft.add(R.id.fragment_container, Fragments.get(4).getFragment(), Fragments.get(4).getTag());
		ft.attach(Fragments.get(4).getFragment());
		ft.hide(Fragments.get(4).getFragment());

		ft.add(R.id.fragment_container, Fragments.get(0).getFragment(), Fragments.get(0).getTag());
		ft.attach(Fragments.get(0).getFragment());

		ft.commit();

		loadedFragment = Fragments.get(0);
	}

	/**
	 * Hides the current fragment and shows the requested one in a new transaction. It calls
	 * onPause on the outgoing fragment and onResume plus onActivityCreated(null) on the incoming
	 * one directly, because hide and show do not run those lifecycle callbacks. Asking for the
	 * fragment already loaded skips the hide and pause but still resumes and shows it.
	 * loadedFragment changes only after commit returns.
	 */
	private void loadFragment(final TellalioFragment fragment, FragmentTransaction trans) {
		loading = true;
		try {
			FragmentManager.enableDebugLogging(Log.LOG);

			if(fragmentManager == null){
				fragmentManager = getSupportFragmentManager();
			}

			Log.e(FragmentCallback.class.getSimpleName(), "no fragmentTransaction present");

			manageState = true;

			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

			if (loadedFragment != null && loadedFragment != fragment) {
				fragmentTransaction.hide(loadedFragment.getFragment());
				loadedFragment.getFragment().onPause();
			}

			fragment.getFragment().onResume();
			fragment.getFragment().onActivityCreated(null);

			fragmentTransaction.show(fragment.getFragment());

			try {
				if (manageState) {
					int transactionState = fragmentTransaction.commit();
					Log.e(SleepTimeActivity.class.getSimpleName(),
							"transactionState: %s",
							transactionState);
				}
				else {
					Log.e(SleepTimeActivity.class.getSimpleName(), "Not managing transaction state!");
				}
				loadedFragment = fragment;
			}
			catch (Exception e) {
				e.printStackTrace();
				// Reverses the direct lifecycle calls so the old fragment, still recorded in
				// loadedFragment, is resumed again.
				if (loadedFragment != null && loadedFragment != fragment) {
					fragment.getFragment().onPause();
					loadedFragment.getFragment().onResume();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// Sits outside both try blocks, so loading is cleared even after a caught exception.
		loading = false;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Back first goes to the parent of a fragment that stores parent history. From any other
		// fragment except id 0 it switches to the first tab, and only on fragment 0 does it fall
		// through to default handling. For example, a fragment with id 4 and no stored history
		// goes to tab 0.
		if (keyCode == KeyEvent.KEYCODE_BACK && loadedFragment.getStoreParentHistory()) {
			loadFragment(loadedFragment.getParent(), null);
		}
		else {
			if (keyCode == KeyEvent.KEYCODE_BACK && loadedFragment.getId() != 0) {
				// Selecting the tab fires onTabSelected, which loads fragment 0.
				getSupportActionBar().setSelectedNavigationItem(0);
			}
			else {
				ret = super.onKeyUp(keyCode, event);
			}
		}
		return ret;
	}
}
