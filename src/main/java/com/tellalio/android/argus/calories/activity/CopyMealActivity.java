/*
 * Copies a list of food items, passed in the launching intent, into one meal slot of the calories
 * check-in for a date the user picks. The user chooses the meal with four radio buttons and the
 * date through the settings fragment's date option, and both choices are held in fields until
 * save. Save binds to CheckInsSyncService. The connection callback then queries that day's
 * consumed-calories check-in. The query listener merges the items into that check-in, or into a
 * new one, hands it back to the service as an insert or an update, and finishes the activity. The
 * date option is added to the settings fragment only after the user profile has been retrieved.
 */
package com.tellalio.android.argus.calories.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.DataWrapper;
import com.tellalio.android.argus.api.model.FoodSearchData;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.check_ins.CheckInsCursor;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.fragments.OptionsFragment;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.settings.SettingsFragment;
import com.tellalio.android.argus.settings.SettingsHelper;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.FillingView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * This activity copies the passed meal items into a chosen meal type on a chosen date.
 */
public class CopyMealActivity extends AppCompatActivity implements OptionsFragment.OnOptionValueChangeListener,
        UserProfileRetriever.UserRetrieveListener {

    private static final String FOOD_TYPE_EXTRA_KEY = "food_type";
    private static final String LOG_TAG = CopyMealActivity.class.getSimpleName();
    private static final String SAVED_INSTANCE_USES_DEFAULT_PROFILE = "DefaultUserProfileUsed";

    /**
     * Items read from the intent's DataWrapper; these are the items that get copied.
     */
    private ArrayList<FoodSearchData> mDataRecipeItems = new ArrayList<FoodSearchData>();
    /**
     * Maps a meal type to its item list for CaloriesManager.updateCheckin; before each update only
     * the entry for the current mFoodType is set.
     */
    private HashMap<String, ArrayList<FoodSearchData>> mSelectedData = new HashMap<>();

    private ServiceConnection mServiceConnection;
    /**
     * Result of the last bindService call made by the save button; onDestroy unbinds only when
     * this is true.
     */
    private boolean mBound;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; copyMealData does nothing
     * while it is null.
     */
    private CheckInsSyncService mCheckInsSyncService;

    /**
     * Used by onServiceDisconnected to rebind through the application context rather than through
     * the activity.
     */
    private Context mApplicationContext;
    /**
     * Date picked through the date option; it stays null until the user changes the date, and
     * onServiceConnected then substitutes the current time.
     */
    private Date mDateValue;

    /**
     * The button that shows the active colors; its highlight is drawn by color only, not by the
     * RadioGroup's checked state.
     */
    private RadioButton mActive;
    /**
     * Meal key used in mSelectedData; it starts from the intent extra and is replaced by a
     * lowercase name whenever the radio choice changes.
     */
    private String mFoodType;
    private UserProfileRetriever mUserProfileRetriever;
    private SettingsHelper mSettingsHelper;

    @Override
    public void onRetrieved(@NonNull UserProfile profile) {
        // Skipped once the activity is gone or finishing, because build() touches views and
        // fragments.
        if (!ContextUtils.isGoneOrFinishing(this)) {
            mSettingsHelper.setUserProfile(profile);
            build();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_copy_meal);

        mSettingsHelper = new SettingsHelper(this);
        mUserProfileRetriever = new UserProfileRetriever(mSettingsHelper);
        mUserProfileRetriever.setRetrieveListener(this);
        // The sources are passed in this order: saved instance state, launching intent, logged-in
        // user, not-logged-in user; the result is delivered to onRetrieved.
        mUserProfileRetriever.retrieve(UserProfileSources.from(savedInstanceState, "SubSettingsActivity:UserProfile"),
                UserProfileSources.from(getIntent(), "SubSettingsActivity:UserProfile"),
                UserProfileSources.LOGGED, UserProfileSources.NOT_LOGGED);

        // The connection is created here, but binding happens only when save is clicked.
        mServiceConnection = new ServiceConnectionImplementation();
        mApplicationContext = getApplicationContext();
        TextView textView = (TextView) findViewById(R.id.activity_with_fragment_toolbar_textview);
        initBackArrow();

        FillingView toolbar = (FillingView) findViewById(R.id.main_menu_toolbars);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.calories_color));
        ColorUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.calories_statusbar_color), ContextCompat.getColor(this, R.color.calories_color));

        textView.setText(getString(R.string.copy_meal));

        final RadioButton radiobreakfast = findViewById(R.id.radio_button_breakfast);
        final RadioButton radioLunch = findViewById(R.id.radio_button_lunch);
        final RadioButton radioDinner = findViewById(R.id.radio_button_dinner);
        final RadioButton radioSnack = findViewById(R.id.radio_button_snack);

        final Bundle extras = getIntent().getExtras();
        DataWrapper dw = (DataWrapper) getIntent().getSerializableExtra("data");
        // A null list leaves mDataRecipeItems empty, so the copy adds no items.
        if (dw.getList() != null) {
            mDataRecipeItems.addAll(dw.getList());
        }
        if (extras.containsKey(FOOD_TYPE_EXTRA_KEY)) {
            mFoodType = extras.getString(FOOD_TYPE_EXTRA_KEY);
        }

        TextView save = findViewById(R.id.activity_save);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CopyMealActivity.this, CheckInsSyncService.class);
                // BIND_AUTO_CREATE creates the service if needed, so onServiceConnected follows
                // and the copy starts from there.
                int flags = BIND_AUTO_CREATE | BIND_ABOVE_CLIENT | BIND_IMPORTANT;
                mBound = bindService(intent, mServiceConnection, flags);
            }
        });
        final RadioGroup radioGroup = findViewById(R.id.radio_group);
        final List<RadioButton> radios = Arrays.asList(radiobreakfast,
                radioLunch, radioDinner, radioSnack);
        // The match ignores case, so an extra of "Lunch" highlights radioLunch.
        if (mFoodType.equalsIgnoreCase("breakfast")) {
            mActive = radiobreakfast;
        } else if (mFoodType.equalsIgnoreCase("lunch")) {
            mActive = radioLunch;
        } else if (mFoodType.equalsIgnoreCase("dinner")) {
            mActive = radioDinner;
        } else if (mFoodType.equalsIgnoreCase("snack")) {
            mActive = radioSnack;
        }
        mActive.setBackgroundColor(ContextCompat.getColor(this, R.color.calories_color));
        mActive.setTextColor(ContextCompat.getColor(this, R.color.white));

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than lunch, dinner or snack falls through to breakfast, so after a
                // change mFoodType is always one of the four lowercase names.
                switch (checkedId) {
                    case R.id.radio_button_lunch:
                        mActive = radioLunch;
                        mFoodType = "lunch";
                        break;
                    case R.id.radio_button_dinner:
                        mActive = radioDinner;
                        mFoodType = "dinner";
                        break;
                    case R.id.radio_button_snack:
                        mActive = radioSnack;
                        mFoodType = "snack";
                        break;
                    default:
                        mActive = radiobreakfast;
                        mFoodType = "breakfast";
                        break;
                }
                // All four buttons are recolored so only the active one shows a calories-colored
                // background with white text; the others get grey with calories-colored text.
                for (RadioButton radio : radios) {
                    int backcolor = ContextCompat.getColor(CopyMealActivity.this, radio == mActive ? R.color.calories_color : R.color.grey_color);
                    int fontcolor = ContextCompat.getColor(CopyMealActivity.this, radio == mActive ? R.color.white : R.color.calories_color);
                    radio.setBackgroundColor(backcolor);
                    radio.setTextColor(fontcolor);
                }
            }
        });
    }

    private void initBackArrow() {
        com.tellalio.android.argus.view.CenteredCustomFontView arrow = (CenteredCustomFontView) findViewById(R.id.toolbar_back_arrow);
        arrow.setText(MaterialDesignIconMap.getInstance().get("arrow_left").toString());
        arrow.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                finish();
            }

        });
    }

    /**
     * Turns the date into a day count with CaloriesManager.countTimeStampInDays and asks for
     * "consumedcalories" check-ins of that day; the cursor arrives in mOnQueryResultsListener.
     */
    void copyMealData(Date date){
        if(mCheckInsSyncService !=null){
            mCheckInsSyncService.queryCheckInsByTypeAsynchronously("consumedcalories", null, Long.valueOf(CaloriesManager.countTimeStampInDays(date.getTime(), null)), mOnQueryResultsListener);
        }
    }

    private CheckInsSyncService.OnQueryResultsListener<CheckInsCursor> mOnQueryResultsListener = new CheckInsSyncService.OnQueryResultsListener<CheckInsCursor>() {
        @Override
        public void onQueryResults(CheckInsCursor resultObject) {
            CheckIn checkIn = null;
            try {
                // Only the first row is used, and its primary and secondary values are copied into
                // a new CheckIn that updateCheckin can change.
                if (resultObject != null && resultObject.getCount() > 0) {
                    ICheckIn immutableCheckIn = (resultObject).getObjectAtPosition(0);
                    if (immutableCheckIn != null) {
                        checkIn = new CheckIn(immutableCheckIn.getPrimaryValues(), immutableCheckIn.getSecondaryValues());
                    }
                }
            } finally {
                // The cursor is closed in finally, so it is released even if reading the row
                // throws.
                if (resultObject != null && !resultObject.isClosed()) resultObject.close();
            }
            if (checkIn == null) {
                // When the day has no check-in yet, a fresh one is created for mDateValue.
                checkIn = CaloriesManager.createCheckinForFood(mDateValue);
            }

            // Overwrites any earlier entry for the same meal type instead of appending to it.
            mSelectedData.put(mFoodType, mDataRecipeItems);

            CaloriesManager.updateCheckin(checkIn, mSelectedData, mDateValue);
            Intent intent = new Intent(CopyMealActivity.this, CheckInsSyncService.class);
            // A check-in that carries an "id" property came from storage and is sent as UPDATE; a
            // new one is sent as INSERT. The service does the write, and the activity finishes
            // without waiting for it.
            intent.putExtra("ACTION TYPE", checkIn.containsProperty("id")?"UPDATE":"INSERT");
            intent.putExtra("CHECK IN", checkIn);
            startService(intent);

            finish();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Keeps only the low 16 bits, dropping the fragment index that the support library packs
        // into the upper bits of request codes started from fragments.
        requestCode &= 0xffff;
        // After onDestroy the helper is null, and the result is only logged.
        if(mSettingsHelper != null)
            mSettingsHelper.onActivityResult(this, requestCode, resultCode, data);
        else
            com.tellalio.android.argus.utils.Log.i(LOG_TAG, "SettingsHelper cannot be null at this point!");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key that onCreate reads from savedInstanceState, so a recreated
        // activity gets the same profile back.
        mUserProfileRetriever.saveTo(outState, "SubSettingsActivity:UserProfile", SAVED_INSTANCE_USES_DEFAULT_PROFILE);
    }

    @Override
    protected void onDestroy() {
        // The fragment listener is removed first, and unbinding happens only if bindService
        // succeeded. Nulling mServiceConnection stops both connection callbacks from acting on a
        // destroyed activity.
        setOnOptionValueChangeListenerToFragments(null);
        if (mBound) {
            unbindService(mServiceConnection);
        }
        mServiceConnection = null;
        mUserProfileRetriever = null;
        mSettingsHelper = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume and removed only in onDestroy.
        setOnOptionValueChangeListenerToFragments(this);
    }

    private void setOnOptionValueChangeListenerToFragmentWithId(int optionFragmentId, OptionsFragment.OnOptionValueChangeListener listener) {
        OptionsFragment optionsFragment = (OptionsFragment)
                getSupportFragmentManager().findFragmentById(optionFragmentId);
        // If the fragment is not present, the call does nothing.
        if (optionsFragment != null) {
            optionsFragment.setOnOptionValueChangeListener(listener);
        }
    }

    private void setOnOptionValueChangeListenerToFragments(OptionsFragment.OnOptionValueChangeListener listener) {
        setOnOptionValueChangeListenerToFragmentWithId(R.id.fragment_setup_detail, listener);
    }

    private void build() {
        // Adds the date option to the settings fragment through SettingsHelper and shows today's
        // date as day, abbreviated month and four-digit year. mDateValue stays null here, and
        // onServiceConnected falls back to the current time, so the shown date and the copied date
        // agree.
        SettingsFragment setupDetail = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_setup_detail);
        if (setupDetail != null) {
            mSettingsHelper.addDate(setupDetail);
            TextView dateTime = (TextView) findViewById(R.id.text_view_name);
            dateTime.setText(getString(R.string.date));

            String date = new SimpleDateFormat("dd MMM yyyy").format(new java.util.Date());
            Button dateView = (Button) findViewById(R.id.action_date);
            dateView.setText(date);

        }
    }

    @Override
    public void onOptionValueChanged(OptionsFragment fragment, int optionId, Object from, Object to) {
        switch (optionId) {
            // date option
            case 4:
                // The option value arrives as a java.util.Date; it is shown in the same format
                // build() uses and kept for the copy.
                java.util.Date selectDate = (java.util.Date) to;
                String date = new SimpleDateFormat("dd MMM yyyy").format(selectDate);

                Button dateView = (Button) findViewById(R.id.action_date);
                dateView.setText(date);
                mDateValue = selectDate;
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionValueLaunchUri(OptionsFragment fragment, int optionId, Uri launchUri) {

        // Launch requests are delegated to SettingsHelper, and its return value is passed back to
        // the fragment.
        return mSettingsHelper.onOptionValueLaunchUri(fragment, optionId, launchUri);
    }

    private class ServiceConnectionImplementation implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(LOG_TAG, "ServiceConnection.onServiceConnected(ComponentName, IBinder)");
            // A null mServiceConnection means onDestroy has run, so a late connection is ignored.
            if (mServiceConnection != null) {
                CheckInsSyncService setClassInstance =
                        ((CheckInsSyncServiceBinder) service).getService();

                mCheckInsSyncService = setClassInstance;

                if(setClassInstance != null) {
                    // Defaults to now when no date was picked.
                    if(mDateValue == null) {
                        mDateValue = new Date();
                    }
                    copyMealData(mDateValue);
                }

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d(LOG_TAG, "ServiceConnection.onServiceDisconnected(ComponentName)");

            mCheckInsSyncService = null;

            // Rebinds only while the activity is alive; onDestroy clears mServiceConnection to
            // stop this.
            if (mServiceConnection != null) {
                int flags = Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT | Context.BIND_IMPORTANT;
                mApplicationContext.bindService(new Intent(mApplicationContext,
                                CheckInsSyncService.class), mServiceConnection,
                        flags);
            }
        }
    }

}
