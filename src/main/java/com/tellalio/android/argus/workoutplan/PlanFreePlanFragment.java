/*
 * Shows a sortable list of workouts beneath a pager of program banners that turns its own pages.
 * On view creation it asks ProgramEngine for workouts; they arrive through setWorkoutList and are
 * drawn by refreshAdapter, and the radio group re-sorts that same list in place. On each resume
 * while online it fetches programs from the API, queues every banner not yet in WorkoutPlanCache
 * and downloads the queue on a background task before calling refreshPager. refreshPager builds
 * one page per program in mArrProg and starts a Timer that moves the pager every five seconds,
 * bouncing between the first and last page, until onDestroy cancels it.
 */
package com.tellalio.android.argus.workoutplan;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.WorkoutPlanProgramsRequest;
import com.tellalio.android.argus.calories.common.BaseFragment;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.utils.reachability.InternetReachabilityManager;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.workoutplan.common.LazyImageLoadAdapter;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgram;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgramWorkout;
import com.tellalio.android.argus.workoutplan.globals.IDataProgramWorkoutsHandler;
import com.tellalio.android.argus.workoutplan.globals.ProgramEngine;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlanCache;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansPreferences;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PlanFreePlanFragment extends BaseFragment implements IDataProgramWorkoutsHandler{
	
	private static final String TAG = PlanFreePlanFragment.class.getSimpleName();
	
	/**
	 * Path segment placed between the image host and the banner file name when download URLs are
	 * built.
	 */
	private static final String PROGRAM_INTRO_CARDS = "program-intro-cards";
	
	/**
	 * Passed as the third argument to every LazyImageLoadAdapter this fragment builds.
	 */
	private static final String SUB = "sub";
	
	/**
	 * Kept across onCreateView calls so an inflated layout that is still attached can be reused
	 * instead of inflated again.
	 */
	private View view;
	private String mTitle;
	private ViewPager mVPager;
	private ListView mSubscribedlist;
	/**
	 * Programs from the latest API response; the pager adapter and the timer both read its size,
	 * so it is filled before refreshPager runs.
	 */
	private ArrayList<DataProgram> mArrProg;
	/**
	 * Workouts from ProgramEngine, kept by reference, sorted in place by the filter buttons and
	 * handed to each new adapter.
	 */
	private ArrayList<DataProgramWorkout> mWorkoutList;
	private LazyImageLoadAdapter mAdapter;
	/**
	 * Shared by getDialog, the download task and clearDialog; clearDialog nulls it so the next
	 * caller creates a fresh dialog.
	 */
	private ProgressDialog mProgressDialog;
	private Timer mTimer;
	/**
	 * Direction of the auto-scroll; true moves toward higher page indexes.
	 */
	private boolean mForward = true;
	private int mFocusedPage = 0;
	/**
	 * Next page index the timer will show; it is reset to mFocusedPage whenever the user scrolls.
	 */
	private int mPageCount = 0;
	/**
	 * Banners waiting to be downloaded, rebuilt on every successful programs response.
	 */
	private ArrayList<ExercisePackage> mQueue;
	private RadioGroup mSelectionLayout;
	private RadioButton mDurationRB;
	private RadioButton mCaloriesRB;
	private RadioButton mNameRB;
	/**
	 * Period between automatic page changes, in milliseconds.
	 */
	private static final long TIMER_DELAY = 5000L;
	
	public PlanFreePlanFragment(){
		this.setHasOptionsMenu(true);
	}
	
	public void setValue(String title){
		this.mTitle=title;
	}
	public String getValue(){
		return mTitle;
	}
	
	/**
	 * The title goes into a field through setValue, not into an arguments bundle.
	 */
	public static PlanFreePlanFragment newInstance(String title){
		PlanFreePlanFragment frag=new PlanFreePlanFragment();
		frag.setValue(title);
		return frag;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		

		// An existing layout that is still attached is detached and returned as is, skipping
		// listener setup and the workout fetch; one with no parent falls through and a new layout
		// is inflated.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
	        if (parent != null)
	        {
	            parent.removeView(view);
	            return view;
	        }
		}
		
		// Inflated with a null root, so the XML root's layout params are not resolved against the
		// container.
		view = inflater.inflate(R.layout.fragment_subs_plan_overview, null);
		RelativeLayout fragSettings = (RelativeLayout) view.findViewById(R.id.fragment_wp_settings);
		fragSettings.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ProgramSettingsFragment frag = new ProgramSettingsFragment();
		    	getParent().push(frag, true);				
			}
		});
		initBackArrow();
		mSubscribedlist = (ListView) view.findViewById(R.id.list);
		
		TextView title = (TextView) view.findViewById(R.id.toolbar_text_view_title);
		title.setText(getString(R.string.premium_plans));
		/**************** Filter Implementation **************/
		
		mSelectionLayout	= (RadioGroup)view.findViewById(R.id.selectionLayout);
		mDurationRB			= (RadioButton)view.findViewById(R.id.radioGroupButton0);
		mCaloriesRB			= (RadioButton)view.findViewById(R.id.radioGroupButton1);
		mNameRB				= (RadioButton)view.findViewById(R.id.radioGroupButton3);
		
		// Each change sorts mWorkoutList in place by the chosen key, logs that key per item and
		// rebuilds the adapter; before any workouts arrive the list is null and nothing happens.
		mSelectionLayout.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				
				if(mDurationRB.isChecked()){
					if(mWorkoutList!= null){
						Collections.sort(mWorkoutList, new Comparator<DataProgramWorkout>() {
						    @Override
						    public int compare(DataProgramWorkout lhs, DataProgramWorkout rhs) {
						        // Ascending by the natural order of the duration field's type.
						        return lhs.workoutDuration.compareTo(rhs.workoutDuration);
						    }
						});
						
						for (DataProgramWorkout work : mWorkoutList) {
							Log.v(work.workoutDuration+"");
						}
						
						refreshAdapter();
					}
				}else if(mCaloriesRB.isChecked()){
					if(mWorkoutList!= null){
						Collections.sort(mWorkoutList, new Comparator<DataProgramWorkout>() {
						    @Override
						    public int compare(DataProgramWorkout lhs, DataProgramWorkout rhs) {
						          // Calories are cast to Integer so compareTo can be used; a
						          // workout with 120 sorts before one with 300.
						          return ((Integer) lhs.calories).compareTo((Integer) rhs.calories);
						        
						    }
						});
						
						for (DataProgramWorkout work : mWorkoutList) {
							Log.v(work.calories+"");
						}
						refreshAdapter();
					}
				}else if(mNameRB.isChecked()){
					if(mWorkoutList!= null){
						Collections.sort(mWorkoutList, new Comparator<DataProgramWorkout>() {
						    @Override
						    public int compare(DataProgramWorkout lhs, DataProgramWorkout rhs) {
						          return lhs.workoutName.compareTo(rhs.workoutName);
						        
						    }
						});
						
						for (DataProgramWorkout work : mWorkoutList) {
							Log.v(work.workoutName+"");
						}
						refreshAdapter();
					}
				}
				
				
				
			}
		});
		
		/**************** ViewPager Implementation **************/
		
		mVPager = (ViewPager)view.findViewById(R.id.viewpager);
		mVPager.setCurrentItem(0);
		mVPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
		 
		    @Override
		    public void onPageSelected(int position) {
		        mFocusedPage = position;
		    }
		 
		    @Override
		    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		         
		    }
		 
		    @Override
		    public void onPageScrollStateChanged(int state) {
		        // Any scroll-state change snaps back to the last selected page and restarts the
		        // auto-scroll counter there, so the timer continues from where the user left the
		        // pager.
		        mVPager.setCurrentItem(mFocusedPage);
		        mPageCount = mFocusedPage;
		    }
		});
		
		
		// Workouts come back asynchronously through setWorkoutList, with this fragment acting as
		// the handler.
		ProgramEngine.getInstance().fetchDataProgramWorkouts(this);
		
		return view;
	}
	
	@Override
	public Context getContext() {
		return getParent();
	}


	/**
	 * Creates the dialog on the parent the first time it is asked for; returns null when there is
	 * neither a dialog nor a parent.
	 */
	@Override
	public ProgressDialog getDialog() {
		if(mProgressDialog==null && getParent()!=null)
			mProgressDialog = new ProgressDialog(getParent());
		return mProgressDialog;
	}
	@Override
	public void clearDialog() {
		// Dismisses only a dialog that is showing, but drops the reference in every case.
		if(mProgressDialog!=null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		mProgressDialog = null;
	}
	@Override
	public void setWorkoutList(ArrayList<DataProgramWorkout> workouts) {
		// A null argument empties the current list, or creates an empty one, instead of storing
		// null, so the sort listener and the adapter get a non-null list after this call.
		if(workouts != null){
			mWorkoutList = workouts;
		}else{
			if(mWorkoutList != null){
				mWorkoutList.clear();
			}else{
				mWorkoutList = new ArrayList<DataProgramWorkout>();
			}
		}
		refreshAdapter();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Outside free-play mode, the subscription screen is pushed and then pop is called on the
		// parent.
		if (!WorkoutPlansPreferences.getInstance().isFreePlayMode()) {
			PlanSubsciptionFragment frag = new PlanSubsciptionFragment();
			getParent().push(frag, true);
			getParent().pop();
		}
		
		// Programs and banners are fetched again on every resume while online; when offline the
		// pager keeps what it already shows.
		if(InternetReachabilityManager.isOnline()){
			getPrograms();
		}
	}
	private void initBackArrow() {
		CenteredCustomFontView arrow = (CenteredCustomFontView) view.findViewById(R.id.toolbar_back_arrow);
		arrow.setText(MaterialDesignIconMap.getInstance().get("arrow_left"));
		arrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The back arrow finishes the whole activity rather than popping this fragment.
				getActivity().finish();
			}
		});
	}
	
	private void getPrograms(){
		
		// Loads the program list, then either downloads missing banners before refreshing the
		// pager or refreshes it at once.
		WorkoutPlanProgramsRequest programsRequest = new WorkoutPlanProgramsRequest();
		API.getInstance().asyncCallRequest(programsRequest, new API.OnAPIAsyncResponse<List<DataProgram>>() {

			public static final String BANNER_FORMAT = "-Banner.png";

			@Override
			public void onAPIRequestSuccess(APIRequest<List<DataProgram>> request, List<DataProgram> response) {
				Log.v(TAG, "onAPIRequestSuccess - WorkoutPlanProgramsRequest: " + response.toString());
				// Both lists are replaced on each response, so programs from an earlier call are
				// dropped.
				mArrProg = new ArrayList<DataProgram>();
				mQueue = new ArrayList<ExercisePackage>();
				try{
					// When the fragment is detached or its activity is finishing, nothing is
					// processed and mArrProg stays empty.
					if(ContextUtils.isAttachedToNotFinishing(PlanFreePlanFragment.this)){
						for(int i=0;i<response.size();i++){ 
						    DataProgram prog = response.get(i);
						    mArrProg.add(prog);
						    
						    // Only programs that have an image, and only while a parent exists,
						    // are checked; the file name swaps spaces for underscores, so 'Full
						    // Body' becomes 'Full_Body-Banner.png'.
						    if(prog.programImage != null && getParent()!=null){
						    	// queue the banner for download when it is not cached yet
						        String fileName = prog.programName.replace(" ", "_")+BANNER_FORMAT;

						        File fl = WorkoutPlanCache.loadFromCache(prog.programName.replace(" ", "_")+BANNER_FORMAT,getParent());
						    	    if(!fl.exists() ){
						    	  
						    	    	String url = "http://images.example/workout_programs/"+PROGRAM_INTRO_CARDS + File.separator + fileName;
						    	    	addToDownloadQueue(fileName, url);
						    	    } 
						    	}
						}
						   
						// With downloads pending, refreshPager waits for the task to finish;
						// offline, a toast is shown and the pager is not refreshed.
						if(mQueue.size()>0){
							if(InternetReachabilityManager.isOnline()){
								// The thread-pool executor keeps this task from waiting behind
								// other AsyncTasks on the default serial executor.
								new DownloadExerciseImages().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,mQueue);
							}else{
					            ToastUtils.makeInfoToast(getActivity(), getString(R.string.internet_required), Toast.LENGTH_LONG).show();
							}
						}else{
							refreshPager();
						}	 
					}
				}catch(Exception ex) {
					
					Log.e(TAG, "Exception in downloading FreePlan programs", ex);
				}
			}

			@Override
			public void onAPIRequestFailure(APIRequest<List<DataProgram>> request, APIException exception) {
				Log.e(TAG, "onAPIRequestFailure - WorkoutPlanProgramsRequest : Exception in getPrograms: ", exception);
				
			}
		});
	}
	
	/**
	 * Fetches each queued banner with Picasso's blocking get on a background thread, writes it to
	 * the cache, then refreshes the pager on the UI thread.
	 */
	private class DownloadExerciseImages extends AsyncTask<ArrayList<ExercisePackage>, Integer, ArrayList<ExercisePackage>>{

		int total=0;
		/**
		 * Cache folder name from resources, read in onPreExecute on the UI thread before
		 * doInBackground uses it.
		 */
		String imagesPath;
		@Override
		protected ArrayList<ExercisePackage> doInBackground(ArrayList<ExercisePackage>... params) {

	    	ArrayList<ExercisePackage> p = params[0];

	    	int i = 0;
	    	total = p.size();
	    	
	    	for(ExercisePackage pkg:p){
	    		i++;
	    		// An IOException is logged and the loop moves to the next package, so one failed
	    		// banner does not stop the rest.
	    		try {
	    			Bitmap bitmap = PicassoHttps.getInstance().load(pkg.url).get();
	        		
					if (bitmap != null) {
						String dirPath = WorkoutPlanCache.getCachePath(pkg.fileName, imagesPath);
					    WorkoutPlanCache.saveToCache(bitmap, dirPath);
					}
				} catch (IOException e) {
					Log.w(TAG, "Exception while load image: ", e);
				}
	    		
	    		
	    		// Percent done after item i, truncated: with 3 items the values are 33, 66 and
	    		// 100.
	    		publishProgress((int)(((i/(float)p.size()))*100));
	    		
	    	}
	    	
			return p;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			imagesPath = getString(R.string.programs_images_path);
			// Shows a loading dialog that cannot be cancelled, unless a dialog already exists.
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(getActivity());
				mProgressDialog.setMessage(getString(R.string.loading));
			    mProgressDialog.show();
			    mProgressDialog.setCancelable(false);
			}
		}
		
		
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			clearDialog();
		}
		
		@Override
		protected void onPostExecute(ArrayList<ExercisePackage> result) {
			// An IllegalStateException from either step is logged rather than thrown.
			try {
				clearDialog();
				refreshPager();
			} catch (IllegalStateException ex) {
				Log.e(TAG, "IllegalStateException inside onPostExecute:  ", ex);
			}
		}
		
	}
	
	/**
	 * Rebuilds the pager adapter from mArrProg and restarts the auto-scroll, cancelling any
	 * earlier timer first so only one runs.
	 */
	private void refreshPager() { 
		if(ContextUtils.isAttachedToNotFinishing(this)){
			ProgramImageAdapter adapter = new ProgramImageAdapter(getChildFragmentManager());
			mVPager.setAdapter(adapter);
			
			if (mTimer != null) {
				mTimer.cancel();
			}
			mTimer = new Timer();
			// Fires once at once and then every TIMER_DELAY ms on the timer's thread; the page
			// change is posted to the pager's UI thread.
			mTimer.scheduleAtFixedRate(new TimerTask() {
				
				@Override
				public void run() {
					// Once the fragment has lost its activity, the task cancels itself.
					if(getActivity() == null){
						cancel();
					}else{
						
						// mPageCount bounces between the ends. With 3 programs it climbs to 2
						// before turning back, and drops to 0 before going forward again.
						if(mPageCount <= 0){
							mForward = true;
						}
						
						if(mPageCount >= mArrProg.size() - 1){
							mForward = false;
						}
						
						// A tick is skipped while the pager is not attached to a window.
						if (mVPager != null && mVPager.getWindowToken() != null) {
							mVPager.post(new Runnable() {
								
								@Override
								public void run() {
									// Post-increment shows the current index before moving the
									// counter; with 3 programs the pages shown run 0, 1, 2, 1, 0,
									// 1, since the direction flips on the tick that shows an end
									// page.
									mVPager.setCurrentItem(mForward ? mPageCount++ : mPageCount--, true);				
								}
							});
						}
					}
				}
			}, 0, TIMER_DELAY);
		}
	}
	
	/**
	 * One PlanLoadPagerFragment per program, in response order.
	 */
	private class ProgramImageAdapter extends FragmentPagerAdapter {

		public ProgramImageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return PlanLoadPagerFragment.newInstance(position,mArrProg.get(position));

		}

		@Override
		public int getCount() {
			return mArrProg.size();
		}

	}
	
	
	/**
	 * Pairs a cache file name with the URL it is downloaded from.
	 */
	private class ExercisePackage{
		public String fileName;
		public String url;

		public ExercisePackage(String fName,String furl){
			fileName = fName;
			url     = furl;
		}

	}
	/**
	 * Appends to mQueue, which getPrograms creates before any call here.
	 */
	private void addToDownloadQueue(String fileName,String url){
		mQueue.add(new ExercisePackage(fileName, url));
	}

	@Override
	public void onDestroy() {
		// Stops the auto-scroll and detaches the list adapter before the fragment is destroyed.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if(mSubscribedlist != null){
			mSubscribedlist.setAdapter(null);
		}
		super.onDestroy();
	}
	
	/**
	 * Builds a new adapter on every call; a tapped row asks ProgramEngine for that workout's
	 * details, which return through onFetchDataProgramWorkoutDetails. The sort buttons become
	 * visible here, so they appear once a list has been set.
	 */
	private void refreshAdapter() {
		mAdapter = new LazyImageLoadAdapter(getActivity(), mWorkoutList,SUB);
		mAdapter.setAdpaterListerner(new LazyImageLoadAdapter.AdpaterListerner() {

			@Override
			public void onItemClick(int position, DataProgramWorkout program) {
				ProgramEngine.getInstance().fetchDataProgramWorkoutDetail(PlanFreePlanFragment.this,program);
			}
		});
		if(mSubscribedlist != null){
			mSubscribedlist.setAdapter(mAdapter);
		}
		
		mSelectionLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onFetchDataProgramWorkoutDetails(DataProgramWorkout result) {
		// Opens the detail screen for the fetched workout on the parent's stack.
		WorkoutDetailFragment frag = new WorkoutDetailFragment();
		frag.setWorkoutJsonObject(result);
		getParent().push(frag, true);
	}
	
}
