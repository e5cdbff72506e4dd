/*
 * Lets the user edit a social profile (full name, quote, avatar and background picture), then
 * either returns the edited profile to the caller or uploads it. onCreate decides which profile to
 * edit and hands it, with the two text fields, to a SettingsHelper that holds the editing state;
 * it also loads both pictures through Picasso targets. Text edits, option-fragment changes and a
 * picked avatar all end in updateDoneButtonState, which shows the Done action only while the
 * profile reports its social setup as complete. When the profile fell back to the logged user's,
 * Done uploads it on a ProfileUpdateTask, and only that task's success finishes the screen;
 * otherwise Done sets the result and finishes at once. An optional follow-up intent survives
 * restarts and is launched just before finishing.
 */
package com.tellalio.android.argus.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.fragments.OptionsFragment;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.utils.ViewUtils;
import com.tellalio.android.argus.utils.picasso.BlurTransformation;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.ImageViewTarget;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.lang.ref.WeakReference;

import junit.framework.Assert;

/**
 * Also serves as the listener for the personal options fragment, so option edits reach the
 * SettingsHelper and refresh the Done action.
 */
public class SocialSettingsActivity extends AppCompatActivity implements OptionsFragment
        .OnOptionValueChangeListener {

    /**
     * One key in both directions: it carries the profile to edit in the launching intent and the
     * edited profile back in the result intent.
     */
    public static final String EXTRA_USER_PROFILE_TO_EDIT = "SocialSettingsActivity:UserProfile";

    /**
     * Used both as the launching-intent extra and as the saved-state key, so the follow-up intent
     * survives recreation.
     */
    public static final String EXTRA_INTENT_TO_LAUNCH_WHEN_DONE = "LaunchIntentWhenDone";


    private final static String LOG_TAG = "SocialSettingsActivity";

    private final static String SAVED_INSTANCE_USES_DEFAULT_PROFILE = "DefaultUserProfileUsed";

    private TintDrawableHelper mTintDrawableHelper;

    private SettingsHelper mSettingsHelper;

    /**
     * True only when the profile came from the logged-user fallback rather than from the caller;
     * it chooses between uploading on Done and simply returning the profile.
     */
    private boolean mUsesDefaultProfile;

    private ImageView mUserAvatarImageView;

    private ImageView mUserBackgroundImageView;

    /**
     * Held in fields so the targets stay reachable for the whole load, since Picasso keeps only a
     * weak reference to a Target.
     */
    private Target mUserAvatarImageViewTarget;

    private Target mUserBackgroundImageViewTarget;

    private CenteredCustomFontView mDoneActionView;

    /**
     * Started just before this screen finishes successfully; null means nothing follows.
     */
    private Intent mIntentToLaunchWhenDone;

    public static void start(Context context) {
        start(context, null);
    }

    /**
     * An Activity context goes through the options-taking overload, while any other context needs
     * FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity outside an activity
     * task.
     */
    public static void start(Context context, Intent intentToStartWhenDone) {
        if (context instanceof Activity) {
            start((Activity)context, intentToStartWhenDone, null);
        } else {
            Intent intent = new Intent(context, SocialSettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (intentToStartWhenDone != null) {
                intent.putExtra(EXTRA_INTENT_TO_LAUNCH_WHEN_DONE, intentToStartWhenDone);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Does not add FLAG_ACTIVITY_NEW_TASK, so it relies on ContextUtils to start the intent with
     * the given options from this context.
     */
    public static void start(Context context, Intent intentToStartWhenDone, Bundle options) {
        Intent intent = new Intent(context, SocialSettingsActivity.class);
        if (intentToStartWhenDone != null) {
            intent.putExtra(EXTRA_INTENT_TO_LAUNCH_WHEN_DONE, intentToStartWhenDone);
        }
        ContextUtils.startActivity(context, intent, options);
    }

    /**
     * Expects a non-null profile, because it is dereferenced directly.
     */
    public static boolean shouldShowSocialSetupActivity(UserProfile userProfile) {
        return !userProfile.isSocialSetupComplete();
    }

    /**
     * Order matters: the helper must hold the profile before the text watcher, click handlers and
     * picture loads use it, and updateDoneButtonState runs last so the Done action reflects the
     * restored state.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_settings);

        // Saved state is preferred over the launching intent so a recreated screen keeps the same
        // follow-up intent.
        mIntentToLaunchWhenDone = savedInstanceState == null ?
                (Intent) getIntent().getParcelableExtra(EXTRA_INTENT_TO_LAUNCH_WHEN_DONE) :
                (Intent) savedInstanceState.getParcelable(EXTRA_INTENT_TO_LAUNCH_WHEN_DONE);

        mTintDrawableHelper = new TintDrawableHelper(this);

        final EditText fullNameEditText = (EditText)findViewById(R.id.edit_text_user_full_name);
        final EditText quoteEditText = (EditText)findViewById(R.id.edit_text_user_quote);

        if (fullNameEditText != null) {
            // Both fields get the same tinted background from one drawable resource; a missing
            // field is skipped here and again when watchers are attached.
            Drawable editTextBackground = mTintDrawableHelper.getControlDrawable(null,
                    null,
                    null, R.drawable.edit_text_no_undersign_when_no_focus_mtrl_alpha);
            ViewUtils.setBackground(fullNameEditText, editTextBackground);
        }

        if (quoteEditText != null) {
            Drawable editTextBackground = mTintDrawableHelper.getControlDrawable(null,
                                                                    null,
                                                                    null,
                                R.drawable.edit_text_no_undersign_when_no_focus_mtrl_alpha);
            ViewUtils.setBackground(quoteEditText, editTextBackground);
        }

        mSettingsHelper = new SettingsHelper(this);

        // Restores the fallback flag together with the helper's editing state, so an upload
        // decision made before recreation still applies.
        if (savedInstanceState != null) {
            mUsesDefaultProfile = savedInstanceState.getBoolean(SAVED_INSTANCE_USES_DEFAULT_PROFILE, false);
            mSettingsHelper.loadFromBundle(savedInstanceState);
        }

        // Profile source order: helper state from a saved bundle, then the caller's extra, then
        // the logged user's profile, which alone sets mUsesDefaultProfile.
        UserProfile userProfile = mSettingsHelper.getUserProfile();

        if (userProfile == null) {
            userProfile = (UserProfile) getIntent().getParcelableExtra(EXTRA_USER_PROFILE_TO_EDIT);
            if (userProfile == null) {
                // Fall back to the logged user's profile
                UserProfileRetriever userProfileRetriever = new UserProfileRetriever();

                userProfile = userProfileRetriever.forceRetrieve(UserProfileSources.LOGGED);
                mUsesDefaultProfile = true;
            }
        }

        // The junit assertion throws if all three sources gave null, stopping onCreate before any
        // view uses the profile.
        Assert.assertNotNull("User profile cannot be null at this point!", userProfile);

        mSettingsHelper.setUserProfile(userProfile);

        mSettingsHelper.setUserFullNameEditText(fullNameEditText);
        mSettingsHelper.setUserQuoteEditText(quoteEditText);

        // Only afterTextChanged does work, re-evaluating the Done action after every edit to
        // either field.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateDoneButtonState();
            }
        };

        if (fullNameEditText != null) {
            fullNameEditText.addTextChangedListener(textWatcher);
        }

        if (quoteEditText != null) {
            quoteEditText.addTextChangedListener(textWatcher);
        }

        mTintDrawableHelper = new TintDrawableHelper(this);


        mDoneActionView = (CenteredCustomFontView) findViewById(R.id.toolbar_done);

        if (mDoneActionView != null) {
            // Starts hidden so the screen does not show Done before updateDoneButtonState has
            // checked the profile.
            mDoneActionView.setVisibility(View.INVISIBLE);
            mDoneActionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no session, Done just closes the screen without setting any result.
                    Session session = SessionController.getDefaultSession();
                    if (session == null) {
                        finish();
                    } else {
                        // The button was clicked, apply all of the settings.
                        UserProfile userProfile = mSettingsHelper != null ?
                                mSettingsHelper.getUserProfile() : null;

                        if (userProfile != null) {
                            // For the logged-user profile the screen stays open here;
                            // ProfileUpdateTask finishes it after a successful upload.
                            if (mUsesDefaultProfile) {
                                CharSequence title = getText(R.string
                                        .dialog_social_settings_sync_user_profile_title);
                                CharSequence message = getText(R.string
                                        .dialog_social_settings_sync_user_profile_message);
                                // Indeterminate and not cancelable, so the user cannot dismiss it
                                // while the upload runs; the task dismisses it in onPostExecute.
                                ProgressDialog
                                        progressDialog =
                                        ProgressDialog.show(SocialSettingsActivity.this,
                                                title,
                                                message,
                                                true,
                                                false);
                                progressDialog.show();

                                ProfileUpdateTask
                                        profileUpdateTask =
                                        new ProfileUpdateTask(SocialSettingsActivity.this,
                                                session,
                                                userProfile,
                                                progressDialog);
                                profileUpdateTask.execute();
                            } else {
                                Intent intent = new Intent();
                                /**
                                 * Pass the parcelable object to the activity that has called
                                 * startActivityForResult
                                 */
                                intent.putExtra(EXTRA_USER_PROFILE_TO_EDIT, (Parcelable) userProfile);

                                setResult(Activity.RESULT_OK, intent);
                            }
                        }

                        // In the non-fallback path the screen finishes even when the helper
                        // returned no profile, in which case no result was set.
                        if (!mUsesDefaultProfile) {
                            // Start the intent that wishes to follow his profile editing
                            if (mIntentToLaunchWhenDone != null) {
                                ActivityCompat.startActivity(SocialSettingsActivity.this,
                                        mIntentToLaunchWhenDone, null);
                            }
                            finish();
                        }
                    }
                }
            });
        }

        TextView titleTextView = (TextView) findViewById(R.id.toolbar_text_view_title);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        Button changeBackground = (Button)findViewById(R.id.button_change_background);

        mUserAvatarImageView = (ImageView)findViewById(R.id.image_view_user_details_avatar);
        mUserBackgroundImageView = (ImageView)findViewById(R.id.image_view_user_details_background);

        View userBackgroundImageViewContainer = findViewById(R.id.container_user_background_picture);

        mUserAvatarImageViewTarget = new ImageViewTarget(mUserAvatarImageView, false, false);
        mUserBackgroundImageViewTarget = new ImageViewTarget(mUserBackgroundImageView, false, false);

        mUserAvatarImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUserAvatarClick(v);
            }
        });

        if (changeBackground != null) {
            Drawable changeBackgroundButtonBackground = mTintDrawableHelper.getControlDrawable(null,
                    ContextCompat.getColor(this,
                            R.color.user_profile_change_background_color),
                    null,
                    R.drawable.button_mtrl_am_alpha);

            ViewUtils.setBackground(changeBackground, changeBackgroundButtonBackground);
        }

        userBackgroundImageViewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUserBackgroundChangeClick(v);
            }
        });

        // In onCreate the views are usually not laid out yet, so extractViewWidth falls back to
        // layout params, a measure pass or the screen width.
        int avatarPictureWidthPx = extractViewWidth(mUserAvatarImageView);
        int backgroundPictureWidthPx = extractViewWidth(mUserBackgroundImageView);

        // The background request asks for half the width, for example 1081 px becomes
        // Math.round(540.5F) = 541.
        backgroundPictureWidthPx = Math.round((float)backgroundPictureWidthPx/2F);

        Uri avatarUri = userProfile.getPictureUri(avatarPictureWidthPx);
        Uri backgroundUri = userProfile.getBackgroundUri(backgroundPictureWidthPx);

        // The background is loaded without blur; a null URI from either getter simply leaves that
        // view as it is.
        loadAvatar(avatarUri);
        loadBackground(backgroundUri, false);

        titleTextView.setText(R.string.activity_title_social_settings);

        setSupportActionBar(toolbar);

        mTintDrawableHelper.setupToolbarBackgroundFromTheme(toolbar);
        mTintDrawableHelper.setupStatusBarBackgroundFromTheme(this);

        titleTextView.setTextColor(mTintDrawableHelper.getToolbarColorStateList());
        mDoneActionView.setTextColor(mTintDrawableHelper.getToolbarColorStateList());

        Drawable navigationDrawable = mTintDrawableHelper.getToolbarDrawable(R.drawable
                .abc_ic_ab_back_mtrl_am_alpha);

        toolbar.setNavigationIcon(navigationDrawable);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        VersionPresenter.setVersion((TextView)findViewById(R.id.text_view_version));

        // The listener is detached again in onDestroy so the fragment does not keep calling a
        // destroyed activity.
        setOnOptionValueChangeListenerToFragments(this);

        // Now it is time to update the UI...
        updateDoneButtonState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        /**
         * Keep only the lower 16 bits of the request code.
         */
        int originalRequestCode = requestCode & 0xFFFF;

        if (mSettingsHelper != null) {
            // The helper returns a non-null URI only when the result produced an image to show.
            Uri imageUri = mSettingsHelper.onActivityResult(this, originalRequestCode, resultCode, data);
            if (imageUri != null) {
                // The low four bits pick the target, using the same values 1 and 2 passed to
                // showTakePhotoDialog; for example 0x10001 masks to 0x0001 and then to 1, the
                // avatar.
                int orcMask = originalRequestCode & 0xF;
                switch (orcMask) {
                    case 1:
                        loadAvatar(imageUri);
                        // Only an avatar change refreshes the Done action; a background change
                        // does not.
                        updateDoneButtonState();
                        break;
                    case 2:
                        loadBackground(imageUri, false);
                        break;
                }
            }
        } else {
            Log.e(LOG_TAG, "SettingsHelper cannot be null at this point!");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the helper state lets onCreate take the profile from the bundle instead of from
        // the intent or the logged user.
        mSettingsHelper.saveToBundle(outState);
        outState.putBoolean(SAVED_INSTANCE_USES_DEFAULT_PROFILE, mUsesDefaultProfile);
        if (mIntentToLaunchWhenDone != null) {
            outState.putParcelable(EXTRA_INTENT_TO_LAUNCH_WHEN_DONE, mIntentToLaunchWhenDone);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setOnOptionValueChangeListenerToFragments(null);
        // Cleared so later callbacks see null; onActivityResult and updateDoneButtonState check
        // for this.
        mSettingsHelper = null;
    }


    /**
     * Width fallback chain: measured width, then a positive layout-params width (MATCH_PARENT and
     * WRAP_CONTENT are negative and skipped), then a measure pass bounded by the screen, then the
     * full screen width.
     */
    private int extractViewWidth(View v) {
        int result = v.getMeasuredWidth();
        if (result < 1) {
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            if (lp.width > 0) {
                result = lp.width;
            } else {
                DisplayMetrics displayMetrics = v.getContext()
                                                        .getResources()
                                                        .getDisplayMetrics();

                int screenWidth = displayMetrics.widthPixels;
                int screenHeight = displayMetrics.heightPixels;

                // AT_MOST lets the view report its preferred size up to the screen's dimensions.
                v.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST));

                result = v.getMeasuredWidth();
                // A view that still measures to zero, such as one with no content yet, gets the
                // screen width so the URI request has a usable size.
                if (result < 1) {
                    result = screenWidth;
                }
            }
        }
        return result;
    }

    /**
     * HIGH priority lets the avatar load ahead of other pending Picasso requests; a null URI is
     * ignored.
     */
    private void loadAvatar(Uri avatarUri) {
        if (avatarUri != null) {
            PicassoHttps.getInstance()
                    .load(avatarUri)
                    .priority(Picasso.Priority.HIGH)
                    .into(mUserAvatarImageViewTarget);
        }
    }

    /**
     * The blur transformation is applied only when requested; a null URI is ignored.
     */
    private void loadBackground(Uri backgroundUri, boolean blur) {
        if (backgroundUri != null) {
            RequestCreator requestCreator = PicassoHttps.getInstance()
                        .load(backgroundUri);

            if (blur) {
                requestCreator.transform(new BlurTransformation(getApplicationContext()));
            }

            requestCreator.into(mUserBackgroundImageViewTarget);
        }
    }

    /**
     * Does nothing when the fragment is not in the layout, so both attaching and detaching (null
     * listener) tolerate its absence.
     */
    private void setOnOptionValueChangeListenerToFragmentWithId(int optionFragmentId,
                                                                OptionsFragment.OnOptionValueChangeListener onOptionValueChangeListener) {
        OptionsFragment fragment = (OptionsFragment) getSupportFragmentManager()
                .findFragmentById(optionFragmentId);
        if (fragment != null) {
            fragment.setOnOptionValueChangeListener(onOptionValueChangeListener);
        }
    }

    private void setOnOptionValueChangeListenerToFragments(OptionsFragment.OnOptionValueChangeListener onOptionValueChangeListener) {
        setOnOptionValueChangeListenerToFragmentWithId(R.id.fragment_settings_personal,
                onOptionValueChangeListener);
    }

    /**
     * The helper applies the change first, so the Done check that follows sees the updated
     * profile.
     */
    @Override
    public void onOptionValueChanged(OptionsFragment optionsFragment,
                                     int index,
                                     Object oldValue,
                                     Object newValue) {
        mSettingsHelper.onOptionValueChanged(optionsFragment, index, oldValue, newValue);
        updateDoneButtonState();
    }

    /**
     * Returns the helper's answer as is, which tells the fragment whether the URI launch was
     * handled.
     */
    @Override
    public boolean onOptionValueLaunchUri(OptionsFragment optionsFragment,
                                          int index,
                                          Uri uri) {
        return mSettingsHelper.onOptionValueLaunchUri(optionsFragment, index, uri);
    }

    /**
     * Request value 1 marks the avatar; onActivityResult routes results with low bits 1 to
     * loadAvatar.
     */
    private void onUserAvatarClick(View view) {
        CharSequence title = getText(R.string
                .activity_settings_dialog_take_photo_title_add_avatar);
        mSettingsHelper.showTakePhotoDialog(this,
                title,
                1);
    }

    /**
     * Request value 2 marks the background; onActivityResult routes results with low bits 2 to
     * loadBackground.
     */
    private void onUserBackgroundChangeClick(View view) {
        CharSequence title = getText(R.string
                .activity_settings_dialog_take_photo_title_add_background);
        mSettingsHelper.showTakePhotoDialog(this,
                title,
                2);
    }

    /**
     * Despite the variable name, Done is shown only when a profile exists and reports its social
     * setup as complete, whatever was edited.
     */
    protected void updateDoneButtonState() {
        UserProfile userProfile = mSettingsHelper != null ? mSettingsHelper.getUserProfile() : null;

        boolean hasChanges = userProfile != null && userProfile.isSocialSetupComplete();


        if (mDoneActionView != null) {
            mDoneActionView.setVisibility(hasChanges ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Runs the upload off the main thread, and its result is a new UserProfile on success, the
     * thrown Throwable on failure, or null when there is no session or the upload returned
     * nothing.
     */
    private static final class ProfileUpdateTask extends AsyncTask<Void, Void, Object> {

        /**
         * Weak so a running upload does not keep a destroyed activity alive; results that arrive
         * after the activity is collected are dropped.
         */
        private final WeakReference<SocialSettingsActivity> mWeakActivity;

        private final Session mSession;

        private final UserProfile mUserProfile;

        private final ProgressDialog mProgressDialog;

        private ProfileUpdateTask(SocialSettingsActivity activity, Session session, UserProfile userProfile, ProgressDialog progressDialog) {
            mWeakActivity = new WeakReference<SocialSettingsActivity>(activity);
            mSession = session;
            mUserProfile = userProfile;
            mProgressDialog = progressDialog;
        }

        /**
         * Every Throwable from the upload or the local save is caught and returned, so failures
         * reach onPostExecute instead of crashing the worker thread.
         */
        protected Object doInBackground(Void... params) {
            Object rv = null;

            if (mSession != null) {
                try {
                    UserProfile newUserProfile = UserProfileSyncService
                            .forcedUploadOfUserProfile(mUserProfile);

                    if (newUserProfile != null) {
                        // Save the updated user profile to storage...
                        UserProfileManager.setLoggedUserProfile(newUserProfile);
                        rv = newUserProfile;
                    }

                } catch (Throwable t) {
                    rv = t;
                }
            }

            return rv;
        }

        @Override
        protected void onPostExecute(Object result) {
            if (mProgressDialog != null) {
                // Any failure while dismissing is ignored so the result is still handled.
                try { mProgressDialog.dismiss(); } catch (Throwable t) {}
            }


            // On success the activity returns the uploaded profile as its result, starts the
            // follow-up intent if present, and finishes.
            if (result instanceof UserProfile) {
                UserProfile userProfile = (UserProfile)result;

                SocialSettingsActivity activity = mWeakActivity.get();
                if (activity != null) {
                    Intent intent = new Intent();
                    /**
                     * Pass the parcelable object to the activity that has finished his work...
                     */
                    intent.putExtra(EXTRA_USER_PROFILE_TO_EDIT, (Parcelable) userProfile);
                    activity.setResult(Activity.RESULT_OK, intent);

                    // Start the intent that wishes to follow his profile editing
                    if (activity.mIntentToLaunchWhenDone != null) {
                        ActivityCompat.startActivity(activity, activity.mIntentToLaunchWhenDone, null);
                    }
                    activity.finish();
                }
            } else {
                SocialSettingsActivity activity = mWeakActivity.get();
                if (activity != null) {
                    // A null result, from a missing session or an empty upload response, shows the
                    // fixed "Unknown error" text; a Throwable shows its own message.
                    String errorMsg = result instanceof Throwable ?
                            ((Throwable)result).getMessage() : "Unknown error";
                    ToastUtils.makeErrorToast(activity.getApplicationContext(),
                                                         errorMsg,
                                                         Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
