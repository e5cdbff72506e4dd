package com.tellalio.android.argus.insights;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.CheckIns;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.CheckInsRequest;
import com.tellalio.android.argus.authentication.AuthenticationActivity;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.check_ins.CheckInsCursor;
import com.tellalio.android.argus.check_ins.CheckinDetailActivity;
import com.tellalio.android.argus.check_ins.adapters.CheckInsCursorListAdapter;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.check_ins.timeline.formatters.NumberFormatter;
import com.tellalio.android.argus.check_ins.timeline.formatters.UnitDependantNumberFormatter;
import com.tellalio.android.argus.main_menu.PaidFeaturesPolicyProvider;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.TintDrawableHelper;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

/**
 * Shows the check-ins of one type and optional subtype from a cursor supplied by
 * CheckInsSyncService. Pull to refresh loads the newest check-ins, scrolling to the end loads
 * older ones, and an optional header holds the statistics. Every query and load waits silently
 * until the service is bound.
 */
public class InsightsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, UserProfileRetriever.UserRetrieveListener {
	/**
	 * Delay in milliseconds before the work in onRetrieved runs, since postDelayed takes
	 * milliseconds; 1000 is one second.
	 */
	private static final int RECONNECT_DELAY = 1000;
	/**
	 * These keys serve both the creation arguments and onSaveInstanceState, so onCreate reads
	 * either bundle the same way.
	 */
	static final String ARGUMENT_TYPE = "Type";

	static final String ARGUMENT_SUBTYPE = "Subtype";

	static final String ARGUMENT_STATISTICS = "Statistics";

	static final String ARGUMENT_RETAIN_INSTANCE = "RetainInstance";

	static final String ARGUMENT_CHECK_INS_VIEW_BINDER = "ViewBinder";

	/**
	 * Tag of the child statistics fragment. It shares its string with ARGUMENT_STATISTICS, but one
	 * names a fragment and the other a bundle key.
	 */
	private static final String FRAGMENT_TAG_STATISTICS = "Statistics";

	private SwipeRefreshLayout mSwipeRefreshLayout;
	private ListView mInsightsListView;
	private CheckInListViewBinder mCheckInListViewBinder;
	private TextView mUnsyncedItemsTextView;
	private View mUnsyncedItemsPrompt;
	private Context mApplicationContext;
	private String mType;
	private String mSubtype;
	private ArrayList<InsightsStatistic> mInsightsStatistics;
	/**
	 * Used by the {@link #mCursorAdapter}
	 */
	private CheckInsCursor mCursor;
	private CheckInsCursorListAdapter mCursorAdapter;
	private CheckInsSyncService.OnQueryResultsListener<CheckInsCursor> mOnQueryResultsListener;
	private CheckInsSyncService.OnLoadResultsListener mOnLoadMoreResultsListener;
	private CheckInsSyncService.OnLoadResultsListener mOnLoadNewerResultsListener;
	private CheckInsSyncService mSyncService;
	private ServiceConnection mServiceConnection;

    private static final String LOG_TAG = "InsightsFragment";

	/**
	 * Indicates if {@link InsightsFragment} must stop to load more if some items has already been loaded.
	 * This is used to avoid loading of more items than user wants to load
	 */
	private boolean mStopLoadingIfSomeAlready = true;
	/**
	 * Indicates that loading of newest items must be performed after the {@link #mSyncService} is retrieved after reconnection.
	 */
	private boolean mLoadNewest = false;
	/**
	 * Cached result of {@link CheckInsSyncService#canLoadOlder()}.
	 */
	private boolean mCachedCanLoadOlder = true;
	/**
	 * Indicates that pull to refresh is in progress
	 */
	private boolean mRefreshInProgress;
	/**
	 * Implements the listener for changes in number of sync check-ins.
	 */
	private final CheckInsSyncService.OnPendingSyncCheckInsCountListener mOnPendingSyncCheckInsCountListener = new CheckInsSyncService.OnPendingSyncCheckInsCountListener() {
		// The count passed in is not used; the prompt reads the current count from the service
		// itself.
		@Override
		public void onPendingSyncCheckInsCountChanged(int iPendingSyncCount) {
			//update number of pending check-ins in the prompt
			refreshUnsyncedItemsPrompt();
		}
	};
	/**
	 * Used for posting the delayed refresh after the user profile has been retrieved.
	 */
	private Handler mHandler = new Handler(Looper.myLooper());
	/**
	 * Indicates if {@link #mDataSetObserver} must ignore onChanged callbacks.
	 */
	private boolean mIgnoreOnDataSetChanged = false;
	/**
	 * Implements observer which will listen on changes of the data set for the {@link #mCursorAdapter}.
	 */
	private DataSetObserver mDataSetObserver = new DataSetObserver() {
		/**
		 * This method is called when the entire data set has changed,
		 * most likely through a call to {@link android.database.Cursor#requery()} on a {@link android.database.Cursor}.
		 */
		@Override
		public void onChanged() {
			// Any change triggers a new query unless the fragment itself is swapping cursors.
			super.onChanged();
			reQueryIfPossible();
		}

		/**
		 * This method is called when the entire data becomes invalid,
		 * most likely through a call to {@link android.database.Cursor#deactivate()} or {@link android.database.Cursor#close()} on a
		 * {@link android.database.Cursor}.
		 */
		@Override
		public void onInvalidated() {
			super.onInvalidated();
			reQueryIfPossible();
		}

		/**
		 * If {@link #mIgnoreOnDataSetChanged} is {@code false} and {@link #mCursorAdapter} and {@link #mCursor} aren't {@code null}
		 * changed data will be queried from the database again.
		 */
		private void reQueryIfPossible() {
			// Suppressed while mIgnoreOnDataSetChanged is set, and skipped before the adapter or a
			// cursor exists.
			if(!mIgnoreOnDataSetChanged && mCursorAdapter != null && mCursor != null) {
				//some data might have changed, lets query it again
				runAsyncQuery();
			}
		}
	};

	/**
	 * Prepares arguments for creating an instance of the {@link InsightsFragment} fragment.
	 *
	 * @param bRetainInstance value passed to {@link #setRetainInstance(boolean)} when the fragment is created.
	 * @param sType type of the check-in, cannot be {@code null}.
	 * @param sSubtype subtype of the check-in or {@code null}.
	 * @param insightsStatisticsList optional statistics shown in the list header.
	 * @param checkInListViewBinder binder used to render the list, cannot be {@code null}.
	 * @return Bundle to be passed into the new instance arguments or used to call {@link #setArguments(android.os.Bundle)}
	 */
	public static Bundle newArguments(boolean bRetainInstance, final String sType, final String sSubtype, final List<InsightsStatistic> insightsStatisticsList,
	                                  final CheckInListViewBinder checkInListViewBinder) {
		// A null type or binder fails with junit's AssertionFailedError before any bundle is
		// built.
		Assert.assertNotNull("Type cannot be null!", sType);
		Assert.assertNotNull("List view binder cannot be null!", checkInListViewBinder);
		//create arguments bundle
		final Bundle outArguments = new Bundle();
		//retain instance parameter
		outArguments.putBoolean(ARGUMENT_RETAIN_INSTANCE, bRetainInstance);
		//type cannot be null
		outArguments.putString(ARGUMENT_TYPE, sType);
		//put subtype if it's not null
		if(sSubtype != null) {
			//only if it's not null
			outArguments.putString(ARGUMENT_SUBTYPE, sSubtype);
		}//put subtype if it's not null
		//statistics are optional - i.e. null or empty lists are not attached to the arguments
		if(insightsStatisticsList != null && !insightsStatisticsList.isEmpty()) {
			//create new ArrayList and copy all statistics to it because List is not serializable nor parcelable
			final ArrayList<InsightsStatistic> outInsightsStatisticsList = new ArrayList<InsightsStatistic>(insightsStatisticsList.size());
			//add all list items to new list
			outInsightsStatisticsList.addAll(insightsStatisticsList);
			//put new list to the arguments
			outArguments.putParcelableArrayList(ARGUMENT_STATISTICS, outInsightsStatisticsList);
		}//statistics are optional - i.e. null or empty lists are not attached to the arguments
		//create CheckInsListViewBinder argument
		outArguments.putSerializable(ARGUMENT_CHECK_INS_VIEW_BINDER, checkInListViewBinder);
		//return created arguments
		return outArguments;
	}

	/**
	 * Called when a fragment is first attached to its context.
	 * Sets the member variable for application context.
	 * @param activity
	 */
	@Override
	public void onAttach(final Activity activity) {
		Log.d(LOG_TAG, "onAttach(Activity)");
		// The application context is kept because bindService in onCreate and unbindService in
		// onDestroy must go through the same context. It also stays valid when a retained instance
		// outlives its activity.
		super.onAttach(activity);
		//obtain application context
		mApplicationContext = activity.getApplicationContext();
	}


	/**
	 * Called to do initial creation of a fragment.
	 * Property {@link #mInsightsStatistics} is initialised here.
	 *
	 * @param savedInstanceState If the fragment is being re-created from
	 * a previous saved state, this is the state.
	 */
	@Override
	public void onCreate(final @Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//use saved state if present, otherwise the arguments
		final Bundle outLastState = savedInstanceState == null ? getArguments() : savedInstanceState;
		// Saved state wins over the arguments. onSaveInstanceState writes the same keys, so both
		// bundles are read the same way. Having neither fails the assertion.
		Assert.assertNotNull("Arguments cannot be null at this point!", outLastState);
		//get current arguments
		final boolean bRetainInstance = outLastState.getBoolean(ARGUMENT_RETAIN_INSTANCE, false);
		//set retain instance
		setRetainInstance(bRetainInstance);
		//get necessary properties
		mType = outLastState.getString(ARGUMENT_TYPE);
		// Subtype and statistics may be absent and are then null.
		mSubtype = outLastState.getString(ARGUMENT_SUBTYPE);
		//retrieve statistics list
		mInsightsStatistics = outLastState.getParcelableArrayList(ARGUMENT_STATISTICS);
		//retrieve check-ins view binder
		mCheckInListViewBinder = (CheckInListViewBinder) outLastState.getSerializable(ARGUMENT_CHECK_INS_VIEW_BINDER);
		// Type and binder are required. A bundle without them fails here rather than later in a
		// query or in onViewCreated.
		Assert.assertNotNull("Type cannot be null!", mType);
		Assert.assertNotNull("List view binder cannot be null!", mCheckInListViewBinder);
		//create query results listener
		mOnQueryResultsListener = new OnQueryResultsListenerImplementation();
		//create on load more and on load newer results listener
		mOnLoadMoreResultsListener = new OnLoadMoreResultsListenerImplementation();
		// Listeners are created before binding, because runAsyncQuery and onRefresh skip their
		// work while these are null.
		mOnLoadNewerResultsListener = new OnLoadNewerResultsListenerImplementation();
		//create service connection
		mServiceConnection = new ServiceConnectionImplementation();
		//create service start service and bind to it
		mApplicationContext.bindService(new Intent(mApplicationContext, CheckInsSyncService.class), mServiceConnection,
		Context.BIND_ABOVE_CLIENT | Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
	}

	/**
	 * Called to ask the fragment to save its current dynamic state, so it can later be reconstructed
	 * in a new instance of its process is restarted.
	 *
	 * @param outState Bundle where all state will be saved
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Writes the same keys as newArguments. An empty statistics list is left out, so it reads
		// back as null.
		super.onSaveInstanceState(outState);
		//save current arguments
		outState.putString(ARGUMENT_TYPE, mType);
		//only if subtype is not null
		if(mSubtype != null) {
			//subtype is optional
			outState.putString(ARGUMENT_SUBTYPE, mSubtype);
		}//only if subtype is not null
		//current insights statistics are optional - i.e. could be null or empty
		if(mInsightsStatistics != null && !mInsightsStatistics.isEmpty()) {
			outState.putParcelableArrayList(ARGUMENT_STATISTICS, mInsightsStatistics);
		}//current insights statistics are optional - i.e. could be null or empty
		outState.putSerializable(ARGUMENT_CHECK_INS_VIEW_BINDER, mCheckInListViewBinder);
		//save retain instance
		outState.putBoolean(ARGUMENT_RETAIN_INSTANCE, getRetainInstance());
	}

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Inflated with attachToRoot false, because the fragment manager adds the view itself.
		return inflater.inflate(R.layout.fragment_insights, container, false);
	}

	@Override
	public void onViewCreated(final View view, final @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The footer height depends on whether ads are shown; the footer is found through
		// getView().
		disableBottomMarginIfNoAds();
		//get container
		mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		//if default session doesn't exist than swipe to refresh will not be available
		mSwipeRefreshLayout.setEnabled(SessionController.getDefaultSession() != null);
		//set refreshing
		mSwipeRefreshLayout.setRefreshing(mRefreshInProgress);
		//set refresh listener
		mSwipeRefreshLayout.setOnRefreshListener(this);
		//set needed color scheme
		mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
		//obtain no results empty view container and inflate empty list view in it
		final ViewGroup outEmptyViewContainer = (ViewGroup) view.findViewById(R.id.container_list_view_no_results);
		// The binder supplies the empty view, which the list shows when the adapter has no rows.
		final Context context = view.getContext();
		final LayoutInflater layoutInflater = LayoutInflater.from(context);
		final View outEmptyListView = mCheckInListViewBinder.createListEmptyView(layoutInflater, outEmptyViewContainer);
		outEmptyViewContainer.addView(outEmptyListView);

		//get reference to the ListView
		mInsightsListView = (ListView) view.findViewById(R.id.list_view_insights);
		//set up endless list - i.e. older items are loaded when the end of the list is reached
		setUpEndlessList(mInsightsListView);
		//set header dividers
		mInsightsListView.setHeaderDividersEnabled(true);
		//set no results empty view
		mInsightsListView.setEmptyView(outEmptyViewContainer);
		//try to construct separator drawable
		final Drawable outSeparatorDrawable = mCheckInListViewBinder.createSeparatorDrawable(context);
		//obtain drawable for separator
		if(outSeparatorDrawable != null) {
			//set divider
			mInsightsListView.setDivider(outSeparatorDrawable);
			// The height is 1 pixel, not 1 density-independent pixel.
			mInsightsListView.setDividerHeight(1);
		}//obtain drawable for separator
		//if statistics are present
		if(mInsightsStatistics != null && !mInsightsStatistics.isEmpty()) {
			//add insight statistics
			addInsightStatistics(context);
		}//if statistics are present
		//create cursor adapter
		mCursorAdapter = mCursorAdapter != null ? mCursorAdapter : createCheckInsAdapter(mInsightsListView.getContext(), mCursor);
		//assign service, which may be null
		mCursorAdapter.setCheckInsFragmentsLoader(mSyncService);
		//assign adapter
		mInsightsListView.setAdapter(mCursorAdapter);
		//update unsynced items prompt
		refreshUnsyncedItemsPrompt();
	}

	private void disableBottomMarginIfNoAds() {
		// Does nothing without a view or when the layout has no footer.
		if (getView() != null) {
			View footer = getView().findViewById(R.id.insights_footer);

			if (footer != null) {
				final PaidFeaturesPolicyProvider paidFeaturesPolicyProvider = PaidFeaturesPolicyProvider.from(getActivity());

				final boolean shouldShowAdvertisement = paidFeaturesPolicyProvider.shouldShowAds();
				final ViewGroup.LayoutParams layoutParams = footer.getLayoutParams();
				// getDimension returns pixels as a float, and the int cast truncates, so 49.5
				// becomes 49.
				layoutParams.height = (int) getResources().getDimension(shouldShowAdvertisement ? R.dimen.insights_footer_margin_with_ads :
						R.dimen.insights_footer_margin_with_no_ads);
				footer.setLayoutParams(layoutParams);
			}
		}
	}

	/**
	 * This method sets up the endlessness for the given {@code listView}.
	 *
	 * @param listView
	 */
	private void setUpEndlessList(final ListView listView) {
		//create on scroll listener which will load more items when the end of the list is reached
		AbsListView.OnScrollListener outOnScrollListener = new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(final AbsListView view, final int scrollState) {
				//do nothing
			}

			// This fires on every scroll callback, not once. Whenever the last row is visible,
			// e.g. firstVisibleItem 12 + visibleItemCount 8 == totalItemCount 20, another query is
			// queued, and its results then load older check-ins. totalItemCount includes the
			// header view.
			@Override
			public void onScroll(final AbsListView absListView, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
				//if service is running and we can load more
				if(mSyncService != null && mSyncService.canLoadOlder()) {
					//if has reached the end of the list
					if(firstVisibleItem + visibleItemCount == totalItemCount) {
						//do not stop loading if some items already loaded when items have reached the end of the list.
						mStopLoadingIfSomeAlready = false;
						//queue fragment for loading of more items
						runAsyncQuery();
					}//if has reached the end of the list
				}//if service is running and we can load more
			}
		};
		//set on scroll listener
		listView.setOnScrollListener(outOnScrollListener);
	}

	/**
	 * Builds the list header containing {@link R.layout#header_unsynced_items_prompt} and a container
	 * for the {@link InsightsStatisticsFragment}, and adds it to the list.
	 *
	 * @param context
	 */
	private void addInsightStatistics(final Context context) {
		//add insight statistics
		//create linear layout
		final LinearLayout outHeadersLayout = new LinearLayout(context);
		//set orientation for linear layout
		outHeadersLayout.setOrientation(LinearLayout.VERTICAL);
		//create header_unsynced_items_prompt
		mUnsyncedItemsPrompt = LayoutInflater.from(context).inflate(R.layout.header_unsynced_items_prompt, outHeadersLayout, false);
		// The prompt is created only here, so without statistics mUnsyncedItemsPrompt stays null
		// and refreshUnsyncedItemsPrompt does nothing.
		float scale = context.getResources().getDisplayMetrics().density;

		//set layout parameters for prompt - width MATCH_PARENT, height WRAP_CONTENT
		final LinearLayout.LayoutParams linearLayoutParams =
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A 20 dp top margin converted to pixels; density 1.5 gives 30 px, and 1.33 gives 26 px
		// after truncation.
		linearLayoutParams.topMargin = (int) ((20 * scale));
		mUnsyncedItemsPrompt.setLayoutParams(linearLayoutParams);
		//add prompt as first view in the linear layout container
		outHeadersLayout.addView(mUnsyncedItemsPrompt);
		//obtain reference to the message text view
		mUnsyncedItemsTextView = (TextView) mUnsyncedItemsPrompt.findViewById(R.id.text_view_unsynced_items);
		//obtain reference to one of the actions
		final View outSignInActionView = mUnsyncedItemsPrompt.findViewById(R.id.action_sign_in);

		//if the action is text view an other properties
		if(outSignInActionView instanceof TextView) {
			//obtain color state list
			final ColorStateList outEnabledColorStateList = ((TextView) outSignInActionView).getTextColors();
			//obtain default color for the text view
			final int iTextColor = outEnabledColorStateList != null ? outEnabledColorStateList.getDefaultColor() : Color.WHITE;
			//try to get tint drawable helper
			final TintDrawableHelper outTintDrawableHelper = new TintDrawableHelper(context);
			//create new color state list from the default color
			final ColorStateList outTintedEnabledColorStateList = outTintDrawableHelper.getDefaultColorStateList(iTextColor, iTextColor, null);
			//set new state list for the text view
			((TextView) outSignInActionView).setTextColor(outTintedEnabledColorStateList);
		}//if the action is text view an other properties
		//obtain reference to the action view
		if(outSignInActionView != null) {
			//set listener for the action
			outSignInActionView.setOnClickListener(new View.OnClickListener() {
				// Uses the context captured when the header was built to open the sign-in screen
				// from the prompt.
				@Override
				public void onClick(final View view) {
					//open authentication screen
					AuthenticationActivity.start(context, AuthenticationActivity.Params.ALLOW_SKIP);
				}
			});
		}//obtain reference to the action view
		//create frame layout container for the insights statistics fragment
		final FrameLayout outInsightsStatisticsFragmentContainerFrameLayout = new FrameLayout(context);
		//set id for the frame layout
		outInsightsStatisticsFragmentContainerFrameLayout.setId(R.id.list_view_header);
		//create layout params
		final LinearLayout.LayoutParams outLayoutParams =
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		//set layout params
		outInsightsStatisticsFragmentContainerFrameLayout.setLayoutParams(outLayoutParams);
		//add frame layout to linear header layout
		outHeadersLayout.addView(outInsightsStatisticsFragmentContainerFrameLayout);
		//create list layout params for the header
		AbsListView.LayoutParams outAbsListLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
		//assign AbsListView.LayoutParams to the header
		outHeadersLayout.setLayoutParams(outAbsListLayoutParams);
		//add header to the ListView
		mInsightsListView.addHeaderView(outHeadersLayout);
		//try to find existing fragment
		Fragment outInsightsStatisticsFragment = getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_STATISTICS);
		//if no fragment exist
		if(outInsightsStatisticsFragment == null) {

			//create new insights statistics fragment
			outInsightsStatisticsFragment = new InsightsStatisticsFragment();
			//create and set arguments
			outInsightsStatisticsFragment.setArguments(InsightsStatisticsFragment.newArguments(false, mType, mSubtype, mInsightsStatistics));
		}//if no fragment exist
		//get child fragment manager and begin fragment transaction
		final FragmentTransaction outFragmentTransaction = getChildFragmentManager().beginTransaction();
		//add new fragment
		outFragmentTransaction.replace(R.id.list_view_header, outInsightsStatisticsFragment, FRAGMENT_TAG_STATISTICS);
		//commit transaction
		outFragmentTransaction.commit();
	}

	@Override
	public void onDestroyView() {
		// Only view references are released here. The service binding lasts until onDestroy, so a
		// retained fragment keeps its connection across view re-creation.
		super.onDestroyView();
		//make necessary cleanups
		mSwipeRefreshLayout = null;
		mInsightsListView = null;
		mUnsyncedItemsTextView = null;
		mUnsyncedItemsPrompt = null;
		//detach cursor from the adapter
		if(mCursorAdapter != null) {
			//mark ignoring
			mIgnoreOnDataSetChanged = true;
			//change cursor
			mCursorAdapter.changeCursor(null);
			//unmark ignoring
			mIgnoreOnDataSetChanged = false;
		}//detach cursor from the adapter
		// The adapter is dropped only after its cursor was detached with notifications ignored, so
		// the detach does not start a query for a view that is going away. The next onViewCreated
		// builds a fresh adapter.
		mCursorAdapter = null;
		// The cursor is closed both here and in onDestroy; the isClosed check makes the second
		// close a no-op.
		if(mCursor != null && !mCursor.isClosed()) {
			//close cursor if still open
			mCursor.close();
		}//close cursor if still open
		// With no cursor, the next onServiceConnected or finished refresh queries again.
		mCursor = null;
	}

	@Override
	public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy()");
		super.onDestroy();
		//close attached cursor
		if(mCursor != null && !mCursor.isClosed()) {
			//close cursor if still open
			mCursor.close();
		}//close cursor if still open
		// The pending-count listener is removed before unbinding, so the service keeps no
		// reference to this fragment afterwards.
		mCursor = null;
		//if service wasn't null
		if(mSyncService != null) {
			//remove listener
			mSyncService.removeOnPendingSyncCheckInsCountListener(mOnPendingSyncCheckInsCountListener);
		}//if service wasn't null
		//unbind service
		mApplicationContext.unbindService(mServiceConnection);
		// Clearing these turns late callbacks into no-ops. onServiceConnected checks
		// mServiceConnection, onServiceDisconnected does not rebind, and runAsyncQuery and
		// onRefresh skip their work while the listeners are null.
		mSyncService = null;
		mServiceConnection = null;
		mOnQueryResultsListener = null;
		mOnLoadMoreResultsListener = null;
		mOnLoadNewerResultsListener = null;
	}

	/**
	 * Called when {@link InsightsFragment} fragment becomes visible to the user.
	 * The {@link UserProfileRetriever} object is created here and this fragment is set as its
	 * {@link UserProfileRetriever.UserRetrieveListener} before {@link UserProfileRetriever#retrieveCurrentProfile()} is called.
	 * Retrieval of user's profile is necessary to update the units used by the statistics formatters.
	 */
	@Override
	public void onStart() {
        // A new retriever is made on every start. Its profile sets the units of the statistics
        // formatters and starts a refresh in onRetrieved.
        Log.d(LOG_TAG, "onStart()");
		super.onStart();
		UserProfileRetriever retriever = new UserProfileRetriever();
		retriever.setRetrieveListener(this);
		retriever.retrieveCurrentProfile();
	}

	@Override
	public void onStop() {
        Log.d(LOG_TAG, "onStop()");
		super.onStop();
		// Drops a pending onRetrieved runnable so it does not run while stopped; the next onStart
		// posts a new one.
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Updates property {@link #mUnsyncedItemsTextView} and shows or hides {@link #mUnsyncedItemsPrompt} depending  on the current user state.
	 */
	private void refreshUnsyncedItemsPrompt() {
		//if has header view
		if(mUnsyncedItemsPrompt != null) {
			//try to get default session
			final Session outSession = SessionController.getDefaultSession();
			//if session is null and service is available
			if(outSession == null && mSyncService != null) {
				//check if text view is not null
				if(mUnsyncedItemsTextView != null) {
					//retrieve pending check-ins count
					final int iCount = mSyncService.getPendingCheckInsCount();
					//create title text
					final CharSequence title = mCheckInListViewBinder.getUnsyncedItemsText(mUnsyncedItemsTextView.getContext(), iCount);
					//set new title for unsynced items pending
					mUnsyncedItemsTextView.setText(title);
				}//check if text view is not null
				//must be visible
				if(mUnsyncedItemsPrompt.getVisibility() != View.VISIBLE) {
					//make visible
					mUnsyncedItemsPrompt.setVisibility(View.VISIBLE);
				}//must be visible
			} else {
				//not visible
				if(mUnsyncedItemsPrompt.getVisibility() != View.GONE) {
					//not visible
					mUnsyncedItemsPrompt.setVisibility(View.GONE);
				}//not visible
			}//if session is null and service is available
		}//if has header view
	}

	/**
	 * Called when user makes an gesture to refresh the content.
	 * Newest items are loaded with {@link CheckInsSyncService#loadNewest(com.tellalio.android.argus.check_ins.sync.CheckInsSyncService.OnLoadResultsListener)}
	 * using {@link #mOnLoadNewerResultsListener}.
	 */
	@Override
	public void onRefresh() {
        Log.d(LOG_TAG, "onRefresh()");
		// The service field is read once into a local, so the check and the call use the same
		// instance.
		final CheckInsSyncService outSyncService = mSyncService;
		//check user is authenticated
		final Session session = SessionController.getDefaultSession();

		//if user is not authenticated
		if(session == null) {
			//refresh must be enabled for authenticated users only
			mRefreshInProgress = false;
			//is still refreshing
			if(mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
				//stop refreshing
				mSwipeRefreshLayout.setRefreshing(false);
			}//is still refreshing
		} else {
			//user is authenticated
			final CheckInsSyncService.OnLoadResultsListener onLoadResultsListener = mOnLoadNewerResultsListener;

			//if service and listener are not null
			if(outSyncService != null && onLoadResultsListener != null) {
				//refresh started
				mRefreshInProgress = true;
				//check if refreshing is not in progress
				if(mSwipeRefreshLayout != null && !mSwipeRefreshLayout.isRefreshing()) {
					//try to refresh using refresh layout
					mSwipeRefreshLayout.setRefreshing(mRefreshInProgress);
				}//check if refreshing is not in progress
				//try to load newest check-ins
				outSyncService.loadNewest(onLoadResultsListener);
			}//if service and listener are not null
		}//user is authenticated
	}

	/**
	 * Does nothing until the service is bound and the query listener exists. canLoadOlder is
	 * cached each time a query starts.
	 */
	private void runAsyncQuery() {
		//obtain check-in service
		final CheckInsSyncService outSyncService = mSyncService;
		//obtain query results listener to use
		final CheckInsSyncService.OnQueryResultsListener<CheckInsCursor> outOnQueryResultsListener = mOnQueryResultsListener;
		//if service and query listener aren't null
		if(outSyncService != null && outOnQueryResultsListener != null) {
            Log.d(LOG_TAG, "runAsyncQuery() executed");
			//cache result of canLoadOlder()
			mCachedCanLoadOlder = outSyncService.canLoadOlder();
			//run query asynchronously
			outSyncService.queryCheckInsByTypeAsynchronously(mType, mSubtype, outOnQueryResultsListener);
		}//if service and query listener aren't null
	}

	/**
	 * Creates {@link CheckInsCursorListAdapter} from {@code context} and {@code cursor}
	 * and registers {@link #mDataSetObserver} on it.
	 * @param context
	 * @param cursor
	 * @return just created adapter
	 */
	private CheckInsCursorListAdapter createCheckInsAdapter(final Context context, final CheckInsCursor cursor) {
		//check ins cursor adapter
		final CheckInsCursorListAdapter outCheckInsCursorListAdapter = new CheckInsCursorAdapter(context, cursor);
		//register for changes in data set
		outCheckInsCursorListAdapter.registerDataSetObserver(mDataSetObserver);
		//return created adapter
		return outCheckInsCursorListAdapter;
	}

	//region INTERFACE UserProfileRetriever.UserRetrieveListener

	/**
	 * Called when the user's profile has been retrieved.
	 * <p/>
	 * After a delay the list view is invalidated, a refresh is started, the unsynced items prompt is updated
	 * and the units of the statistics formatters are updated from the profile.
	 *
	 * @param profile
	 */
	@Override
	public void onRetrieved(final UserProfile profile) {
		//create delayed run
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The runnable may run after the view was destroyed, hence the null check on the
				// list.
				final ListView listView = mInsightsListView;
				//if list exist
				if(listView != null) {
					listView.invalidateViews();
				}//if list exist
				// onRefresh runs only when service and listener exist. It then loads the newest
				// check-ins, or stops the indicator for a user without a session.
				final CheckInsSyncService outSyncService = mSyncService;
				//obtain query results listener to use
				final CheckInsSyncService.OnQueryResultsListener<CheckInsCursor> outOnQueryResultsListener = mOnQueryResultsListener;

				//if service and query listener aren't null
				if(outSyncService != null && outOnQueryResultsListener != null) {
					//clear the pending load newest flag
					mLoadNewest = false;
					//load newest check-ins
					onRefresh();
				}//if service and query listener aren't null
				//update unsynced items prompt
				refreshUnsyncedItemsPrompt();
				//statistics are optional
				if(mInsightsStatistics != null) {
					//find all insight statistics and update them using new user profile.
					for(InsightsStatistic insightsStatistic : mInsightsStatistics) {
						//get value formatter
						final NumberFormatter formatter = insightsStatistic.getValueFormatter();
						//if is unit dependent number formatter
						if(formatter instanceof UnitDependantNumberFormatter) {
							//update units in unit dependable formatter
							((UnitDependantNumberFormatter) formatter).setUnitsType(profile.getUnitsOrDefault());
						}//if is unit dependent number formatter
					}//find all insight statistics
				}//statistics are optional
			}
		}, RECONNECT_DELAY);
	}

	//endregion

	//region INTERFACE CheckInsSyncService.OnQueryResultsListener<CheckInsCursor>

	/**
	 * Receives the results of {@link CheckInsSyncService#queryCheckInsByTypeAsynchronously}.
	 * Method {@link CheckInsCursorListAdapter#changeCursor(android.database.Cursor)} will be called here,
	 * then older check-ins are loaded if needed.
	 *
	 * @see CheckInsSyncService.OnQueryResultsListener
	 */
	private class OnQueryResultsListenerImplementation implements CheckInsSyncService.OnQueryResultsListener<CheckInsCursor> {
		/**
		 * Stores how many times {@link #runAsyncQuery()} was retried after a {@code null} result
		 */
		private int mRetryCount = 0;

		/**
		 * Assigns the queried cursor to the adapter, or closes it if there is no list view,
		 * and starts loading older check-ins when more items should be loaded.
		 *
		 * @param cursor
		 */
		@Override
		public void onQueryResults(final CheckInsCursor cursor) {
			//if cursor is null
			if(cursor == null) {
				//retry the query a limited number of times
				if(mRetryCount < 3) {
					//rerun async query
					runAsyncQuery();
					// A null cursor is retried at most 3 times, so up to 4 queries run in a row.
					// The counter rises even when runAsyncQuery did nothing because the service or
					// listener was null.
					mRetryCount ++;
				}//retry the query a limited number of times
			} else {
				// Any non-null result resets the count, so the limit applies to each run of
				// consecutive null results.
				mRetryCount = 0;
				// The cursor is stored before changeCursor. The swap is bracketed by
				// mIgnoreOnDataSetChanged, so any data-set notification it raises is not turned
				// into another runAsyncQuery, which would start the query again in a loop.
				mCursor = cursor;
				//if the adapter already exists
				if(mCursorAdapter != null) {
					//start ignoring data set changes
					mIgnoreOnDataSetChanged = true;
					//set new cursor to the adapter
					mCursorAdapter.changeCursor(mCursor);
					//stop ignoring data set changes
					mIgnoreOnDataSetChanged = false;
					//update unsynced items prompt
					refreshUnsyncedItemsPrompt();
				} else {
					//create adapter if the list view exists
					if(mInsightsListView != null) {
						// A new adapter means a fresh list, so older check-ins count as loadable
						// until the service says otherwise. Without a list view the cursor is
						// closed and released instead, because nothing would own it.
						mCachedCanLoadOlder = true;
						//create adapter from context and new cursor
						mCursorAdapter = createCheckInsAdapter(mInsightsListView.getContext(), mCursor);
						//update unsynced items prompt
						refreshUnsyncedItemsPrompt();
					} else {
						//close mCursor
						if(!mCursor.isClosed()) {
							//close cursor
							mCursor.close();
						}//close cursor
						//release cursor
						mCursor = null;
					}//create adapter if the list view exists
				}//if the adapter already exists
				//load more if loading must not stop or nothing has been loaded yet
				if(!mRefreshInProgress && mCursor != null && (!mStopLoadingIfSomeAlready || mCursor.getCount() <= 0)) {
					//we must always make loading of more check-ins stoppable when more check-ins
					//is requested and some were already loaded.
					mStopLoadingIfSomeAlready = true;
					// This block runs only when no refresh is running and either onScroll cleared
					// mStopLoadingIfSomeAlready or the new cursor is empty. The flag was set back
					// to true just above, so one scroll to the end starts at most one loadOlder.
					// For example, a first query returning 0 rows loads older check-ins, while one
					// returning 20 rows waits for the user to scroll.
					final CheckInsSyncService outSyncService = mSyncService;
					//if service is not null
					if(outSyncService != null) {
						//update value of cached result
						mCachedCanLoadOlder = outSyncService.canLoadOlder();
						//if can load older check-ins
						if(mCachedCanLoadOlder) {
							//loading was started
							mRefreshInProgress = true;
							//try to find swipe layout
							if(mSwipeRefreshLayout != null) {
								//show refreshing indicator
								mSwipeRefreshLayout.setRefreshing(mRefreshInProgress);
							}//try to find swipe layout
							//load older check-ins
							outSyncService.loadOlder(mOnLoadMoreResultsListener);
						}//if can load older check-ins
					}//if service is not null
				}//load more if loading must not stop or nothing has been loaded yet
			}//if cursor is null
		}
	}

	//endregion

	//region INTERFACE ServiceConnection

	/**
	 * Connection to the {@link CheckInsSyncService}; rebinds when the service is disconnected.
	 */
	private class ServiceConnectionImplementation implements ServiceConnection {
		/**
		 * Called by the service object when connected.
		 * Value of {@link #mSyncService} is set here.
		 *
		 * @param tComponentName
		 * @param tIBinder
		 */
		@Override
		public void onServiceConnected(final ComponentName tComponentName, final IBinder tIBinder) {
            // Ignored once onDestroy has cleared mServiceConnection, so a connection that arrives
            // after destruction leaves the fragment alone.
            Log.d(LOG_TAG, "ServiceConnection.onServiceConnected(ComponentName, IBinder)");
			//do caller's actions
			if(mServiceConnection != null) {
				//obtain check-ins sync service from the binder
				final CheckInsSyncService outCheckInsSyncService = ((CheckInsSyncServiceBinder) tIBinder).getService();
				//store reference to the service
				mSyncService = outCheckInsSyncService;
				//if service was obtained
				if(outCheckInsSyncService != null) {
					//add listener, which will update number of unsynced items
					outCheckInsSyncService.addOnPendingSyncCheckInsCountListener(mOnPendingSyncCheckInsCountListener);
				}//if service was obtained
				// The adapter loads check-in fragments through the service. If the view was built
				// before the connection, the adapter started with a null loader.
				if(mCursorAdapter != null) {
					//assign service to the adapter
					mCursorAdapter.setCheckInsFragmentsLoader(((CheckInsSyncServiceBinder) tIBinder).getService());
				}//assign service to the adapter
				// Only a connection without a cursor starts a query. While a cursor exists, data
				// changes reach runAsyncQuery through mDataSetObserver.
				if(mCursor == null) {
					//run query asynchronously
					runAsyncQuery();
				}
				//obtain query results listener
				final CheckInsSyncService.OnQueryResultsListener<CheckInsCursor> outOnQueryResultsListener = mOnQueryResultsListener;

				//if newest must be loaded and service and query listener aren't null
				if(mLoadNewest && outCheckInsSyncService != null && outOnQueryResultsListener != null) {
					//clear flag to indicate successful reconnection
					mLoadNewest = false;
					//try to load newest check-ins
					onRefresh();
				}//if newest must be loaded and service and query listener aren't null
				//update unsynced items prompt
				refreshUnsyncedItemsPrompt();
			}//do caller's actions
		}

		/**
		 * Called by the service object when disconnected.
		 * Value of {@link #mSyncService} is set to {@code null}.
		 *
		 * @param tComponentName
		 */
		@Override
		public void onServiceDisconnected(final ComponentName tComponentName) {
            // The service is cleared first, so runAsyncQuery, onScroll and the prompt stop using
            // it while disconnected.
            Log.d(LOG_TAG, "ServiceConnection.onServiceDisconnected(ComponentName)");
			//reset service
			mSyncService = null;
			if(mCursorAdapter != null) {
				//clear service in the adapter
				mCursorAdapter.setCheckInsFragmentsLoader(null);
			}//clear service in the adapter
			// Rebinding happens only while the fragment is alive, because onDestroy sets
			// mServiceConnection to null.
			if(mServiceConnection != null) {
				//reconnect
				mApplicationContext.bindService(new Intent(mApplicationContext, CheckInsSyncService.class), mServiceConnection,
						Context.BIND_ABOVE_CLIENT | Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			}
		}
	}

	//endregion

	//region CheckInsCursorListAdapter

	/**
	 * Adapter which renders check-ins using {@link #mCheckInListViewBinder} and opens
	 * the check-in details when an item is clicked.
	 */
	private class CheckInsCursorAdapter extends CheckInsCursorListAdapter {

		/**
		 * Listener which will show details of {@link ICheckIn} whose position is specified
		 */
		private View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
			// The holder comes from the tag set in getView, and its position is the one stored at
			// the last bind.
			@Override
			public void onClick(final View view) {
				//get holder - it should be set.
				final CheckInListViewBinder.CheckInViewHolder viewHolder = (CheckInListViewBinder.CheckInViewHolder) view.getTag();
				//adapter is null after the view has been destroyed
				if(mCursorAdapter != null) {
					//obtain check-ins object whose details should be shown
					final ICheckIn outCheckIn = mCursorAdapter.getItem(viewHolder.getPosition());
					//begin showing details activity if check-in exist
					if(outCheckIn != null) {
						//begin showing the details
						CheckinDetailActivity.start(outCheckIn);
					}//begin showing details activity if check-in exist
				}//adapter is null after the view has been destroyed
			}
		};
		/**
		 * Layout inflater to use for creating item views.
		 */
		private LayoutInflater mLayoutInflater;

		/**
		 * Creates the adapter instance
		 *
		 * @param context
		 * @param checkInsCursor
		 */
		public CheckInsCursorAdapter(final Context context, final CheckInsCursor checkInsCursor) {
			super(context, checkInsCursor);
			//create layout inflater to use later for creating of the view for list item
			mLayoutInflater = LayoutInflater.from(context);
		}

		/**
		 * Obtains the view for {@code position}.
		 * If {@code view} is {@code null} a new view will be created using {@link #mLayoutInflater}.
		 * The check-in is then rendered with {@link CheckInListViewBinder#renderView}.
		 *
		 * @param position
		 * @param view
		 * @param parent
		 * @return list item view for {@code position}
		 */
		@Override
		public View getView(final int position, final View view, final ViewGroup parent) {
			//create the view if view is null
			final CheckInListViewBinder.CheckInViewHolder outViewHolder;
			if(view == null) {
				//create the view
				outViewHolder = mCheckInListViewBinder.createView(mLayoutInflater, parent);
				//set the view holder as tag
				outViewHolder.rootView.setTag(outViewHolder);
				//set click listener
				outViewHolder.rootView.setOnClickListener(mOnItemClickListener);
			} else {
				//obtain view holder from the view
				outViewHolder = (CheckInListViewBinder.CheckInViewHolder) view.getTag();
			}//create the view if view is null
			// Row views are reused, so the position is updated on every bind for the click
			// listener.
			outViewHolder.setPosition(position);
			//obtain the item from the current position
			final ICheckIn item = getItem(position);
			//render the check-in
			mCheckInListViewBinder.renderView(item, outViewHolder);
			//return the item view
			return outViewHolder.rootView;
		}
	}

	//endregion

	//region OnLoadMoreResultsListenerImplementation

	/**
	 * Listener for loading of older check-ins started from {@link OnQueryResultsListenerImplementation}.
	 * It stops the refreshing indicator when loading is finished.
	 *	@see CheckInsSyncService.OnLoadResultsListener
	 */
	private class OnLoadMoreResultsListenerImplementation implements CheckInsSyncService.OnLoadResultsListener {
		/**
		 * Clears {@link #mRefreshInProgress} and calls {@link SwipeRefreshLayout#setRefreshing(boolean)} with {@code false}.
		 */
		private void updateRefreshInProgress() {
			//loading was finished
			mRefreshInProgress = false;
			//if refresh layout is not null
			if(mSwipeRefreshLayout != null) {
				//make refresh layout displays false
				mSwipeRefreshLayout.setRefreshing(mRefreshInProgress);
			}//if refresh layout is not null
		}

		/**
		 * Success and failure both just end the refreshing indicator.
		 */
		@Override
		public void onLoadResultsSuccess(final CheckInsRequest tCheckInsRequest, final CheckIns tCheckIns) {
			updateRefreshInProgress();
		}

		@Override
		public void onLoadResultsFailure(final CheckInsRequest checkInsRequest, final APIException tAPIException) {
			updateRefreshInProgress();
		}
	}

	//endregion

	//region OnLoadNewerResultsListenerImplementation

	/**
	 * Listener for loading of newest check-ins started in {@link #onRefresh()}.
	 * It keeps loading while more items are available and then stops the refreshing indicator.
	 *	@see CheckInsSyncService.OnLoadResultsListener
	 */
	private class OnLoadNewerResultsListenerImplementation implements CheckInsSyncService.OnLoadResultsListener {
		/**
		 * Clears {@link #mRefreshInProgress} and calls {@link SwipeRefreshLayout#setRefreshing(boolean)} with {@code false}.
		 */
		private void updateRefreshInProgress() {
			//loading was finished
			mRefreshInProgress = false;
			//if refresh layout is not null
			if(mSwipeRefreshLayout != null) {
				//make refresh layout displays false
				mSwipeRefreshLayout.setRefreshing(mRefreshInProgress);
			}//if refresh layout is not null
		}

		@Override
		public void onLoadResultsSuccess(final CheckInsRequest tCheckInsRequest, final CheckIns tCheckIns) {
			// Newest check-ins arrive page by page. While a page reports hasMore, loadNewest is
			// called again with this same listener, and the refreshing indicator stays on until
			// the last page.
			final CheckInsSyncService outService = mSyncService;
			//if check-ins has more newer items to retrieve
			if(outService != null && tCheckIns != null && tCheckIns.hasMore()) {
				//load more if there are some
				outService.loadNewest(this);
			} else {
				//if no cursor has been obtained yet
				if(mCursor == null) {
					//query data
					runAsyncQuery();
				}//if no cursor has been obtained yet
				// Reached on the last page or when the service is gone. A query starts here only
				// if no cursor exists yet.
				updateRefreshInProgress();
			}//if check-ins has more newer items to retrieve.
		}

		@Override
		public void onLoadResultsFailure(final CheckInsRequest tCheckInsRequest, final APIException tAPIException) {
			// A failure on any page ends the refresh and hides the indicator.
			updateRefreshInProgress();
		}
	}

	//endregion

}
