/*
 * Shows one day of a calorie diary. It reads that day's "consumedcalories" and "calories"
 * check-ins from a bound CheckInsSyncService, groups the food entries by meal into an expandable
 * list, and sits a one- or two-page chart pager above them. onCreate sets the day and asks for the
 * user profile. onCreateView binds the service. Once both the profile and the connection exist,
 * reloadService starts two asynchronous queries; the consumed-calories callback sets mCheckin and
 * calls refreshData, which rebuilds the list and the charts. Edits, deletions and meal copies
 * change mCheckin, send it to the service as an UPDATE and redraw, while mCurrentDate, the scroll
 * position and isRefreshHandled carry state between lifecycle callbacks.
 */
package com.tellalio.android.argus.calories.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.CaloriesCheckInDataModel;
import com.tellalio.android.argus.api.model.CaloriesFoodSearchModel;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.DataWrapper;
import com.tellalio.android.argus.api.model.FoodSearchData;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.api.model.ServingSizeData;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.CaloriesRecipeRequest;
import com.tellalio.android.argus.authentication.PremiumStatusHandler;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.calories.activity.AddFoodActivity;
import com.tellalio.android.argus.calories.activity.AddRecipeItemsActivity;
import com.tellalio.android.argus.calories.activity.CopyMealActivity;
import com.tellalio.android.argus.calories.activity.EditEntryActivity;
import com.tellalio.android.argus.calories.activity.QuickAddActivity;
import com.tellalio.android.argus.calories.common.CalorieFoodItemWrapper;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.calories.common.TransparentViewStateManager;
import com.tellalio.android.argus.check_ins.CheckInsCursor;
import com.tellalio.android.argus.check_ins.details.sections.descriptors.CheckInFragmentsDescriptor;
import com.tellalio.android.argus.check_ins.details.sections.fragments.CheckinDetailFragment;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.premium.AssetManager;
import com.tellalio.android.argus.premium.PremiumPurchaseActivity;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.datetime.DateUtils;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ConsumedCaloriesDiaryFragment extends CheckinDetailFragment implements UserProfileRetriever.UserRetrieveListener {
    private static final String LOG_TAG = ConsumedCaloriesDiaryFragment.class.getSimpleName();
    public static final String TAG = LOG_TAG;
    /**
     * Request code for both the quick-add and the edit screens; onActivityResult acts only on
     * results that carry this code together with RESULT_OK.
     */
    private static int RESULT_CODE_EDIT = 1006;
    /**
     * Key for the shown day, used both in the arguments bundle and in the saved-state bundle.
     */
    private static final String CURRENT_DATE_KEY = "CURRENT_DATE_KEY";
    /**
     * Non-premium users who already have this many saved recipes or more get the limit dialog
     * instead of the recipe screen. For example, 5 existing recipes show the dialog and 4 open the
     * screen.
     */
    private static final int NON_PREMIUM_RECIPE_LIMIT = 5;
    /**
     * fillData reads the check-in list under this key; the first entry's timestamp becomes the
     * shown day.
     */
    private static final String CHECKINS_KEY = "CHECKINS_KEY";
    private static final String FOOD_TYPE_EXTRA_KEY = "food_type";
    private static final String STATE_EXTRA_KEY = "state";

    /**
     * Null until onServiceConnected runs, and again after a disconnect or onDestroy; reloadService
     * does nothing while it is null.
     */
    private CheckInsSyncService mCheckInsSyncService;
    /**
     * A null value means no bind has been made yet. onCreateView binds only in that case, so
     * recreating the view does not bind a second time; onDestroy sets it back to null.
     */
    private ServiceConnection mServiceConnection;
    private Context mApplicationContext;
    /**
     * Indicator dots for pager pages 0 and 1, swapped when a swipe settles.
     */
    private View mView1, mView2;
    private ViewPager mVPager;
    private LinearLayout mDotView;
    /**
     * Pager adapter for the chart header; refreshData switches its page count between 1 and 2.
     */
    private DashboardPagerAdapter adapter;
    private View view;
    /**
     * Page last reported by onPageSelected, read when the scroll state changes.
     */
    private int mFocusedPage = 0;
    /**
     * Exercise calories for the shown day. Day changes reset it to 0, and the "calories" query
     * callback sets it from activeCalories; it is passed to the meal chart.
     */
    private Integer mTotalExerciseCalories = 0;
    private Date mCurrentDate = new Date();

    private CenteredCustomFontView mBtnPrevious, mBtnNext;
    private TextView mLblDate;
    private ExpandableListView mMainView;
    private DairyCaloriesAdapter mAdapter;
    /**
     * Group and child position of the last tapped entry, so onActivityResult can find the same
     * item in mAdapter again.
     */
    private Pair<Integer, Integer> mSelectedRow;

    private CheckInsSyncService.OnQueryResultsListener<CheckInsCursor> mOnQueryResultsListener;
    private CheckInsSyncService.OnQueryResultsListener<CheckInsCursor> mOnQueryExercisesResultsListener;

    private ConsumedCaloriesMealChartFragment mMealFragment;
    private ConsumedCaloriesPieChartFragment mPieChartFragment;
    /**
     * Set to true when onActivityResult has already saved and redrawn, so the onResume that
     * follows skips the reload; onPause clears it.
     */
    private boolean isRefreshHandled = false;
    /**
     * mIndex and mTopOffset hold the list's first visible position and its pixel offset, restored
     * by setSelectionFromTop in refreshData.
     */
    private int mIndex = 0;
    private int mTopOffset = 0;
    /**
     * The day's consumed-calories check-in: either the last row the query returned or a fresh one
     * from CaloriesManager. Edits and deletions change it in place before it is sent to the
     * service.
     */
    private CheckIn mCheckin;
    private UserProfile mUserProfile;

    @Override
    public String getDetailFragmentTag() {
        return TAG;
    }

    @Override
    public boolean shouldShowFragment() {
        return true;
    }

    /**
     * The arguments always carry today's date, so onCreate finds a date even when nothing else
     * sets one.
     */
    public static ConsumedCaloriesDiaryFragment newInstance() {
        ConsumedCaloriesDiaryFragment consumedCaloriesFragment = new ConsumedCaloriesDiaryFragment();

        final Bundle bundle = new Bundle();
        bundle.putSerializable(CURRENT_DATE_KEY, new Date());
        consumedCaloriesFragment.setArguments(bundle);

        return consumedCaloriesFragment;
    }
    @Override
    public void fillData(@NonNull Bundle bundle, @NonNull CheckInFragmentsDescriptor detailDescriptor) {
        super.fillData(bundle, detailDescriptor);

        final ArrayList<ICheckIn> checkIns = bundle.getParcelableArrayList(CHECKINS_KEY);


        // The timestamp is taken as epoch milliseconds by the Date constructor.
        bundle.putSerializable(CURRENT_DATE_KEY, new Date(checkIns.get(0).getTimeStamp()));
    }

    @Override
    public void onRetrieved(UserProfile userProfile) {
        // Kept for the meal chart's fetchData calls, both here and from the exercise callback.
        mUserProfile = userProfile;
        // The query listeners exist only after the profile arrives. Until then both listener
        // fields are null, and reloadService passes them to the service as they are; the queries
        // are therefore made again here.
        createListeners();
        reloadService();
    }
  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle from = getArguments();
    if(savedInstanceState!=null){
      from=savedInstanceState;
    }
        UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
        userProfileRetriever.setRetrieveListener(this);
        userProfileRetriever.retrieveCurrentProfile();
    // Both sources carry a date: the arguments get one from newInstance and the saved state from
    // onSaveInstanceState.
    mCurrentDate = (Date) from.getSerializable(CURRENT_DATE_KEY);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stores the day being viewed, not today, so onCreate restores the navigated day.
    outState.putSerializable(CURRENT_DATE_KEY, mCurrentDate);
  }

    /**
     * Builds the two query callbacks, replacing any earlier pair each time the profile arrives.
     * Both close their cursor in a finally block, so the cursor is released even when reading a
     * row throws.
     */
    private void createListeners() {

        mOnQueryExercisesResultsListener = new CheckInsSyncService.OnQueryResultsListener<CheckInsCursor>() {
            @Override
            public void onQueryResults(CheckInsCursor cursor) {
                // A null cursor leaves both the exercise total and the meal chart as they were.
                if (cursor != null) {

                    try {
                        if (cursor.getCount() > 0) {
                            // Only the first row of the "calories" query is used, and only when it
                            // has an activeCalories property. Otherwise the exercise total keeps
                            // the value it has for this day, 0 after a day change.
                            final ICheckIn immutableCheckIn = cursor.getObjectAtPosition(0);                            
                            if (immutableCheckIn != null) {
                                // Copies the row's primary and secondary values into a CheckIn, so
                                // its properties can be read by name.
                                final CheckIn chk = new CheckIn(immutableCheckIn.getPrimaryValues(), immutableCheckIn.getSecondaryValues());

                                if (chk.containsProperty("activeCalories")) {
                                    mTotalExerciseCalories = chk.getPropertyAsInteger("activeCalories");
                                    if (mMealFragment != null) {
                                        mMealFragment.setExerciseCalories(mTotalExerciseCalories);
                                        // Pushes the new exercise total to the meal chart right
                                        // away instead of waiting for the next refreshData.
                                        mMealFragment.fetchData(mUserProfile);
                                    }
                                }
                            }
                        }
                    } finally {
                        if (! cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                }
            }
        };
        mOnQueryResultsListener = new CheckInsSyncService.OnQueryResultsListener<CheckInsCursor>() {
            @Override
            public void onQueryResults(CheckInsCursor cursor) {
                // Cleared first so that a day with no rows cannot keep the previous day's
                // check-in.
                mCheckin = null;
                if (cursor != null) {
                    try {
                        if (cursor.getCount() > 0) {                            
                            // Each non-null row overwrites the previous one, so with three rows
                            // the third is kept.
                            for (int i = 0; i < cursor.getCount(); i++) {
                                final  ICheckIn immutableCheckIn = cursor.getObjectAtPosition(i);                                    
                                if (immutableCheckIn != null) {                                        
                                    mCheckin = new CheckIn(immutableCheckIn.getPrimaryValues(), immutableCheckIn.getSecondaryValues());
                                }
                            }
                        }
                    } finally {
                        if (! cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                }
                // A day with no stored check-in gets a new empty one for mCurrentDate, so
                // refreshData and later edits always have a check-in to work on.
                if (mCheckin == null) {
                    mCheckin = CaloriesManager.createCheckinForFood(mCurrentDate);
                }
                // Runs after the cursor is closed; everything refreshData needs is already copied
                // into mCheckin.
                refreshData();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
        // The layout is inflated without a parent; the framework attaches the returned view
        // itself.
        view = inflater.inflate(R.layout.fragment_consumed_calories, null);
        mMainView = (ExpandableListView) view.findViewById(R.id.dairy_list_view);
        final boolean bindNeeded = mServiceConnection == null;
        if (bindNeeded) {
            mServiceConnection = new ServiceConnectionImplementation();
        }

        mApplicationContext = getActivity().getApplicationContext();

        if (mApplicationContext != null && bindNeeded) {
            // Binds through the application context, and onDestroy unbinds through the same
            // context. BIND_AUTO_CREATE starts the service if it is not already running.
            mApplicationContext.bindService(new Intent(mApplicationContext, CheckInsSyncService.class), mServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT | Context.BIND_IMPORTANT);
        }

        // The date bar and chart pager are a list header, so they scroll together with the diary
        // rows.
        final View listHeader = inflater.inflate(R.layout.cell_calories_pager, null);
        mDotView = (LinearLayout) listHeader.findViewById(R.id.layoutdots);
        mLblDate = (TextView) listHeader.findViewById(R.id.txt_date);
        // Shows today in the current time zone until refreshDateBar replaces it with mCurrentDate
        // after the first query result.
        final String date = DateUtils.getFormattedForCurrentTimeZone("EEEE  MMM dd, yyyy");
        mLblDate.setText(date);

        mBtnNext = (CenteredCustomFontView) listHeader.findViewById(R.id.right_button);
        mBtnPrevious = (CenteredCustomFontView) listHeader.findViewById(R.id.left_button);

        mBtnNext.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        // The arrows are icon-font glyphs looked up by name in ArgusIconMap.
        mBtnNext.setText(ArgusIconMap.getInstance().get("next").toString());
        mBtnPrevious.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        mBtnPrevious.setText(ArgusIconMap.getInstance().get("prev").toString());

        mBtnPrevious.setOnClickListener(previousDayPressed);
        mBtnNext.setOnClickListener(nextDayPressed);
        // Pages are nested fragments, so they are managed by the child fragment manager.
        adapter = new DashboardPagerAdapter(getChildFragmentManager());

        mVPager = (ViewPager) listHeader.findViewById(R.id.viewpager);
        mVPager.setAdapter(adapter);

        mView1 = listHeader.findViewById(R.id.view1);
        mView2 = listHeader.findViewById(R.id.view2);

        mVPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mFocusedPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // A state of 0 is the idle state, so the dots swap only after a swipe settles. The
                // setCurrentItem call below runs on every state change and pins the pager to the
                // last selected page.
                if (state == 0) {
                    if (mFocusedPage == 0) {
                        mView1.setBackgroundResource(R.drawable.pageing_indicator_circle);
                        mView2.setBackgroundResource(R.drawable.holo_circle);
                    } else if (mFocusedPage == 1) {
                        mView1.setBackgroundResource(R.drawable.holo_circle);
                        mView2.setBackgroundResource(R.drawable.pageing_indicator_circle);
                    }
                }
                mVPager.setCurrentItem(mFocusedPage);
            }
        });

        mMainView.addHeaderView(listHeader);
        showTransparentView(false);
        return view;
    }

    @Override
    public void onResume() {        
        super.onResume();
        PremiumStatusHandler handler = new PremiumStatusHandler();
        handler.checkUserStatus(SessionController.getDefaultSession());
        if (!isRefreshHandled) {
            reloadService();
            refreshData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared so the next resume reloads unless another result handler sets it first.
        isRefreshHandled = false;
        // Save current scroll position
        mIndex = mMainView.getFirstVisiblePosition();
        final View v = mMainView.getChildAt(0);
        // With no visible child the offset falls back to 0.
        mTopOffset = (v == null) ? 0 : v.getTop();
    }

    private void reloadService(){                
        // Called from onRetrieved, onServiceConnected and onResume, so the queries run once both
        // the connection and the date exist. The listener fields may still be null if the profile
        // has not arrived yet.
        if (mCheckInsSyncService != null && mCurrentDate != null) {
            // Both queries use the same day number from countTimeStampInDays, the value
            // refreshDateBar also compares against today.
            mCheckInsSyncService.queryCheckInsByTypeAsynchronously("calories", null, CaloriesManager.countTimeStampInDays(mCurrentDate.getTime(), null), mOnQueryExercisesResultsListener);            
            mCheckInsSyncService.queryCheckInsByTypeAsynchronously("consumedcalories", null, CaloriesManager.countTimeStampInDays(mCurrentDate.getTime(), null), mOnQueryResultsListener);
        }
    }
    /**
     * Method to get previous day data
     */
    public void previousDayPressed() {
        // Resets only the pixel offset, so the new day opens at the kept first position, aligned
        // to its top. The exercise total returns to 0 so that a day without activeCalories does
        // not show the old value; the screen changes when the consumed query returns.
        mTopOffset = 0;
        mCurrentDate = DateUtils.getFromDate(mCurrentDate, "D", -1);
        mTotalExerciseCalories = 0;
        reloadService();
    }

    /**
     * Method to get next day data
     */
    public void nextDayPressed() {
        mTopOffset = 0;
        // Same as previousDayPressed but one day forward; the arrow that calls it is hidden when
        // the shown day is today.
        mCurrentDate = DateUtils.getFromDate(mCurrentDate, "D", 1);
        mTotalExerciseCalories = 0;
        reloadService();
    }

    /**
     * Method to refresh date values
     */
    private void refreshDateBar() {
        final String date = DateUtils.getFormatedDateString(mCurrentDate, "EEEE  MMM dd, yyyy");

        mLblDate.setText(date);
        // Both sides are reduced to a day number, so any time on the same day matches. For
        // example, viewing yesterday leaves the next arrow visible, while viewing today hides it.
        if (CaloriesManager.countTimeStampInDays(mCurrentDate.getTime(), null) == CaloriesManager.countTimeStampInDays(new Date().getTime(), null)) {
            mBtnNext.setVisibility(View.INVISIBLE);
        } else {
            mBtnNext.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Method to refresh the adapter with updated values
     */
    private void refreshData() {
        // Rebuilds the whole screen from mCheckin: the date bar, the grouped list, the click
        // handlers, both charts and the pager's page count.
        refreshDateBar();
        final Map<String, CaloriesCheckInDataModel> data = CaloriesManager.logsGroupByMealType(mCheckin);
        // A new adapter is created on every refresh instead of notifying the old one, so mAdapter
        // always matches the data that mSelectedRow indexes into.
        mAdapter = new DairyCaloriesAdapter(data, getActivity());
        mMainView.setAdapter(mAdapter);
        // The list is scrolled back to the saved position, which onPause or the delete dialog
        // stored before the adapter was replaced.
        mMainView.setSelectionFromTop(mIndex, mTopOffset);
        // Groups 0 to 3 of MEAL_ORDER are expanded, and the group click handler below returns true
        // so they cannot be collapsed.
        mMainView.expandGroup(0);
        mMainView.expandGroup(1);
        mMainView.expandGroup(2);
        mMainView.expandGroup(3);
        mMainView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                return true;
            }
        });
        mMainView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
                if (mAdapter != null) {
                    // Remembered before starting the editor, because onActivityResult uses it to
                    // find the item to update.
                    mSelectedRow = new Pair<>(groupPosition, childPosition);
                    final FoodSearchData foodItem = (FoodSearchData) mAdapter.getChild(groupPosition, childPosition);
                    // Entries without a type are treated as "food".
                    final String foodType = foodItem.getType() == null ? "food" : foodItem.getType();
                    // "quick" entries open QuickAddActivity with the item as JSON. Every other
                    // type opens EditEntryActivity with id, type, SAVE state and JSON. Both use
                    // RESULT_CODE_EDIT, so both come back through onActivityResult.
                    if (foodType.equalsIgnoreCase("quick")) {
                        final Intent quickAddIntent = new Intent(getActivity(), QuickAddActivity.class);
                        ObjectMapper mapper = new ObjectMapper();
                        try {
                            quickAddIntent.putExtra("data", mapper.writeValueAsString(foodItem));
                            startActivityForResult(quickAddIntent, RESULT_CODE_EDIT);
                        } catch (JsonProcessingException e) {
                            Log.e(LOG_TAG, "JsonProcessingException while listview click" + e);
                        }
                    } else {
                        final Intent editIntent = new Intent(getActivity(), EditEntryActivity.class);
                        ObjectMapper objectMapper = new ObjectMapper();
                        try {
                            // Entries without their own id are identified by their parent id.
                            editIntent.putExtra("id", foodItem.getId() == null ? foodItem.getParentId() : foodItem.getId());
                            editIntent.putExtra("type", foodItem.getType() == null ? "food" : foodItem.getType());
                            editIntent.putExtra(STATE_EXTRA_KEY, CaloriesManager.SAVE);
                            editIntent.putExtra("data", objectMapper.writeValueAsString(foodItem));
                            startActivityForResult(editIntent, RESULT_CODE_EDIT);
                        } catch (JsonProcessingException e) {
                            Log.e(LOG_TAG, "JsonProcessingException while listview click" + e);
                        }

                    }
                }
                return true;
            }
        });
        mMainView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, View view, final int i, long id) {
                // Only child rows open the delete dialog; a long press on a group header is
                // consumed without any action.
                if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setMessage(R.string.delete_message);
                    alertDialogBuilder.setNegativeButton(R.string.action_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    alertDialogBuilder.setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            ExpandableListAdapter adapter = ((ExpandableListView) parent).getExpandableListAdapter();
                            // The flat position in the list, which counts the header row, is
                            // turned into a group and child position through the list's
                            // packed-position helpers.
                            long packedPos = ((ExpandableListView) parent).getExpandableListPosition(i);
                            int groupPosition = ExpandableListView.getPackedPositionGroup(packedPos);
                            int childPosition = ExpandableListView.getPackedPositionChild(packedPos);
                            // The scroll position is saved before refreshData replaces the
                            // adapter, so the list stays where the user was.
                            mIndex = mMainView.getFirstVisiblePosition();
                            final View v = mMainView.getChildAt(0);
                            mTopOffset = (v == null) ? 0 : v.getTop();
                            FoodSearchData foodItem = (FoodSearchData) adapter.getChild(groupPosition, childPosition);
                            // The item is flagged as deleted rather than removed from the list,
                            // and editCheckin applies the flag to mCheckin. The UPDATE intent then
                            // hands the whole check-in to the service, and the list redraws at
                            // once without waiting for a new query.
                            foodItem.setDeleted(true);
                            CaloriesManager.editCheckin(mCheckin, foodItem);
                            final Intent saveIntent = new Intent(getActivity(), CheckInsSyncService.class);
                            saveIntent.putExtra("ACTION TYPE", "UPDATE");
                            saveIntent.putExtra("CHECK IN", mCheckin);
                            getActivity().startService(saveIntent);
                            refreshData();
                        }
                    });

                    alertDialogBuilder.show();
                }

                return true;
            }
        });
        mMainView.setChildDivider(getResources().getDrawable(R.color.divider_color));
        mMainView.setDivider(getResources().getDrawable(R.color.white));
        mMainView.setDividerHeight(1);

        // The meal chart receives the check-in, the grouped meals and the exercise total, then
        // fetches again with the profile; the pie chart receives only the check-in.
        if (mMealFragment != null) {
            mMealFragment.setCheckIn(mCheckin);
            mMealFragment.setGroupedMeal(data);
            mMealFragment.setExerciseCalories(mTotalExerciseCalories);
            mMealFragment.fetchData(mUserProfile);
        }

        if (mPieChartFragment != null) {
            mPieChartFragment.setCheckin(mCheckin);
            mPieChartFragment.refresh();
        }
        // The second, pie chart page is offered only when the nutrition map has a positive sum of
        // carbs, protein and fat. Missing keys count as 0, and values are parsed from their text,
        // so numbers and numeric strings both work. For example, 0, 0 and 0 give one page, while
        // carbs of 12.5 gives two.
        if (mCheckin != null) {
            if (mCheckin.containsProperty("nutrition")) {
                Map<String, Object> nutrition = (Map<String, Object>) mCheckin.getProperty("nutrition");
                if (nutrition == null || nutrition.size() <= 0) {
                    showOnePage();
                } else {
                    float carbs = 0.0f, proteins = 0.0f, totalFats = 0.0f;
                    if (nutrition.get(CaloriesManager.TOTAL_CARBS) != null) {
                        carbs = Float.parseFloat(nutrition.get(CaloriesManager.TOTAL_CARBS).toString());
                    }
                    if (nutrition.get(CaloriesManager.PROTEIN) != null) {
                        proteins = Float.parseFloat(nutrition.get(CaloriesManager.PROTEIN).toString());
                    }
                    if (nutrition.get(CaloriesManager.TOTAL_FAT) != null) {
                        totalFats = Float.parseFloat(nutrition.get(CaloriesManager.TOTAL_FAT).toString());
                    }

                    if (carbs + proteins + totalFats > 0.0f) {
                        adapter.setNumberOfPages(2);
                        mDotView.setVisibility(View.VISIBLE);
                        // Returning false leaves touches to the pager, so swiping works again
                        // after showOnePage had blocked it.
                        mVPager.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return false; // allow scrolling
                            }
                        });
                    } else {
                        showOnePage();
                    }
                }
            } else {
                showOnePage();
            }
            // Runs only with a check-in present, so the new page count reaches the pager.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Method to show just one page with meal chart data
     */
    private void showOnePage() {
        // Jumps back to page 0 before the pie page disappears, hides the dots and consumes every
        // touch so the pager cannot be swiped.
        adapter.setNumberOfPages(1);
        mVPager.setCurrentItem(0);
        mDotView.setVisibility(View.INVISIBLE);
        mVPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true; // disable scrolling
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);        
        if (requestCode == RESULT_CODE_EDIT && resultCode == Activity.RESULT_OK) {
            ObjectMapper objectMapper = new ObjectMapper();            
            try {                
                if(data.getStringExtra("data")!= null) {                  
                  FoodSearchData dataItem = objectMapper.readValue(data.getStringExtra("data"), FoodSearchData.class);
                  // With a "unit" extra, the tapped item in mAdapter is updated in place: serving
                  // size, numberOfServings parsed as a double (for example "1.5" becomes 1.5), and
                  // the name and nutrition from the returned JSON. Without "unit", the returned
                  // item is applied to mCheckin as it is.
                  if(data.getStringExtra("unit")!= null){
                  String servingUnit = data.getExtras().getString("unit");
                  String servingWeight = data.getExtras().getString("servingWeight");
                  String numberOfServings = data.getExtras().getString("numberOfServings");
              // Without a remembered row or an adapter, this branch saves nothing and leaves
              // isRefreshHandled unset, so onResume reloads from the service instead.
              if(mSelectedRow!=null && mAdapter!=null){
                isRefreshHandled = true;
                final FoodSearchData foodItem = (FoodSearchData) mAdapter.getChild(mSelectedRow.first, mSelectedRow.second);
                ServingSizeData servingSize = new ServingSizeData();
                servingSize.setUnit(servingUnit);
                servingSize.setServingWeight(servingWeight);
                foodItem.setServingSize(servingSize);
                foodItem.setNumberOfServings(Double.parseDouble(numberOfServings));
                foodItem.setName(dataItem.getName());
                foodItem.setNutrition(dataItem.getNutrition());
                // Uses the same save sequence as deletion: change mCheckin, start the service with
                // UPDATE and the check-in, then redraw locally.
                CaloriesManager.editCheckin(mCheckin, foodItem);
                final Intent saveIntent = new Intent(getActivity(), CheckInsSyncService.class);
                saveIntent.putExtra("ACTION TYPE", "UPDATE");
                saveIntent.putExtra("CHECK IN", mCheckin);
                getActivity().startService(saveIntent);
                refreshData();
                       }
                }else{
                        isRefreshHandled = true;
                        CaloriesManager.editCheckin(mCheckin, dataItem);
                        final Intent saveIntent = new Intent(getActivity(), CheckInsSyncService.class);
                        saveIntent.putExtra("ACTION TYPE", "UPDATE");
                        saveIntent.putExtra("CHECK IN", mCheckin);
                        getActivity().startService(saveIntent);
                        refreshData();
                    }

              }
          }catch (IOException e){
            // A Jackson read failure is only logged, and nothing is saved.
            Log.e(LOG_TAG, "Exception while handling onactivity result "+e);                     
          }                
        }
    }
    /**
     * The click listeners delegate to the public day-change methods, so those methods can also be
     * called directly.
     */
    private View.OnClickListener previousDayPressed = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            previousDayPressed();
        }
    };
    private View.OnClickListener nextDayPressed = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            nextDayPressed();
        }
    };

    /**
     * Method to show popup menu for save meal
     * param foodType selected type of food
     * param mealData list of available items for save meal
     */
    public void showPopup(final String foodType, final CaloriesCheckInDataModel mealData) {
        showTransparentView(true);
        final LayoutInflater layoutInflater
                = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popUpView = layoutInflater.inflate(R.layout.calories_dialog_view, null);
        final WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);

        int width = wm.getDefaultDisplay().getWidth();
        final PopupWindow popupWindow
                = new PopupWindow(popUpView, width, 450, true);

        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setContentView(popUpView);
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        final RelativeLayout copyMeal = (RelativeLayout) popUpView.findViewById(R.id.copyMeal);
        final RelativeLayout saveMeal = (RelativeLayout) popUpView.findViewById(R.id.saveMeal);
        final CenteredCustomFontView saveBtn = (CenteredCustomFontView) popUpView.findViewById(R.id.save_btn);
        saveBtn.setText(ArgusIconMap.getInstance().get("import").toString());
        // The same list is later wrapped as an ArrayList in DataWrapper, so mealData must return
        // an ArrayList.
        final List<FoodSearchData> foodSearchDatas = mealData.getData();
        copyMeal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent foodIntent = new Intent(getActivity(), CopyMealActivity.class);
                foodIntent.putExtra(FOOD_TYPE_EXTRA_KEY, foodType.toLowerCase());
                foodIntent.putExtra("data", new DataWrapper((ArrayList<FoodSearchData>) foodSearchDatas));
                startActivity(foodIntent);
                popupWindow.dismiss();
                showTransparentView(false);
            }
        });

        saveMeal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveMealClick(foodSearchDatas, popupWindow);
            }
        });
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveMealClick(foodSearchDatas, popupWindow);
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                showTransparentView(false);
            }
        });

    }

    private void saveMealClick(final List<FoodSearchData> foodSearchDatas, final PopupWindow popupWindow) {

        // A missing premium status counts as non-premium.
        final PremiumStatus userPremiumStatus = UserProfile.getPremiumStatus();
        boolean isPremium;

        if (userPremiumStatus != null && userPremiumStatus.isPremium()) {
            isPremium = true;
        } else {
            isPremium = false;
        }

        if (isPremium) {
            showRecipeIntent(foodSearchDatas);
        } else {
            API.getInstance().asyncCallRequest(new CaloriesRecipeRequest("", "GET"), new API.OnAPIAsyncResponse<CaloriesFoodSearchModel>() {
                @Override
                public void onAPIRequestSuccess(APIRequest<CaloriesFoodSearchModel> request, CaloriesFoodSearchModel response) {
                    saveMeal(response, foodSearchDatas);
                }

                @Override
                public void onAPIRequestFailure(APIRequest<CaloriesFoodSearchModel> request, APIException e) {
                    Log.e(LOG_TAG, "Exception in failure of CaloriesRecipeRequest : ", e);
                    final Activity activity = getActivity();
                    AssetManager.logEvent(activity, ConsumedCaloriesDiaryFragment.class.getName(), "0");
                    if (ContextUtils.isNotFinishing(activity)) {
                        PremiumPurchaseActivity.start(activity);
                    }
                }
            });
        }
        popupWindow.dismiss();
        showTransparentView(false);
    }

    private void saveMeal(final CaloriesFoodSearchModel response, final List<FoodSearchData> foodSearchDatas) {
        // Runs in an asynchronous callback, so it acts only while the activity is not finishing.
        // Any exception, including a null response list, is logged and the user sees nothing.
        try {
            final Activity activity = getActivity();
            if (ContextUtils.isNotFinishing(activity)) {
                final List<FoodSearchData> data = response.getData();
                final ArrayList<FoodSearchData> recipeDataList = new ArrayList<>( data );

                // Compares the number of recipes already saved with NON_PREMIUM_RECIPE_LIMIT;
                // reaching the limit shows the upgrade dialog.
                if (recipeDataList.size() >= NON_PREMIUM_RECIPE_LIMIT) {
                    CaloriesManager.showAlertDialog(getString(R.string.recipe_limit), getString(R.string.upgrade_recipes), getActivity(), ConsumedCaloriesDiaryFragment.class.getName());
                } else {
                    showRecipeIntent(foodSearchDatas);
                }
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception while handling success response: ", e);
        }
    }

    private void showRecipeIntent(final List<FoodSearchData> foodSearchDatas) {
        // Opens the recipe builder with the meal's items and the "recipe" flag set to false.
        final Intent foodIntent = new Intent(getActivity(), AddRecipeItemsActivity.class);
        foodIntent.putExtra("data", new DataWrapper((ArrayList<FoodSearchData>) foodSearchDatas));
        foodIntent.putExtra("recipe", false);
        startActivity(foodIntent);
    }

    private void showTransparentView(final boolean visibility) {
        // The overlay is toggled only when the hosting activity implements
        // TransparentViewStateManager; true maps to VISIBLE and false to GONE.
        if (getActivity() instanceof TransparentViewStateManager) {
            final int state = visibility ? View.VISIBLE : View.GONE;
            ((TransparentViewStateManager) getActivity()).showTransparentView(state);
        }
    }

    /**
     * ExpandableListView Adapter Implementation
     */
    public class DairyCaloriesAdapter extends BaseExpandableListAdapter {
        Map<String, CaloriesCheckInDataModel> adapterData;
        Context context;

        DairyCaloriesAdapter(Map<String, CaloriesCheckInDataModel> foodSearchDataList, Context c) {
            this.adapterData = foodSearchDataList;
            this.context = c;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            String key = CaloriesManager.MEAL_ORDER[groupPosition];
            CaloriesCheckInDataModel data = adapterData.get(key);
            List<FoodSearchData> dx = data.getData();
            return dx.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child ids are only the position inside their group.
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            String key = CaloriesManager.MEAL_ORDER[groupPosition];
            CaloriesCheckInDataModel data = adapterData.get(key);
            List<FoodSearchData> dx = data.getData();
            return dx.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return CaloriesManager.MEAL_ORDER[groupPosition];
        }

        @Override
        public int getGroupCount() {
            return CaloriesManager.MEAL_ORDER.length;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(getActivity()).inflate(R.layout.cell_group_diary_list, null);
            }
            final String key = CaloriesManager.MEAL_ORDER[groupPosition];
            final CaloriesCheckInDataModel data = adapterData.get(key);
            // getTotalCal must render as whole-number text such as "250", since it is parsed with
            // Integer.parseInt.
            int totalCal = Integer.parseInt(data.getTotalCal().toString());
            final TextView title = (TextView) row.findViewById(R.id.cell_diary_meal_type);
            final TextView addDiary = (TextView) row.findViewById(R.id.add_diary);
            final TextView totcal = (TextView) row.findViewById(R.id.cell_dairy_calories);
            final CenteredCustomFontView importCell = (CenteredCustomFontView) row.findViewById(R.id.import_cell);
            importCell.setText(ArgusIconMap.getInstance().get("layers").toString());
            if (getChildrenCount(groupPosition) > 0) {
                importCell.setVisibility(View.VISIBLE);
            } else {
                importCell.setVisibility(View.GONE);
            }

            importCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopup(key, data);
                }
            });

            addDiary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Intent foodIntent = new Intent(getActivity(), AddFoodActivity.class);
                    foodIntent.putExtra(FOOD_TYPE_EXTRA_KEY, CaloriesManager.MEAL_ORDER[groupPosition].toLowerCase());
                    foodIntent.putExtra("checkin", mCheckin);
                    startActivity(foodIntent);
                }
            });
            title.setText(CaloriesManager.MEAL_ORDER[groupPosition].toUpperCase());
            totcal.setText("" + totalCal);
            return row;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View row = convertView;
            CalorieFoodItemWrapper wrapper;

            if (row == null) {

                row = LayoutInflater.from(getActivity()).inflate(R.layout.cell_child_recent_list, null);
                wrapper = new CalorieFoodItemWrapper(row, getActivity(), false);
                row.setTag(wrapper);

            } else {
                wrapper = (CalorieFoodItemWrapper) row.getTag();
            }
            RelativeLayout progressLayout = (RelativeLayout) row.findViewById(R.id.progressLayout);
            RelativeLayout foodLayout = (RelativeLayout) row.findViewById(R.id.foodLayout);
            progressLayout.setVisibility(View.GONE);
            foodLayout.setVisibility(View.VISIBLE);


            String key = CaloriesManager.MEAL_ORDER[groupPosition];
            CaloriesCheckInDataModel data = adapterData.get(key);
            List<FoodSearchData> dx = data.getData();
            wrapper.populateFrom(dx.get(childPosition));

            return row;
        }
    }


    private class DashboardPagerAdapter extends FragmentPagerAdapter {
        /**
         * Starts at two pages until refreshData sets the count for the day's data.
         */
        private int numberOfPages = 2;

        public int getNumberOfPages() {
            return numberOfPages;
        }

        public void setNumberOfPages(int numberOfPages) {
            this.numberOfPages = numberOfPages;
        }

        public DashboardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            Fragment fragment;
            if (pos == 0) {
                if (mMealFragment == null) {
                    mMealFragment = ConsumedCaloriesMealChartFragment.newInstance();
                }
                fragment = mMealFragment;
            } else {
                if (mPieChartFragment == null) {
                    mPieChartFragment = ConsumedCaloriesPieChartFragment.newInstance();
                }
                fragment = mPieChartFragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return numberOfPages;
        }

    }

    private class ServiceConnectionImplementation implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            Log.d(LOG_TAG, "ServiceConnection.onServiceConnected(ComponentName, IBinder)");

            if (mServiceConnection != null) {
                final CheckInsSyncService service = ((CheckInsSyncServiceBinder) serviceBinder).getService();

                mCheckInsSyncService = service;
                if (mCheckInsSyncService != null) {
                    reloadService();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(LOG_TAG, "ServiceConnection.onServiceDisconnected(ComponentName)");

            mCheckInsSyncService = null;
            if (mServiceConnection != null) {
                mApplicationContext.bindService(new Intent(mApplicationContext, CheckInsSyncService.class), mServiceConnection, Context.BIND_AUTO_CREATE |
                        Context.BIND_ABOVE_CLIENT |
                        Context.BIND_IMPORTANT);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (mServiceConnection != null) {
            mApplicationContext.unbindService(mServiceConnection);
        }

        mCheckInsSyncService = null;
        mServiceConnection = null;
        mOnQueryResultsListener = null;
        mMealFragment = null;
        mPieChartFragment = null;

        super.onDestroy();
    }

    @Override
    public Editability getEditability() {
      return Editability.NONE;
    }
}
