/*
 * Opens the completion screen for one check-in passed as a Parcelable, seeding CompletionFragment
 * with the check-in's note, privacy and tags plus its type and subtype. When the fragment reports
 * success, the edited social data bundle is returned as the activity result and the activity
 * closes.
 */
package com.tellalio.android.argus.check_ins.details;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;

import com.tellalio.android.argus.api.model.CheckInSocialDataBundle;
import com.tellalio.android.argus.api.model.ICheckIn;

import java.util.ArrayList;

/**
 * Hosts {@link CompletionFragment} for a check-in (note, photo, privacy, tags, place) and answers the social data
 * under "CHECKIN_SOCIAL_DATA_KEY".
 */
public class CompletionActivity extends AppCompatActivity implements CompletionFragment.CompletionFragmentResultListener {
    private static final String EXTRA_CHECK_IN = "CHECK IN";
    private static final String FRAGMENT_TAG = "CompletionFragment";

    private ICheckIn mCheckIn;

    public static void startActivityForResult(Activity activity, ICheckIn checkIn) {
        Intent intent = new Intent(activity, CompletionActivity.class);
        // The check-in must also be Parcelable for this cast to hold, and the caller receives the
        // result under request code 2214.
        intent.putExtra(EXTRA_CHECK_IN, (Parcelable) checkIn);
        activity.startActivityForResult(intent, 2214);
    }

    public ICheckIn getCheckIn() {
        return mCheckIn;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCheckIn = getIntent().getParcelableExtra(EXTRA_CHECK_IN);
        // Without a check-in in the intent there is nothing to edit, so the activity closes
        // without setting a result.
        if (mCheckIn == null) {
            finish();
            return;
        }
        // After a recreation the fragment manager restores the existing fragment, so the fragment
        // is added only on a first start and the user's edits are not reset.
        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null) {
            CheckInSocialDataBundle bundle = new CheckInSocialDataBundle();
            // A missing note or privacy property leaves the bundle's own default for it in place.
            if (mCheckIn.getPropertyAsString("note") != null) {
                bundle.setNote(mCheckIn.getPropertyAsString("note"));
            }
            if (mCheckIn.getPropertyAsInteger("privacy") != null) {
                bundle.setPrivacy(mCheckIn.getPropertyAsInteger("privacy"));
            }
            // CompletionFragment needs a tag list, an empty one for a check-in without tags.
            bundle.setServerTags(mCheckIn.getTags() != null ? mCheckIn.getTags() : new ArrayList<String>());
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, CompletionFragment.newInstance(bundle, mCheckIn.getType(), mCheckIn.getSubtype()), FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public void onCompletionFragmentSuccess(CheckInSocialDataBundle checkInSocialDataBundle) {
        setResult(RESULT_OK, new Intent().putExtra("CHECKIN_SOCIAL_DATA_KEY", checkInSocialDataBundle));
        finish();
    }
}
