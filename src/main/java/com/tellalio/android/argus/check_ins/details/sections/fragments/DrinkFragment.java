/*
 * Displays a drink check-in's intake as a beverage-shaped mask filled from the bottom, with the
 * goal and current counts written beside it. onCreate fills the shared subtype-to-informant map,
 * builds the fling detector and opens the preferences. onViewCreated then uses the oldest
 * check-in's subtype to pick the mask drawable and its padding, and colors the fill from the
 * activity definition. Vertical flings, handled only for today's check-ins, send add or remove
 * requests through the base listener, and refresh redraws with the new list. onStart asks for the
 * user profile, and onRetrieved may show a help dialog once.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.details.DetailsBackgroundColorResolver;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.utils.ViewUtils;
import com.tellalio.android.argus.utils.datetime.DateUtils;
import com.tellalio.android.argus.view.MaskFrameLayout;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTimeZone;

public class DrinkFragment extends CheckinDetailFragment implements UserProfileRetriever.UserRetrieveListener {

    /**
     * Returned by getDetailFragmentTag, so it is the key under which the resolver registers this
     * fragment.
     */
    public static final String TAG = "DrinkFragment";

    /**
     * Converted to pixels on each fling; a swipe must travel farther than this along the vertical
     * axis.
     */
    private static final int SWIPE_MIN_DISTANCE_DP = 30;
    /**
     * Compared against the absolute vertical fling velocity, which GestureDetector reports in
     * pixels per second.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 1000;


    /**
     * Preference file holding the flag that records whether the fling help dialog has been shown.
     */
    private final static String PREFERENCE_KEY = "PREFERENCE";
    private final static String IS_FIRST_TIME_KEY = "IS_FIRST_TIME_KEY";

    /**
     * Static, so it is shared by every instance; each onCreate puts the same names again,
     * replacing earlier entries with paddings computed from the current display metrics.
     */
    static final HashMap<String, DrinkInformant> subTypeToDrinkInformantMap = new HashMap<>();

    private GestureDetector maskFrameLayoutFlingDetector;
    private SharedPreferences sharedPreferences;

    private UserProfile userProfile;
    private MaskFrameLayout maskFrameLayout;
    private View progressView;
    private TextView goalAmountTextView;
    private TextView currentIntakeTextView;
    private TextView currentTimestamp;
    /**
     * Set in onCreate from the base class and replaced with a copy in refresh; add and remove read
     * its first and last entries.
     */
    private ArrayList<ICheckIn> checkIns;

    public DrinkFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onViewCreated and updateUI look up informants by subtype; dpToPx needs
        // getResources, so this cannot move to a static initializer.
        registerAllDrinks();
        maskFrameLayoutFlingDetector = new GestureDetector(getActivity(), new GestureListener());
        sharedPreferences = getActivity().getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);

        checkIns = getCheckIns();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_drink, container, false);

        maskFrameLayout = root.findViewById(R.id.fragment_drink_mask_frame_layout);
        progressView = root.findViewById(R.id.fragment_drink_progress);
        goalAmountTextView = root.findViewById(R.id.fragment_drink_goal_amount);
        currentIntakeTextView = root.findViewById(R.id.fragment_drink_current_amount);
        currentTimestamp = root.findViewById(R.id.fragment_drink_current_timestamp);

        ViewUtils.setLayoutTransitionToAnimateAll(maskFrameLayout, true);
        initMaskLayout();

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no check-ins no mask is drawn and no touch listener is attached, so the view stays
        // inert.
        if(checkIns != null && !checkIns.isEmpty()) {
            // Both the informant and the activity definition must resolve; an unknown subtype
            // leaves the mask empty and skips the text fill.
            ICheckIn checkIn = getOldestCheckIn();
            DrinkInformant drinkInformant = subTypeToDrinkInformantMap.get(checkIn.getSubtype());
            ActivityDefinition activityDefinition = ActivityDefinitionsProvider.getInstance().getActivityForType(checkIn.getType(), checkIn.getSubtype());

            if (drinkInformant != null && activityDefinition!= null) {
                Drawable drawable = ResourcesCompat.getDrawable(view.getResources(), drinkInformant.imageId, view.getContext().getTheme());
                maskFrameLayout.setMaskDrawable(drawable);
                setProgressViewBackgroundDrawable(new ColorDrawable(DetailsBackgroundColorResolver.getStatusBarColorForLollipop(activityDefinition)));
                updateUI(checkIns);
            }

            // Only today's check-ins react to gestures; the listener hands every touch event to
            // the detector and returns its result.
            if (isFromToday()) {
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return maskFrameLayoutFlingDetector.onTouchEvent(event);
                    }
                });
            }
        }
    }

    /**
     * Sets maskFrameLayout top margin to a third of the screen height left over by the mask.
     */
    private void initMaskLayout() {
        // Example: screen height 1920 px and mask 600 px give (1920 - 600) / 3 = 440 px of top
        // margin, leaving two thirds of the spare height below the mask.
        Point screenSizePoint = getScreenSizePoint();
        int maskFrameLayoutHeight = getResources().getDimensionPixelOffset(R.dimen.drink_mask_size);
        int topMargin = (int) ((screenSizePoint.y - maskFrameLayoutHeight) / 3.0);

        ViewUtils.setMarginToView(maskFrameLayout, 0, topMargin, 0, 0);
    }

    private Point getScreenSizePoint() {
        WindowManager windowManager = (WindowManager)
                ApplicationContextProvider.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        return point;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A new retriever is made on each start; its result arrives in onRetrieved.
        UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
        userProfileRetriever.setRetrieveListener(this);
        userProfileRetriever.retrieveCurrentProfile();
    }

    private boolean isFromToday() {
        // Both sides are whole-day counts, so any check-in whose day count matches the current one
        // counts as today, whatever the hour.
        return countTimestampInDays() == getOldestCheckIn().countTimestampInDays();
    }

    private void updateUI(List<ICheckIn> checkIns) {
        if(checkIns != null && !checkIns.isEmpty()) {
            ICheckIn checkIn = checkIns.get(0);
            // The goal comes from the first check-in in the list, while the current amount is the
            // sum over all of them.
            int goalAmount = getGoalAmount(checkIn);
            int currentAmount = getCurrentAmount(checkIns);
            DrinkInformant drinkInformant = subTypeToDrinkInformantMap.get(checkIn.getSubtype());

            if (drinkInformant == null) {
                return;
            }

            fillGoalSection(drinkInformant, goalAmount);
            fillCurrentSection(drinkInformant, currentAmount);
            drawProgress(drinkInformant, currentAmount, goalAmount);

            // Today's check-ins show this label; older ones show the first check-in's date in the
            // default locale's medium style.
            String when = "Today";

            if(!isFromToday()) {
                SimpleDateFormat simpleDateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
                when = simpleDateFormat.format(new Date(checkIns.get(0).getTimeStamp()));
            }

            currentTimestamp.setText(when);
        }
    }

    private int getGoalAmount(ICheckIn checkIn) {
        ActivityDefinition activityDefinition = ActivityDefinitionsProvider.getInstance().getActivityForType(checkIn.getType(), checkIn.getSubtype());

        // Falls back to a goal of 4 when there is no definition or no goal.
        return activityDefinition != null && activityDefinition.getGoal() != null ?
                activityDefinition.getGoal().getDefault()
                :
                4;
    }

    private void fillGoalSection(DrinkInformant drinkInformant, int goalAmount) {

        // The plural form is chosen by goalAmount and formatted with it; only its last word is
        // kept as the unit, and the number is passed separately. For example, "4 cups" becomes "4"
        // and "cups" joined by a space.
        String quantityString = progressView.getResources().getQuantityString(drinkInformant.captionId, goalAmount, goalAmount);

        CharSequence firstLine = TextUtils.createSpannable(
                String.valueOf(goalAmount), Color.WHITE,
                getCorrectUnitFromQuantityString(quantityString), Color.WHITE,
                0.5f, " ", null);

        goalAmountTextView.setText(firstLine);

    }

    /**
     * Sums every check-in's value; an empty list gives 0.
     */
    private int getCurrentAmount(List<ICheckIn> read) {
        int currentAmount = 0;
        for (ICheckIn checkIn : read) {
            currentAmount += checkIn.getValue();
        }
        return currentAmount;
    }

    private void fillCurrentSection(DrinkInformant drinkInformant, int currentAmount) {
        String quantityString = progressView.getResources().getQuantityString(drinkInformant.captionId, currentAmount, currentAmount);

        CharSequence firstLine = TextUtils.createSpannable(
                String.valueOf(currentAmount), Color.WHITE,
                getCorrectUnitFromQuantityString(quantityString), Color.WHITE,
                0.5f, " ",null);

        currentIntakeTextView.setText(firstLine);
    }

    /**
     * @return current time counted in days
     */
    public long countTimestampInDays() {
        long timestamp = System.currentTimeMillis();
        // The current time goes through the same day-count helper as the check-ins, so isFromToday
        // and getEditability can compare the two counts directly.
        return DateUtils.countTimestampInDaysFromTimestampInMilliseconds(timestamp, (DateTimeZone) null);
    }

    private void drawProgress(DrinkInformant drinkInformant, int currentAmount, int goalAmount) {
        // Keeps the divisor at 1 or more; zero or negative goals draw as if the goal were 4.
        if(goalAmount < 1) {
            goalAmount = 4;
        }

        int drinkMaskSizeInPixels = getResources().getDimensionPixelSize(R.dimen.drink_mask_size);
        // Only the band between the top and bottom paddings fills; the bottom padding is always
        // added, so a zero amount still fills up to the drink's base.
        int paintableHeight = drinkMaskSizeInPixels - drinkInformant.paddingBottomInPixels - drinkInformant.paddingTopInPixels;
        float progress = (float) currentAmount / goalAmount;
        ViewGroup.LayoutParams layoutParams = progressView.getLayoutParams();
        // Example: mask 300 px, top 20, bottom 60 gives paintable 220; 3 of 4 is 0.75, so the
        // height is 165 + 60 = 225 px. Progress is not capped at 1.
        layoutParams.height = (int) (paintableHeight * progress + drinkInformant.paddingBottomInPixels);
        progressView.setLayoutParams(layoutParams);
    }

    private String getCorrectUnitFromQuantityString(String quantityString) {
        String result;

        if (TextUtils.isEmpty(quantityString)) {
            result = "";
        } else {
            // Takes the last space-separated token, so a unit is found even when the plural text
            // puts the number first.
            String[] split = quantityString.split(" ");
            result = split.length == 0 ? "" : split[split.length - 1];
        }
        return result;
    }

    private void addCheckIn() {
        if(checkIns != null && !checkIns.isEmpty()) {
            // Each upward fling adds one unit of the same type and subtype; the base class's
            // listener does the actual adding.
            CheckIn checkIn = new CheckIn(checkIns.get(0).getType(), checkIns.get(0).getSubtype());
            checkIn.setValue(1);

            mListener.onAddCheckIn(checkIn);
        }
    }

    private void removeCheckIn() {

        // Sends the last check-in in the list, and only while more than one exists, so a fling
        // never removes the final one.
        if(checkIns.size() > 1) {
            mListener.onRemoveCheckIn(checkIns.get(checkIns.size() - 1));
        }
    }

    private void setProgressViewBackgroundDrawable(Drawable drawable) {
        ViewUtils.setBackground(progressView, drawable);
    }

    private void register(DrinkInformant drinkInformant) {
        // Keyed by the informant name, which lookups match against a check-in's subtype.
        subTypeToDrinkInformantMap.put(drinkInformant.name, drinkInformant);
    }

    private void registerAllDrinks() {

        // Arguments are subtype, mask drawable, plural unit, then top and bottom padding in
        // pixels, which bound the fillable part of each mask.
        register(new DrinkInformant("beer", R.drawable.beverage_mask_beer, R.plurals.unit_bottle, dpToPx(20), dpToPx(10)));
        register(new DrinkInformant("redbull", R.drawable.beverage_mask_soda, R.plurals.unit_can, dpToPx(10), dpToPx(6)));
        register(new DrinkInformant("energydrink", R.drawable.beverage_mask_soda, R.plurals.unit_can, dpToPx(10), dpToPx(6)));
        register(new DrinkInformant("default", R.drawable.beverage_mask_default, R.plurals.unit_cup, dpToPx(10), dpToPx(10)));
        register(new DrinkInformant("tea", R.drawable.beverage_mask_tea, R.plurals.unit_cup, dpToPx(10), dpToPx(42)));
        register(new DrinkInformant("soda", R.drawable.beverage_mask_soda, R.plurals.unit_can, dpToPx(10), dpToPx(6)));
        register(new DrinkInformant("water", R.drawable.beverage_mask_water, R.plurals.unit_glass, dpToPx(10), dpToPx(60)));
        register(new DrinkInformant("wine", R.drawable.beverage_mask_wine, R.plurals.unit_glass, dpToPx(10), dpToPx(10)));
        register(new DrinkInformant("coffee", R.drawable.beverage_mask_coffee, R.plurals.unit_cup, dpToPx(10), dpToPx(40)));
        register(new DrinkInformant("alcohol", R.drawable.beverage_mask_alcohol, R.plurals.unit_shot, dpToPx(50), dpToPx(16)));
    }

    /**
     * Converts from dip to pixels
     *
     * @param dp measure in dp(dp - density independent points, 1 dp is a point on mdpi) to be converted to px
     * @return measure in pixels
     */
    private int dpToPx(int dp) {
        // Example: at density 2.0, 10 dp becomes 20 px; the result is truncated to an int.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private boolean isFromLoggedUser(UserProfile userProfile) {
        // True only when there are check-ins, the profile is present with a non-empty id, and that
        // id equals the first check-in's user id.
        return checkIns != null && !checkIns.isEmpty() && userProfile != null ? !TextUtils.isEmpty(userProfile.getId()) && userProfile.getId().equals(checkIns.get(0).getUserId()) : false;
    }

    @Override
    public void refresh(List<ICheckIn> checkIns) {
        // Copies the list so later changes by the caller do not alter the stored list used by the
        // add and remove flings.
        this.checkIns = new ArrayList<>(checkIns);
        updateUI(checkIns);
    }

    @Override
    public int getBackgroundColor() {
        // Besides returning the color, it paints the root view, but only once the view exists.
        int color = DetailsBackgroundColorResolver.getBackgroundColor(getActivityDefinition());
        View view = getView();
        if(view != null) {
            view.setBackgroundColor(color);
        }

        return color;
    }

    @Override
    public void onRetrieved(UserProfile userProfile) {
        this.userProfile = userProfile;
        // The flag defaults to true and is cleared before the dialog is shown, so the dialog
        // appears at most once per preference file, and only for the logged-in user's check-ins
        // from today.
        if(sharedPreferences != null && sharedPreferences.getBoolean(IS_FIRST_TIME_KEY, true)
                && isFromLoggedUser(userProfile)
                && isFromToday()) {
            sharedPreferences.edit().putBoolean(IS_FIRST_TIME_KEY, false).apply();
            DrinkFlingHelperDialogFragment.createAndShow(getChildFragmentManager());
        }
    }

    @Override
    public String getDetailFragmentTag() {
        return TAG;
    }

    @Override
    public boolean shouldShowFragment() {
        return true;
    }

    @Override
    public Editability getEditability() {
        // NONE until onRetrieved has stored a profile; after that, editable from completion only
        // for the logged-in user's check-ins from today.
        return getOldestCheckIn() == null ?
                Editability.NONE
                :
                isFromLoggedUser(userProfile)
                        && countTimestampInDays() == getOldestCheckIn().countTimestampInDays() ?
                        Editability.FROM_COMPLETION_ONLY
                        :
                        Editability.NONE;
    }

    /**
     * Per-subtype drawing data: the mask drawable, the plural caption used for units, and the
     * pixel paddings that bound the fill.
     */
    private static class DrinkInformant {
        private String name;
        private int imageId;
        private int captionId;
        private int paddingTopInPixels;
        private int paddingBottomInPixels;

        public DrinkInformant(String name, int imageId, int captionId, int top, int bottom) {
            this.name = name;
            this.imageId = imageId;
            this.captionId = captionId;
            this.paddingTopInPixels = top;
            this.paddingBottomInPixels = bottom;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true claims the gesture; otherwise the detector's result sent back through
            // the touch listener would be false and later fling and tap events would not arrive.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A confirmed single tap shows the same help dialog at any time, without touching the
            // preference flag.
            DrinkFlingHelperDialogFragment.createAndShow(getChildFragmentManager());
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float SWIPE_MIN_DISTANCE = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SWIPE_MIN_DISTANCE_DP, getResources().getDisplayMetrics());
            // Screen y grows downward, so a fast upward swipe (start y above end y by the
            // distance) adds a check-in and a fast downward one removes one; at density 3 the
            // distance is 90 px.
            if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                addCheckIn();
            } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                removeCheckIn();
            }
            return true;
        }
    }
}
