/*
 * Shows a check-in's details in a single hosted fragment. Callers launch it either with parcelable
 * check-ins or with type, subtype, id and user strings, and each form travels as intent extras
 * under fixed keys. On first creation onCreate reads those keys back to build the fragment. Later,
 * onActivityResult feeds returned social data into that fragment, while the fragment can toggle
 * the activity's transparent overlay through showTransparentView.
 */
package com.tellalio.android.argus.check_ins;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.CheckInSocialDataBundle;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.calories.common.TransparentViewStateManager;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.ContextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Activity with a single fragment inside displaying the check in's details
 */
public class CheckinDetailActivity extends AppCompatActivity implements TransparentViewStateManager {
    /**
     * Found in onCreate, so showTransparentView needs onCreate to have run first.
     */
    private View mTransparentView;

    /**
     * A null check-in does nothing; otherwise it is wrapped in a one-element list and sent on
     * through the List overload.
     */
    public static void start(@Nullable ICheckIn checkIn) {
        if (checkIn != null)
            start(Collections.singletonList(checkIn));
    }

    /**
     * A null or empty list does nothing. Otherwise the items are copied into an ArrayList because
     * Bundle.putParcelableArrayList only accepts ArrayList.
     */
    public static void start(@Nullable List<ICheckIn> checkIns) {
        if (checkIns == null || checkIns.isEmpty())
            return;

        start(new ArrayList<>(checkIns));
    }

    public static void start(@Nullable ArrayList<ICheckIn> checkIns) {
        if (checkIns == null || checkIns.isEmpty())
            return;

        // The application context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is needed to start
        // an activity from it.
        final Context context = ApplicationContextProvider.getApplicationContext();
        final Intent intent = new Intent(context, CheckinDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final Bundle bundle = new Bundle();
        // onCreate checks for this key first and then builds the fragment from the list instead of
        // from ids.
        bundle.putParcelableArrayList("CHECK_INS", checkIns);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Launches by identifiers, with the fragment left to resolve the check-in. The extra keys here
     * must match those read in onCreate.
     */
    public static void start(String checkInType, String checkInSubtype, String checkInId, String checkInUserId) {
        final Context context = ApplicationContextProvider.getApplicationContext();
        final Intent intent = new Intent(context, CheckinDetailActivity.class);
        intent.putExtra("TYPE", checkInType);
        intent.putExtra("SUBTYPE", checkInSubtype);
        intent.putExtra("CHECK_IN_ID", checkInId);
        intent.putExtra("USER_ID", checkInUserId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // Starts the check in details activity from the given context with optional activity options
    public static void start(@NonNull Context context, String checkInType, String checkInSubtype, String checkInId, String checkInUserId, @Nullable Bundle transitionOptionsBundle) {
        // Takes a caller's context and an options bundle instead of the application context, so no
        // NEW_TASK flag is set here.
        final Intent intent = new Intent(context, CheckinDetailActivity.class);
        intent.putExtra("TYPE", checkInType);
        intent.putExtra("SUBTYPE", checkInSubtype);
        intent.putExtra("CHECK_IN_ID", checkInId);
        intent.putExtra("USER_ID", checkInUserId);
        ContextUtils.startActivity(context, intent, transitionOptionsBundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_with_fragment);

        mTransparentView = findViewById(R.id.transparentLayout);

        final FragmentManager fm = getSupportFragmentManager();
        CheckInDetailsFragment checkInDetailsFragment = (CheckInDetailsFragment) fm
                .findFragmentById(R.id.activity_with_fragment_container);

        // After recreation the fragment manager restores the existing fragment into the container,
        // so a new one is made only on the first launch; otherwise duplicates would stack up.
        if (checkInDetailsFragment == null) {
            final FragmentTransaction fragmentTransaction = fm.beginTransaction();
            // Requires the launch intent to carry extras; the "CHECK_INS" list takes precedence
            // over the four id strings.
            if (getIntent().getExtras().containsKey("CHECK_INS")) {
                ArrayList<ICheckIn> checkIns = getIntent().getExtras().getParcelableArrayList("CHECK_INS");
                checkInDetailsFragment = CheckInDetailsFragment.newInstance(checkIns);
            } else {
                checkInDetailsFragment = CheckInDetailsFragment.newInstanceFrom(getIntent().getStringExtra("TYPE"),
                                                                                getIntent().getStringExtra("SUBTYPE"),
                                                                                getIntent().getStringExtra("CHECK_IN_ID"),
                                                                                getIntent().getStringExtra("USER_ID"));
            }

            fragmentTransaction.replace(R.id.activity_with_fragment_container, checkInDetailsFragment);
            fragmentTransaction.commit();
        }

        // The layout's shared toolbar is hidden on this screen.
        View toolbar = findViewById(R.id.main_menu_toolbar);
        toolbar.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The support library puts a fragment index in the upper bits of request codes started
        // from fragments, so masking with 0xffff recovers the code 2214 that was used.
        if ((requestCode & 0xffff) == 2214 && resultCode == RESULT_OK) {
            // With RESULT_OK the returned intent is expected to carry extras holding the social
            // data bundle.
            CheckInSocialDataBundle checkInSocialDataBundle = (CheckInSocialDataBundle) data.getExtras().getParcelable("CHECKIN_SOCIAL_DATA_KEY");
            CheckInDetailsFragment checkInDetailsFragment = (CheckInDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.activity_with_fragment_container);
            // The fragment is looked up again instead of kept in a field, so it is the instance
            // currently attached, even after recreation.
            checkInDetailsFragment.updateCheckIn(checkInSocialDataBundle);
        }
    }

    @Override
    public void showTransparentView(int visibility) {
        // Lets the hosted fragment show or hide the overlay; visibility takes View constants.
        mTransparentView.setVisibility(visibility);
    }
}
