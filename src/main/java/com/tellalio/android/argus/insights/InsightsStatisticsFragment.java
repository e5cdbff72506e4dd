/*
 * Shows a set of check-in statistics for a week, month, year or all-time span and re-queries them
 * whenever the span or the stored check-ins change. onCreate builds one range controller per span
 * checkable and binds CheckInsSyncService; once connected, runAsyncQueryStatistics sends the
 * current range to the service, and the results listener stores the numbers and calls
 * refreshResultsViews to fill the value views. An attached activity implementing
 * OnTimeSpanRangeChangedListener, held weakly, can veto span changes, style the span checkables
 * and be told which controller is now active. View fields exist only between onViewCreated and
 * onDestroyView, so every late callback null-checks them.
 */
package com.tellalio.android.argus.insights;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.PremiumStatusHandler;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.check_ins.timeline.decorators.UpperCaseDecorator;
import com.tellalio.android.argus.check_ins.timeline.formatters.NumberFormatter;
import com.tellalio.android.argus.check_ins.timeline.formatters.UnitDependantNumberFormatter;
import com.tellalio.android.argus.db.ObjectDatabase;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.LooperAwareObservable;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.utils.span_range.MonthSpanRangeController;
import com.tellalio.android.argus.utils.span_range.OnTimeSpanRangeChangedListener;
import com.tellalio.android.argus.utils.span_range.TimeSpanRange;
import com.tellalio.android.argus.utils.span_range.TimeSpanRangeController;
import com.tellalio.android.argus.utils.span_range.WeekSpanRangeController;
import com.tellalio.android.argus.utils.span_range.YearSpanRangeController;

import hell.layouts.CheckablesGroup;
import hell.views.Checkable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.apmem.tools.layouts.FlowLayout;

/**
 * An instance of {@link android.support.v4.app.Fragment} subclass, which's responsibility is to present the results of given set of {@link InsightsStatistic} for an optionally given timespan.
 */
public class InsightsStatisticsFragment extends Fragment implements
		PremiumStatusHandler.PremiumWatcher,
		UserProfileRetriever.UserRetrieveListener {

	private static final String LOG_TAG = InsightsStatisticsFragment.class
			.getSimpleName();

	static final String ARGUMENT_RETAIN_INSTANCE = "RetainInstance";

	static final String ARGUMENT_TYPE = "Type";

	static final String ARGUMENT_SUBTYPE = "Subtype";

	static final String ARGUMENT_STATISTICS = "Statistics";

	/**
	 * Delay in milliseconds before the progress page replaces the statistics; results that arrive
	 * sooner cancel the pending switch, so a fast query causes no flicker.
	 */
	private static final long SHOW_PROGRESS_DELAY = 200l;

	/**
	 * Child index of mInsightsViewSwitcher holding the statistics; it must match the layout's
	 * child order.
	 */
	private static final int HEADER_PAGE_STATISTICS = 0;

	/**
	 * Child index of mInsightsViewSwitcher holding the progress bar.
	 */
	private static final int HEADER_PAGE_PROGRESS_BAR = 1;

	/**
	 * Placeholder text for a statistic whose result is missing or null.
	 */
	private static final CharSequence EMPTY_STAT = "\u22c5\u22c5\u22c5";

	private Context mApplicationContext;

	private Handler mMainThreadHandler = new Handler();

	private Handler mHandler = new Handler(Looper.myLooper());

	private ServiceConnection mServiceConnection;

	private CheckInsSyncService mSyncService;

	private CheckInsSyncService.OnQueryResultsListener<Number[]> mOnStatisticsQueryResultsListener;

	private UserProfile mUserProfile;

	private InsightsStatistic[] mStatistics;

	private String mType;

	private String mSubtype;

	/**
	 * Controllers keyed by span checkable id. The "all" checkable has no entry, so a lookup for it
	 * yields null, which means no range limit.
	 */
	private Map<Integer, TimeSpanRangeController> mCachedControllers;

	/**
	 * Active span controller. Null means all time: the query gets null from and to bounds, the
	 * range container is hidden and prev/next stay disabled.
	 */
	private TimeSpanRangeController mTimeSpanRangeController;

	/**
	 * Latest query results, index-aligned with mStatistics and mStatisticViewHolders. Kept while
	 * the view is gone so a new view can show them.
	 */
	private Number[] mLastResults;

	/**
	 * Held weakly so the fragment does not keep the listener alive; each use must handle a cleared
	 * reference.
	 */
	private WeakReference<OnTimeSpanRangeChangedListener> mWeakListener;

	private Runnable mShowProgressBarRunnable = new Runnable() {

		@Override
		public void run() {
			// The view may already be destroyed when this delayed runnable fires.
			if ((mInsightsViewSwitcher != null)
					&& (mInsightsViewSwitcher.getDisplayedChild() != InsightsStatisticsFragment.HEADER_PAGE_PROGRESS_BAR)) {
				mInsightsViewSwitcher
						.setDisplayedChild(InsightsStatisticsFragment.HEADER_PAGE_PROGRESS_BAR);
			}
		}
	};

	private ViewSwitcher mInsightsViewSwitcher;

	private ImageButton mPrevSpanRangeImageButton;

	private ImageButton mNextSpanRangeImageButton;

	private TextView mDisplayedSpanRangeTextView;

	private ViewGroup mSpanRangeContainer;

	private CheckablesGroup mSpansGroup;

	private FlowLayout mItemsLayout;

	private StatisticViewHolder[] mStatisticViewHolders;

	/**
	 * Views for one statistic, stored at the same index as its InsightsStatistic.
	 */
	private static class StatisticViewHolder {

		public final View containerView;

		public final TextView titleTextView;

		public final TextView valueTextView;

		public StatisticViewHolder(View containerView, TextView titleTextView,
				TextView valueTextView) {
			this.containerView = containerView;
			this.titleTextView = titleTextView;
			this.valueTextView = valueTextView;
		}

	}

	private UpperCaseDecorator mUpperCaseDecorator = new UpperCaseDecorator();

	/**
	 * Type is required, checked with an assertion. A null subtype and a null or empty statistics
	 * list are left out of the bundle, and onCreate treats a missing list as empty. The list is
	 * copied into an ArrayList because putParcelableArrayList only accepts that type.
	 */
	public static Bundle newArguments(boolean retainInstance, String type,
			String subtype, List<InsightsStatistic> statistics) {
		Assert.assertNotNull("Type cannot be null!", type);
		Bundle arguments = new Bundle();
		arguments.putBoolean(ARGUMENT_RETAIN_INSTANCE, retainInstance);
		arguments.putString(ARGUMENT_TYPE, type);
		if (subtype != null) {
			arguments.putString(ARGUMENT_SUBTYPE, subtype);
		}
		if ((statistics != null) && !statistics.isEmpty()) {
			ArrayList<InsightsStatistic> statisticsArrayList = new ArrayList<InsightsStatistic>(
					statistics.size());
			statisticsArrayList.addAll(statistics);
			arguments.putParcelableArrayList(ARGUMENT_STATISTICS,
					statisticsArrayList);
		}
		return arguments;
	}

	@Override
	public void onAttach(Activity activity) {
		Log.d(LOG_TAG, "onAttach(Activity)");
		super.onAttach(activity);
		mApplicationContext = activity.getApplicationContext();
		// The activity becomes the span listener only if it implements the interface; otherwise
		// every span change is allowed.
		if (activity instanceof OnTimeSpanRangeChangedListener) {
			setOnInsightStatisticsFragmentSpanRangeControllerChangeListener((OnTimeSpanRangeChangedListener) activity);
		}
		// Premium status changes restyle the span checkables through update; the observer is
		// removed again in onDetach.
		PremiumStatusHandler.addPremiumObserver(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle;
		// Saved state takes precedence over the arguments. onSaveInstanceState writes the same
		// keys as newArguments, so both bundles are read the same way.
		if (savedInstanceState != null) {
			bundle = savedInstanceState;
		} else {
			bundle = getArguments();
		}
		Assert.assertNotNull("Arguments cannot be null!", bundle);
		setRetainInstance(bundle.getBoolean(ARGUMENT_RETAIN_INSTANCE, false));

		ArrayList<InsightsStatistic> statisticsArrayList = bundle
				.getParcelableArrayList(ARGUMENT_STATISTICS);
		// newArguments() omits the statistics when the list is empty
		if (statisticsArrayList == null) {
			statisticsArrayList = new ArrayList<InsightsStatistic>();
		}
		// The order of mStatistics fixes the order of the view holders and of the query results.
		mStatistics = new InsightsStatistic[statisticsArrayList.size()];
		statisticsArrayList.toArray(mStatistics);

		mType = bundle.getString(ARGUMENT_TYPE);
		mSubtype = bundle.getString(ARGUMENT_SUBTYPE);

		mCachedControllers = new HashMap<Integer, TimeSpanRangeController>();
		mCachedControllers.put(R.id.checkable_span_week,
				new WeekSpanRangeController());
		mCachedControllers.put(R.id.checkable_span_month,
				new MonthSpanRangeController());
		mCachedControllers.put(R.id.checkable_span_year,
				new YearSpanRangeController());

		// Week is the default until onViewCreated picks the first span the listener allows.
		mTimeSpanRangeController = mCachedControllers
				.get(R.id.checkable_span_week);
		mOnStatisticsQueryResultsListener = new OnStatisticsQueryResultsListenerImplementation();
		mServiceConnection = new ServiceConnectionImplementation();
		// Binding through the application context ties the connection to the fragment's own
		// lifetime rather than the activity's; onDestroy unbinds it. Results arrive through
		// ServiceConnectionImplementation.
		mApplicationContext.bindService(new Intent(mApplicationContext,
				CheckInsSyncService.class), mServiceConnection,
				Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT
						| Context.BIND_IMPORTANT);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(ARGUMENT_TYPE, mType);
		if (mSubtype != null) {
			outState.putString(ARGUMENT_SUBTYPE, mSubtype);
		}
		ArrayList<InsightsStatistic> statisticsArrayList = new ArrayList<InsightsStatistic>(
				mStatistics.length);
		Collections.addAll(statisticsArrayList, mStatistics);
		outState.putParcelableArrayList(ARGUMENT_STATISTICS,
				statisticsArrayList);
		// Saved so a restored instance keeps the same retain setting.
		outState.putBoolean(ARGUMENT_RETAIN_INSTANCE, getRetainInstance());
	}

	@Override
	public void onDestroy() {
		Log.d(LOG_TAG, "onDestroy()");
		super.onDestroy();
		// The change listener is removed before unbinding so the service stops triggering queries
		// for this fragment.
		if (mSyncService != null) {
			mSyncService
					.removeOnCheckInsChangeListener(mOnCheckInOnDatabaseChangeListener);
		}
		mApplicationContext.unbindService(mServiceConnection);
		mSyncService = null;
		// Clearing the connection makes later onServiceConnected and onServiceDisconnected calls
		// do nothing.
		mServiceConnection = null;
	}

	@Override
	public void onDetach() {
		PremiumStatusHandler.removePremiumObserver(this);
		super.onDetach();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_insights_statistics,
				container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mInsightsViewSwitcher = (ViewSwitcher) view
				.findViewById(R.id.view_switcher_statistics);
		mSpansGroup = (CheckablesGroup) view
				.findViewById(R.id.checkables_group_insights_statistic_spans);
		mSpanRangeContainer = (ViewGroup) view
				.findViewById(R.id.container_span_range);

		// Lets the listener style each span checkable, but only while the fragment is visible and
		// the listener is still reachable.
		setupSpanRangeViews();

		int checkableId = mSpansGroup.getCheckedId();
		TimeSpanRangeController timeSpanRangeController = null;
		boolean changed = false;
		// With no span checked, week, month and year are tried in that order and the first one
		// canEnterSpanRange allows is checked. For example, if the listener rejects week but
		// accepts month, month is checked and changed becomes true so the listener is notified. If
		// all are rejected, "all" is checked with a null controller.
		if (checkableId == -1) {
			checkableId = R.id.checkable_span_all;
			for (int id : new int[] { R.id.checkable_span_week,
					R.id.checkable_span_month, R.id.checkable_span_year }) {
				TimeSpanRangeController span = mCachedControllers.get(id);
				if (canEnterSpanRange(span)) {
					checkableId = id;
					timeSpanRangeController = span;
					changed = true;
					break;
				}
			}

			View checkableView = mSpansGroup.findViewById(checkableId);
			((Checkable) checkableView).setChecked(true);
			// The checked item is disabled so tapping it again cannot uncheck it.
			checkableView.setEnabled(false);
		}
		// force is true so the first query runs even when the controller reference does not
		// change.
		setupSpanRangeController(timeSpanRangeController, changed, true);
		mSpansGroup
				.setOnItemCheckedChangeListener(new CheckablesGroup.OnItemCheckedChangeListener() {

					// Set while handleCheckablesState calls setChecked, because those calls fire
					// onCheckedChanged again and must not be treated as user choices.
					boolean ignoreCheckedChange = false;

					private void handleCheckablesState(
							CheckablesGroup checkablesGroup, int checkedId) {
						ignoreCheckedChange = true;
						for (Checkable checkable : checkablesGroup
								.getCheckables()) {
							View checkableView = (View) checkable;
							// Afterwards exactly the item with checkedId is checked and disabled;
							// every other item is unchecked and enabled.
							boolean enabled = checkableView.getId() != checkedId;
							if (checkableView.isEnabled() != enabled) {
								checkableView.setEnabled(enabled);
							}
							if (checkable.isChecked() == enabled) {
								checkable.setChecked(!enabled);
							}
						}
						ignoreCheckedChange = false;
					}

					@Override
					public void onCheckedChanged(
							CheckablesGroup checkablesGroup, int checkedId) {
						if (!ignoreCheckedChange) {
							TimeSpanRangeController newTimeSpanRangeController = mCachedControllers
									.get(checkedId);
							// If the listener vetoes the new span, the check marks are restored to
							// the checkable of the current controller, and no query runs.
							boolean can = canEnterSpanRange(newTimeSpanRangeController);
							if (can) {
								handleCheckablesState(checkablesGroup,
										checkedId);
								// changed is true so the listener learns of the switch; force is
								// false so the query runs only when the controller really differs.
								setupSpanRangeController(
										newTimeSpanRangeController, true, false);
							} else {
								int checkableId = checkableIdForSpanRangeController(mTimeSpanRangeController);
								handleCheckablesState(checkablesGroup,
										checkableId);
							}
						}
					}

				});

		mPrevSpanRangeImageButton = (ImageButton) view
				.findViewById(R.id.image_button_prev_span_range);
		TintDrawableHelper drawableHelper = new TintDrawableHelper(
				view.getContext());
		int drawableColor = drawableHelper.getControlNormalColor();
		Drawable drawable = drawableHelper.getControlDrawable(drawableColor,
				drawableColor, null, R.drawable.action_arrow_left_mask);
		mPrevSpanRangeImageButton.setImageDrawable(drawable);

		mNextSpanRangeImageButton = (ImageButton) view
				.findViewById(R.id.image_button_next_span_range);
		drawable = drawableHelper.getControlDrawable(drawableColor,
				drawableColor, null, R.drawable.action_arrow_right_mask);
		mNextSpanRangeImageButton.setImageDrawable(drawable);

		mDisplayedSpanRangeTextView = (TextView) view
				.findViewById(R.id.text_view_displayed_span_range);
		mPrevSpanRangeImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// moveToPrevSpanRange reports whether the range moved, and a query runs only in
				// that case.
				if ((mTimeSpanRangeController != null)
						&& mTimeSpanRangeController.moveToPrevSpanRange()) {
					runAsyncQueryStatistics();
				}
			}

		});
		mNextSpanRangeImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if ((mTimeSpanRangeController != null)
						&& mTimeSpanRangeController.moveToNextSpanRange()) {
					runAsyncQueryStatistics();
				}
			}

		});

		LayoutInflater layoutInflater = (LayoutInflater) view.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mItemsLayout = (FlowLayout) view
				.findViewById(R.id.flow_layout_statistics);

		mItemsLayout.setWeightDefault(3);
		mItemsLayout.setGravity(Gravity.FILL);
		// horizontal orientation
		mItemsLayout.setOrientation(0);

		mStatisticViewHolders = new StatisticViewHolder[mStatistics.length];
		View statisticContainer;
		TextView titleTextView;
		TextView valueTextView;
		for (int i = 0; i < mStatistics.length; i++) {
			statisticContainer = layoutInflater.inflate(
					R.layout.item_insights_statistic, null, false);
			titleTextView = (TextView) statisticContainer
					.findViewById(R.id.text_view_statistic_title);
			valueTextView = (TextView) statisticContainer
					.findViewById(R.id.text_view_statistic_value);
			titleTextView.setText(mStatistics[i].getTitle());
			FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(
					FlowLayout.LayoutParams.WRAP_CONTENT,
					FlowLayout.LayoutParams.WRAP_CONTENT);
			// Each item has weight 1 against the layout default of 3 set above.
			layoutParams.weight = 1;
			statisticContainer.setLayoutParams(layoutParams);
			mStatisticViewHolders[i] = new StatisticViewHolder(
					statisticContainer, titleTextView, valueTextView);
			mItemsLayout.addView(statisticContainer);
		}

		// The progress page stays up until the first results reach refreshResultsViews.
		mInsightsViewSwitcher
				.setDisplayedChild(HEADER_PAGE_PROGRESS_BAR);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Views are dropped here, but service results and the profile callback may still arrive,
		// so their handlers check these fields for null.
		mInsightsViewSwitcher = null;
		mSpansGroup = null;
		mSpanRangeContainer = null;
		mItemsLayout = null;
		mStatisticViewHolders = null;
		mPrevSpanRangeImageButton = null;
		mNextSpanRangeImageButton = null;
		mDisplayedSpanRangeTextView = null;
	}

	@Override
	public void onStart() {
		super.onStart();
		// A new retriever is used on each start; the profile comes back through onRetrieved.
		UserProfileRetriever retriever = new UserProfileRetriever();
		retriever.setRetrieveListener(this);
		retriever.retrieveCurrentProfile();
	}

	public void setOnInsightStatisticsFragmentSpanRangeControllerChangeListener(
			OnTimeSpanRangeChangedListener listener) {
		mWeakListener = new WeakReference<OnTimeSpanRangeChangedListener>(
				listener);
	}

	private void refreshDisplayedSpanRangeString() {
		if (mSpanRangeContainer != null) {
			// INVISIBLE rather than GONE, so the range row keeps its space when the "all" span is
			// active.
			int visibility = mTimeSpanRangeController != null ? View.VISIBLE
					: View.INVISIBLE;
			if (mSpanRangeContainer.getVisibility() != visibility) {
				mSpanRangeContainer.setVisibility(visibility);
			}
		}
		if (mDisplayedSpanRangeTextView != null) {
			CharSequence displayedSpanRangeString = null;
			if (mTimeSpanRangeController != null) {
				TimeSpanRange timeSpanRange = mTimeSpanRangeController
						.getSpanRange();
				displayedSpanRangeString = mTimeSpanRangeController
						.formatSpanRange(timeSpanRange);
			}
			mDisplayedSpanRangeTextView.setText(displayedSpanRangeString);
		}
	}

	private boolean canEnterSpanRange(TimeSpanRangeController controller) {
		OnTimeSpanRangeChangedListener listener = null;
		if (mWeakListener != null) {
			listener = mWeakListener.get();
		}
		// With no reachable listener, every controller is allowed, including null for "all".
		return listener == null
				|| listener.shouldChangeTimeSpanRangeController(getActivity(),
						this, controller);
	}

	/**
	 * Called from onViewCreated and on each premium status change. All four span checkables are
	 * passed, and "all" gets a null controller.
	 */
	public void setupSpanRangeViews() {
		if (isVisible()) {
			OnTimeSpanRangeChangedListener listener = null;
			if (mWeakListener != null) {
				listener = mWeakListener.get();
			}
			if (listener != null) {
				Activity activity = getActivity();
				for (int id : new int[] { R.id.checkable_span_week,
						R.id.checkable_span_month, R.id.checkable_span_year,
						R.id.checkable_span_all }) {
					View checkableView = mSpansGroup.findViewById(id);
					TimeSpanRangeController newTimeSpanRangeController = mCachedControllers
							.get(id);
					listener.setupTimeSpanRangeViewForController(activity,
							this, newTimeSpanRangeController,
							(Checkable) checkableView);
				}
			}
		}
	}

	/**
	 * Reverse of mCachedControllers by controller class; null or any other class maps to the "all"
	 * checkable.
	 */
	private int checkableIdForSpanRangeController(
			TimeSpanRangeController timeSpanRangeController) {
		int checkableId;
		if (timeSpanRangeController instanceof WeekSpanRangeController) {
			checkableId = R.id.checkable_span_week;
		} else if (timeSpanRangeController instanceof MonthSpanRangeController) {
			checkableId = R.id.checkable_span_month;
		} else if (timeSpanRangeController instanceof YearSpanRangeController) {
			checkableId = R.id.checkable_span_year;
		} else {
			checkableId = R.id.checkable_span_all;
		}
		return checkableId;
	}

	/**
	 * Replaces the controller and re-queries when the controller changes or force is set. When
	 * changed is set, the listener is told about the active controller even if it is the same one.
	 */
	private void setupSpanRangeController(
			TimeSpanRangeController newTimeSpanRangeController,
			boolean changed, boolean force) {
		OnTimeSpanRangeChangedListener listener = null;
		if (mWeakListener != null) {
			listener = mWeakListener.get();
		}
		if ((mTimeSpanRangeController != newTimeSpanRangeController) || force) {
			mTimeSpanRangeController = newTimeSpanRangeController;
			runAsyncQueryStatistics();
		}
		if (changed && (listener != null)) {
			listener.onChangeTimeSpanRangeController(getActivity(), this,
					mTimeSpanRangeController);
		}
	}

	private void runAsyncQueryStatistics() {
		// Read into a local so the null check and the call use the same value.
		CheckInsSyncService.OnQueryResultsListener<Number[]> onStatisticsQueryResultsListener = mOnStatisticsQueryResultsListener;
		// Before the service connects this does nothing; onServiceConnected calls it again, so the
		// first query still uses the controller that is current at that moment.
		if ((mSyncService != null) && (onStatisticsQueryResultsListener != null)) {
			// handle case when data was loaded fast enough
			mMainThreadHandler.removeCallbacks(mShowProgressBarRunnable);
			mMainThreadHandler.postDelayed(mShowProgressBarRunnable,
					SHOW_PROGRESS_DELAY);
			// Navigation and span choice stay disabled until refreshResultsViews runs, so the
			// range cannot change while a query is in flight.
			if (mNextSpanRangeImageButton != null) {
				mNextSpanRangeImageButton.setEnabled(false);
			}
			if (mPrevSpanRangeImageButton != null) {
				mPrevSpanRangeImageButton.setEnabled(false);
			}
			if (mSpansGroup != null) {
				for (Checkable checkable : mSpansGroup.getCheckables()) {
					((View) checkable).setEnabled(false);
				}
			}
			Log.d(LOG_TAG, "runAsyncQueryStatistics() executed");
			TimeSpanRange timeSpanRange = null;
			if (mTimeSpanRangeController != null) {
				timeSpanRange = mTimeSpanRangeController.getSpanRange();
			}
			// Both bounds stay null for the "all" span, leaving the query unbounded.
			Long from = null, to = null;
			if (timeSpanRange != null) {
				from = timeSpanRange.getFromTimestamp();
				to = timeSpanRange.getToTimestamp();
			}
			// Results come back through mOnStatisticsQueryResultsListener as numbers aligned with
			// mStatistics.
			mSyncService.queryCheckInsStatisticsAsynchronously(mStatistics,
					mType, mSubtype, from, to, mOnStatisticsQueryResultsListener);
		}
	}

	private void refreshResultsViews() {
		UnitsType unitsType;
		// Unit-dependent formatters get the profile's units, or UnitsType.DEFAULT until the
		// profile is loaded. This runs even with no view, so formatters are ready when views
		// return.
		for (InsightsStatistic statistic : mStatistics) {
			NumberFormatter valueFormatter = statistic.getValueFormatter();
			if (valueFormatter instanceof UnitDependantNumberFormatter) {
				unitsType = mUserProfile == null ? UnitsType.DEFAULT
						: mUserProfile.getUnitsOrDefault();
				((UnitDependantNumberFormatter) valueFormatter)
						.setUnitsType(unitsType);
			}
		}
		// Without views, only the formatter update above takes effect; mLastResults is kept for
		// the next refresh.
		if ((mStatisticViewHolders == null)
				|| (mInsightsViewSwitcher == null)) {
			return;
		}
		if (mLastResults == null) {
			mLastResults = new Number[] {};
		}
		for (int i = 0; i < mStatisticViewHolders.length; i++) {
			CharSequence formattedValue = EMPTY_STAT;
			// A missing or null result shows EMPTY_STAT. For example, with three statistics and
			// two results, the third value shows the placeholder.
			if ((i < mLastResults.length) && (mLastResults[i] != null)) {
				formattedValue = mStatistics[i].getValueFormatter().format(
						mLastResults[i].doubleValue(), mUpperCaseDecorator);
			}
			mStatisticViewHolders[i].valueTextView.setText(formattedValue);
		}
		boolean enableNext = false, enablePrev = false;

		if (mTimeSpanRangeController != null) {
			enableNext = mTimeSpanRangeController.hasNextSpanRange();
			enablePrev = mTimeSpanRangeController.hasPrevSpanRange();
		}

		refreshDisplayedSpanRangeString();
		if (mNextSpanRangeImageButton != null) {
			mNextSpanRangeImageButton.setEnabled(enableNext);
		}
		if (mPrevSpanRangeImageButton != null) {
			mPrevSpanRangeImageButton.setEnabled(enablePrev);
		}
		if (mSpansGroup != null) {
			// Every checkable except the checked one is re-enabled after the query.
			for (Checkable checkable : mSpansGroup.getCheckables()) {
				((View) checkable).setEnabled(((View) checkable).getId() != mSpansGroup
						.getCheckedId());
			}
		}
		if (mInsightsViewSwitcher.getDisplayedChild() != HEADER_PAGE_STATISTICS) {
			mInsightsViewSwitcher
					.setDisplayedChild(HEADER_PAGE_STATISTICS);
		}
	}

	/**
	 * Any added, changed or removed check-in re-runs the query for the current span.
	 */
	private ObjectDatabase.OnObjectDatabaseChangeListener<ICheckIn> mOnCheckInOnDatabaseChangeListener = new ObjectDatabase.OnObjectDatabaseChangeListener<ICheckIn>() {

		@Override
		public void onObjectsChanged(List<ICheckIn> changedCheckIns) {
			runAsyncQueryStatistics();
		}

		@Override
		public void onObjectsRemoved(List<ICheckIn> removedCheckIns) {
			runAsyncQueryStatistics();
		}

		@Override
		public void onObjectsAdded(List<ICheckIn> newCheckIns) {
			runAsyncQueryStatistics();
		}
	};

	@Override
	public void update(LooperAwareObservable<PremiumStatus> observable,
			PremiumStatus data) {
		// A premium status change can change which spans the listener offers, so the checkables
		// are restyled.
		setupSpanRangeViews();
	}

	@Override
	public void onRetrieved(UserProfile userProfile) {
		mUserProfile = userProfile;
		// The refresh is delayed 1000 ms on mHandler. If no query results have arrived by then, it
		// shows placeholders and switches to the statistics page.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				refreshResultsViews();
			}
		}, 1000);

	}

	private class OnStatisticsQueryResultsListenerImplementation implements
			CheckInsSyncService.OnQueryResultsListener<Number[]> {

		@Override
		public void onQueryResults(Number[] numbers) {
			// Results arrived, so the delayed progress switch is no longer needed.
			mMainThreadHandler.removeCallbacks(mShowProgressBarRunnable);
			// The array is stored as given; its length may differ from mStatistics, and
			// refreshResultsViews checks each index.
			mLastResults = numbers;
			refreshResultsViews();
		}

	}

	private class ServiceConnectionImplementation implements
			ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder binder) {
			Log.d(LOG_TAG, "ServiceConnection.onServiceConnected(ComponentName, IBinder)");
			// Ignored once onDestroy has cleared the connection.
			if (mServiceConnection != null) {
				mSyncService = ((CheckInsSyncServiceBinder) binder)
						.getService();
				mSyncService
						.addOnCheckInsChangeListener(mOnCheckInOnDatabaseChangeListener);
				// Runs the first query now that the service is available.
				runAsyncQueryStatistics();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Log.d(LOG_TAG, "ServiceConnection.onServiceDisconnected(ComponentName)");
			// mSyncService stays null until the rebind connects, so queries in that gap do
			// nothing.
			mSyncService = null;
			if (mServiceConnection != null) {
				// Rebinds with the same flags while the fragment is still alive;
				// onServiceConnected then reattaches the change listener and queries again.
				mApplicationContext.bindService(new Intent(
						mApplicationContext, CheckInsSyncService.class),
						mServiceConnection, Context.BIND_AUTO_CREATE
								| Context.BIND_ABOVE_CLIENT
								| Context.BIND_IMPORTANT);
			}
		}

	}

}
