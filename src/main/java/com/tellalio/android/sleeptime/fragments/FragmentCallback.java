package com.tellalio.android.sleeptime.fragments;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;
import com.tellalio.android.sleeptime.R;
import com.tellalio.android.sleeptime.util.Log;

import java.util.ArrayList;

/**
 * 
 * A callback used by fragments to notify their parent activity to replace them and store their state
 *
 */
public interface FragmentCallback {
	public static String LOG_TAG = FragmentCallback.class.getSimpleName();

	/**
	 * When a fragment needs to be replaced, this method is called by the child to notify the parent
	 * @param newFragment identification for the fragment that is required to be replaced
	 * @return true means that this fragment must not be instantiated
	 * 	as its parent will handle the logic of putting it on screen
	 *  false otherwise
	 */
	public boolean onLoadFragmentRequested(TellalioFragment newFragment);

	/**
	 * When a fragment is required to be replaced, its state is stored
	 * @return a bundle containing its state
	 */
	public Bundle getTransactionBundle();

	/**
	 * When a fragment requires to be restored, the state is set by using this method
	 * @param b a bundle containing its state
	 */
	public void setTransactionBundle(Bundle b);

	/**
	 * Describes one screen: its id, the parent it returns to, its tag, its transition animations
	 * and its fragment instance, which the constructor creates from the id.
	 */
	public class TellalioFragment{
		private int id;
		private TellalioFragment parent;
		private int animationIn;
		private int animationOut;
		private int parentAnimationIn;
		private int parentAnimationOut;
		private String tag;
		private SherlockFragment fragment;


		public TellalioFragment(int fragmentId, TellalioFragment parent, String tag) {
			this.id = fragmentId;
			this.parent = parent;
			this.tag = tag;
			// An id outside 0 to 4 leaves the fragment null.
			switch (id) {
			case Fragments.FRAGMENT_CLOCK:
				Log.e(LOG_TAG, "-> clock");
				fragment = new FragmentClock();
				break;
			case Fragments.FRAGMENT_SLEEP_LAB:
				Log.e(LOG_TAG, "-> sleep lab");
				fragment = new FragmentSleepLab();
				break;
			case Fragments.FRAGMENT_SLEEP_LAB_GRAPH:
				Log.e(LOG_TAG, "-> sleep lab graph");
				fragment = new FragmentSleepLabDetails();
				break;
			case Fragments.FRAGMENT_SLEEP_LAB_STATISTICS:
				Log.e(LOG_TAG, "-> sleep lab statistics");
				fragment = new FragmentSleepLabSummary();
				break;
			case Fragments.FRAGMENT_SETTINGS:
				Log.e(LOG_TAG, "-> settings");
				fragment = new FragmentSettings();
				break;
			}
		}

		/**
		 * In the argument order, in-animations come before out-animations, and for each the
		 * screen's own value precedes the parent's.
		 */
		public TellalioFragment(int id, TellalioFragment parent, String tag, int animationIn, int parentAnimationIn, int animationOut, int parentAnimationOut) {
			this(id, parent, tag);
			this.animationIn = animationIn;
			this.animationOut = animationOut;
			this.parentAnimationIn = parentAnimationIn;
			this.parentAnimationOut = parentAnimationOut;
		}

		public int getId() {
			return id;
		}

		public String getTag() {
			return this.tag;
		}

		public void setFragment(SherlockFragment fragment){
			this.fragment = fragment;
		}

		/**
		 * Only screens with a parent keep parent history; top-level screens do not.
		 */
		public boolean getStoreParentHistory(){
			return this.parent != null;
		}

		public TellalioFragment getParent(){
			return this.parent;
		}

		public void setAnimation(int in, int out){
			this.animationIn = in;
			this.animationOut = out;
		}

		public int getAnimationIn(){
			return this.animationIn;
		}

		public int getParentAnimationIn() {
			return parentAnimationIn;
		}

		public int getAnimationOut() {
			return this.animationOut;
		}

		public int getParentAnimationOut() {
			return parentAnimationOut;
		}

		public SherlockFragment getFragment(){
			return this.fragment;
		}
	}

	/**
	 * Registry of the five screens. get looks screens up by list index, so each entry must be
	 * added at the index equal to its id constant.
	 */
	public class Fragments{
		public final static int FRAGMENT_CLOCK = 0;
		public final static int FRAGMENT_SLEEP_LAB = 1;
		public final static int FRAGMENT_SLEEP_LAB_GRAPH = 2;
		public final static int FRAGMENT_SLEEP_LAB_STATISTICS = 3;
		public final static int FRAGMENT_SETTINGS = 4;

		/**
		 * Static, so these entries and their fragment instances are shared for as long as the
		 * class stays loaded.
		 */
		private static ArrayList<TellalioFragment> fragments = new ArrayList<TellalioFragment>(5);


		static{
			init();
		}
		/**
		 * Order matters here. The graph and statistics entries fetch the sleep lab entry by index,
		 * so it must already be in the list.
		 */
		private static void init(){
			fragments.clear();
			System.gc();
			fragments.add(new TellalioFragment(FRAGMENT_CLOCK, null, "clock_fragment"));
			fragments.add(new TellalioFragment(FRAGMENT_SLEEP_LAB, null, "fragment_sleep_lab"));
			fragments.add(new TellalioFragment(FRAGMENT_SLEEP_LAB_GRAPH, fragments.get(FRAGMENT_SLEEP_LAB), "fragment_sleep_lab_graph", R.anim.push_left_in, R.anim.push_right_in, R.anim.push_right_out, R.anim.push_left_out));
			fragments.add(new TellalioFragment(FRAGMENT_SLEEP_LAB_STATISTICS, fragments.get(FRAGMENT_SLEEP_LAB), "fragment_sleep_lab_statistics", R.anim.push_top_in, R.anim.push_bottom_in, R.anim.push_top_out, R.anim.push_bottom_out));
			fragments.add(new TellalioFragment(FRAGMENT_SETTINGS, null, "fragment_settings"));
		}

		/**
		 * Throws IndexOutOfBoundsException for ids outside 0 to 4.
		 */
		public static TellalioFragment get(int fragmentId) {
			return fragments.get(fragmentId);
		}
	}

}
