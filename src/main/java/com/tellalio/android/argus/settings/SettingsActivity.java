package com.tellalio.android.argus.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.UserProfileRequest;
import com.tellalio.android.argus.authentication.AuthenticationActivity;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.deeplink.ParseDeepLinkActivity;
import com.tellalio.android.argus.fragments.OptionsFragment;
import com.tellalio.android.argus.rate.TechnicalSupportPresenter;
import com.tellalio.android.argus.secret_settings.SecretSettingsActivity;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.utils.ViewUtils;
import com.tellalio.android.argus.utils.exceptions.ExceptionHandlerResolver;
import com.tellalio.android.argus.utils.picasso.BlurTransformation;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.view.ImageViewTarget;
import com.tellalio.android.sleeptime.settings.SleepTimeSettingsActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

/**
 * Settings activity implementation.
 * The user profile to edit may be passed in the extra
 * SettingsActivity.EXTRA_USER_PROFILE_TO_EDIT.
 */
public class SettingsActivity extends AppCompatActivity
		implements
		OptionsFragment.OnOptionValueChangeListener,
		TechnicalSupportPresenter.Screen,
		TechnicalSupportPresenter.DialogStateListener,
		UserProfileRetriever.UserRetrieveListener
{
	private static final String LOG_TAG = SettingsActivity.class.getSimpleName();

	public static final String EXTRA_USER_PROFILE_TO_EDIT = "SettingsActivity:UserProfile";
	public static final String SUB_SETTINGS_EXTRA_USER_PROFILE_TO_EDIT = "SubSettingsActivity:UserProfile";
	private static final String SAVED_INSTANCE_USES_DEFAULT_PROFILE = "DefaultUserProfileUsed";

	private static final int ACTIVITY_REQUEST_CODE_SUB_SETTINGS = 1335;

	@Nullable
	private CheckInsSyncServiceBinder mCheckInsSyncServiceBinder;

	private ViewSwitcher mProgressSettingsSwitcher;
	private View technicalSupport;
	private Target mUserBackgroundImageViewTarget;
	private Target mUserAvatarImageViewTarget;
	private SettingsHelper mSettingsHelper;
	private UserProfileRetriever mUserProfileRetriever;
	/**
	 * Tied to the main looper, so the reset runnable and the click listener both touch the counter
	 * on the main thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private int mHiddenSettingsClickCounter = 0;

	/**
	 * Runnable that simply resets the mHiddenSettingsClickCounter value.
	 */
	private Runnable mHiddenSettingsResetClickCounterRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			mHiddenSettingsClickCounter = 0;
		}
	};

	/**
	 * Click listener used to detect if user has clicked 7 times to see
	 * the secret settings.
	 */
	private View.OnClickListener mHiddenSettingsClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			mHiddenSettingsClickCounter++;

			// If tapped less than 7 times, then reset after a 500 ms period.
			mHandler.removeCallbacksAndMessages(null);
			// Every tap first drops all pending callbacks on mHandler, which restarts the 500 ms
			// window. Taps must therefore each follow the previous one within 500 ms to reach 7. A
			// slower tap lets the reset run and counting starts again from 1.
			if(mHiddenSettingsClickCounter < 7)
			{
				mHandler.postDelayed(mHiddenSettingsResetClickCounterRunnable, 500);
			}
			else
			{
				// On the seventh tap the reset is posted rather than run directly, so the counter
				// returns to 0 on the next main-loop pass after the secret settings start.
				mHandler.post(mHiddenSettingsResetClickCounterRunnable);
				SecretSettingsActivity.start();
			}
		}
	};

	private ServiceConnection mServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName serviceComponentName, IBinder serviceBinder)
		{
			mCheckInsSyncServiceBinder = (CheckInsSyncServiceBinder)serviceBinder;
			// The profile may already have come from saved state, the intent or the logged-in
			// user. In that case the UI is built at once. Otherwise the profile is fetched from
			// the API before anything is built.
			if(mSettingsHelper.getUserProfile() != null)
			{
				mSettingsHelper.updateProfileWeight(mCheckInsSyncServiceBinder.getService());
				build();
				// Child 1 is the settings content and child 0 the progress view set in onCreate.
				// The switch happens only after build() has filled the fragments.
				mProgressSettingsSwitcher.setDisplayedChild(1);
			}
			else
			{
				API
						.getInstance()
						.asyncCallRequest(new UserProfileRequest(), new API.OnAPIAsyncResponse<UserProfile>()
						{
							@Override
							public void onAPIRequestSuccess(APIRequest<UserProfile> userProfileRequest, UserProfile userProfile)
							{
								if(mSettingsHelper == null)
								{
									return;
								}
								if(userProfile != null)
								{
									UserProfileManager.setLoggedUserProfile(userProfile);
									mSettingsHelper.setUserProfile(userProfile);
									CheckInsSyncService service = null;
									if(mCheckInsSyncServiceBinder != null)
									{
										service = mCheckInsSyncServiceBinder.getService();
									}
									// When no service is available, the weight update is skipped,
									// but the UI is still built and shown.
									if(service != null)
									{
										mSettingsHelper.updateProfileWeight(service);
									}
									build();
									mProgressSettingsSwitcher.setDisplayedChild(1);
								}
								else
								{
									// Display to the user, give up.
									ToastUtils.makeInfoToast(SettingsActivity.this, "Could not load user profile!",
											Toast.LENGTH_LONG).show();
									// Without a profile there is nothing to edit, so the screen
									// closes after the toast.
									finish();
								}
							}

							@Override
							public void onAPIRequestFailure(APIRequest<UserProfile> userProfileRequest, APIException failure)
							{
								Log.w(LOG_TAG, "Error while attempting to fetch user profile from the API", failure);
								ExceptionHandlerResolver.resolveApiFailure(SettingsActivity.this, userProfileRequest, failure, null);
								// A failed fetch also closes the screen, after the resolver has
								// handled the error.
								finish();
							}
						});
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName serviceComponentName)
		{

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		mSettingsHelper = new SettingsHelper(SettingsActivity.this);
		mUserProfileRetriever = new UserProfileRetriever(mSettingsHelper);
		mUserProfileRetriever.setRetrieveListener(this);

		// The sources are listed with the restored state first, then the launching intent's extra,
		// then the logged-in profile.
		mUserProfileRetriever.retrieve(
				UserProfileSources.from(savedInstanceState, SAVED_INSTANCE_USES_DEFAULT_PROFILE),
				UserProfileSources.from(getIntent(), EXTRA_USER_PROFILE_TO_EDIT),
				UserProfileSources.LOGGED
		);

		final TintDrawableHelper tintDrawableHelper = new TintDrawableHelper(this);

		View sleepTimeContainer = findViewById(R.id.container_sleep_time_settings);
		if (sleepTimeContainer != null) {
            sleepTimeContainer.setVisibility(View.VISIBLE);

			View setupSleepTimeAction = findViewById(R.id.action_setup_sleepTime);
			if (setupSleepTimeAction != null) {
				setupSleepTimeAction.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(SettingsActivity.this, SleepTimeSettingsActivity.class);
						// The sub-activity is expected to return the edited profile under the same
						// key. onActivityResult reads it back from there.
						intent.putExtra(SUB_SETTINGS_EXTRA_USER_PROFILE_TO_EDIT, (Parcelable) mSettingsHelper.getUserProfile());
						startActivityForResult(intent, ACTIVITY_REQUEST_CODE_SUB_SETTINGS);
					}
				});

				ImageButton goToSleepTimeButton = (ImageButton) setupSleepTimeAction.findViewById(R.id.image_button_go_to_sleep_time);
				if (goToSleepTimeButton != null) {
					Drawable drawable = tintDrawableHelper.getControlDrawable(null, null, null, R.drawable.button_go_to_mtrl_am_alpha);
					goToSleepTimeButton.setImageDrawable(drawable);
				}
			}
        }

		// Handle user credentials by displaying to the user a sign in action or a sign out action
		// based on the user owning credentials or not.
		final Session session = SessionController.getDefaultSession();

		final View signInAction = findViewById(R.id.action_sign_in);
		if (signInAction != null)
		{
			if (session == null)
			{
				signInAction.setVisibility(View.VISIBLE);
				signInAction.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						AuthenticationActivity.start(SettingsActivity.this);
					}
				});
			}
			else
			{
				signInAction.setVisibility(View.GONE);
			}
		}

		final View signOutAction = findViewById(R.id.action_sign_out);
		if (signOutAction != null)
		{
			if (session != null)
			{
				signOutAction.setVisibility(View.VISIBLE);
				signOutAction.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View view)
					{
						// Create the deep link application signout uri from URI_SIGN_OUT and append
						// one query parameter with the key "userid" having as the value the current userid.
						final Session session = SessionController.getDefaultSession();
						// The session is read again at click time, so the uri carries the current
						// user id. With no session it falls back to the bare sign-out uri.
						final Uri signOutUri = session != null
								? DeepLinkUtils.URI_SIGN_OUT.buildUpon().appendQueryParameter("userid", session.getUserId()).build()
								: DeepLinkUtils.URI_SIGN_OUT;

						// Create a dialog asking the user to confirm signing out.
						final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext());
						alertDialogBuilder.setTitle(R.string.dialog_sign_out_title);
						alertDialogBuilder.setMessage(R.string.dialog_sign_out_message);
						alertDialogBuilder.setPositiveButton(R.string.action_sign_out, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int which)
							{
								// Simply launch a deep link activity with the right data uri.
								ParseDeepLinkActivity.launchDeepLinkActivity(SettingsActivity.this, signOutUri);
							}
						});
						alertDialogBuilder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								/* Do nothing, just dismiss dialog by default action. */
							}
						});
						final AlertDialog dialog = alertDialogBuilder.create();
						dialog.show();
					}
				});
			}
			else
			{
				signOutAction.setVisibility(View.GONE);
			}
		}

		technicalSupport = findViewById(R.id.action_technical_support);
		if (technicalSupport != null)
		{
			setTechnicalSupportEnabled(true);
			technicalSupport.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					TechnicalSupportPresenter technicalSupportPresenter = new TechnicalSupportPresenter();
					technicalSupportPresenter.setDialogStateListener(SettingsActivity.this);
					technicalSupportPresenter.open(SettingsActivity.this, null);
				}
			});
		}

		final EditText fullNameEditText = (EditText)findViewById(R.id.edit_text_user_full_name);
		final EditText quoteEditText = (EditText)findViewById(R.id.edit_text_user_quote);
		if (fullNameEditText != null) {
			Drawable drawable = tintDrawableHelper.getControlDrawable(null, null, null, R.drawable.edit_text_no_undersign_when_no_focus_mtrl_alpha);
			ViewUtils.setBackground(fullNameEditText, drawable);
		}
		if (quoteEditText != null) {
			Drawable drawable = tintDrawableHelper.getControlDrawable(null, null, null, R.drawable.edit_text_no_undersign_when_no_focus_mtrl_alpha);
			ViewUtils.setBackground(quoteEditText, drawable);
		}

		final TextView toolbarTitleView = (TextView)findViewById(R.id.toolbar_text_view_title);
		final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar_main);
		final Button changeBackground = (Button)findViewById(R.id.button_change_background);
		final ImageView userAvatarImageView = (ImageView)findViewById(R.id.image_view_user_details_avatar);
		final ImageView userBackgroundImageView = (ImageView)findViewById(R.id.image_view_user_details_background);
		final View backgroundPictureSetAction = findViewById(R.id.container_user_background_picture);
		mProgressSettingsSwitcher = (ViewSwitcher)findViewById(R.id.view_switcher_progress_settings);

		mUserAvatarImageViewTarget = new ImageViewTarget(userAvatarImageView, false, false);
		mUserBackgroundImageViewTarget = new ImageViewTarget(userBackgroundImageView, false, false);

		userAvatarImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onUserAvatarClick();
			}
		});

		if (changeBackground != null)
		{
			Drawable drawable = tintDrawableHelper.getControlDrawable(
					null, ContextCompat.getColor(this, R.color.user_profile_change_background_color), null, R.drawable.button_mtrl_am_alpha);
			ViewUtils.setBackground(changeBackground, drawable);
		}

		backgroundPictureSetAction.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onUserBackgroundChangeClick();
			}
		});

		// Setup the toolbar.
		toolbarTitleView.setText(R.string.activity_title_settings);
		setSupportActionBar(toolbar);

		// Setup the activity back key, or menu.
		//noinspection ConstantConditions
		tintDrawableHelper.setupToolbarBackgroundFromTheme(toolbar);
		tintDrawableHelper.setupStatusBarBackgroundFromTheme(this);
		toolbarTitleView.setTextColor(tintDrawableHelper.getToolbarColorStateList());
		Drawable drawable = tintDrawableHelper.getControlDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		toolbar.setNavigationIcon(drawable);
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The profile is saved before leaving through the toolbar back action.
				synchronizeProfile();
				onBackPressed();
			}
		});

		// Setup the version text view.
		VersionPresenter.setVersion((TextView)findViewById(R.id.text_view_version));

		// Tapping the logo repeatedly opens the secret settings.
		ImageView imageView = (ImageView)findViewById(R.id.image_view_tellalio_logo);
		if (imageView != null)
		{
			imageView.setOnClickListener(mHiddenSettingsClickListener);
			imageView.setEnabled(true);
			imageView.setClickable(true);
		}


		// Register this listener onto all option fragments.
		setOnOptionValueChangeListenerToFragments(this);

		// Apply visibility alpha animations when settings are loaded.
		mProgressSettingsSwitcher.setDisplayedChild(0);
		AlphaAnimation in = new AlphaAnimation(0, 1);
		AlphaAnimation out = new AlphaAnimation(1, 0);
		in.setDuration(300);
		out.setDuration(300);
		mProgressSettingsSwitcher.setInAnimation(in);
		mProgressSettingsSwitcher.setOutAnimation(out);


		// Bind to the sync service and retrieve additional information from it.
		Intent intent = new Intent(this, CheckInsSyncService.class);
		// BIND_AUTO_CREATE starts the service if it is not running. BIND_ABOVE_CLIENT and
		// BIND_IMPORTANT raise its priority relative to this activity.
		int flags = Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT | Context.BIND_IMPORTANT;
		bindService(intent, mServiceConnection, flags);
	}

	private void synchronizeProfile()
	{
		// First fetch values from controls and put them in the profile itself.
		if(mUserProfileRetriever.hasUserProfile())
		{
			mUserProfileRetriever.trySaveProfile(this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only the lower 16 bits carry the request code.
		requestCode &= 0xFFFF;

		// The mask strips a fragment index from the upper 16 bits. For example, 0x00020537 becomes
		// 0x537, which is 1335, and only then matches ACTIVITY_REQUEST_CODE_SUB_SETTINGS.
		if(requestCode == ACTIVITY_REQUEST_CODE_SUB_SETTINGS && resultCode == RESULT_OK)
		{
			// The user profile has been set on the intent returned by the settings sub activity.
			UserProfile userProfile = data.getParcelableExtra(SUB_SETTINGS_EXTRA_USER_PROFILE_TO_EDIT);
			if(userProfile == null)
			{
				// Logically this cannot happen, just log it with a stack trace.
				Log.w(LOG_TAG, "UserProfile returned by sub settings activity is null when result has been setup to OK!",
						new RuntimeException("UserProfile returned by sub settings activity is null when result has been setup to OK!"));
			}
			else if(mSettingsHelper != null)
			{
				// Applies everything by just setting the profile.
				mSettingsHelper.setUserProfile(userProfile);
			}
		}

		// mSettingsHelper is set to null in onDestroy, so a result that arrives late must not
		// touch it.
		if(mSettingsHelper != null)
		{
			// This runs for every result, including the sub-settings one handled above. Only a
			// non-null picture uri leads to an image load.
			Uri pictureUri = mSettingsHelper.onActivityResult(this, requestCode, resultCode, data);
			if (pictureUri != null)
			{
				// The lowest 4 bits carry the image type: 1 for avatar, 2 for background.
				int outputType = requestCode & 0xF;
				switch (outputType)
				{
					case 1:
						loadAvatar(pictureUri);
						break;
					case 2:
						loadBackground(pictureUri, false);
						break;
				}
			}
		}
		else
		{
			Log.e(LOG_TAG, "SettingsHelper cannot be null at this point!");
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (mCheckInsSyncServiceBinder != null)
		{
			// The binder is null until the service connects, so on the first resume the weight
			// comes from build() in onServiceConnected instead. Later resumes refresh the weight,
			// for example after returning from another screen.
			mSettingsHelper.updateProfileWeight(mCheckInsSyncServiceBinder.getService());

			SettingsFragment settingFragment = getFragmentById(R.id.fragment_settings_personal);
			if (settingFragment != null)
			{
				mSettingsHelper.addWeight(settingFragment);
			}
		}

		// Resuming always re-enables the support action, whatever state the dialog callbacks left
		// it in.
		setTechnicalSupportEnabled(true);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Put the current user profile in the saved instance state.
		mSettingsHelper.saveToBundle(outState);

		// Set that we no longer use the default profile.
		outState.putBoolean(SAVED_INSTANCE_USES_DEFAULT_PROFILE, false);
	}

	@Override
	protected void onStop()
	{
		// Ensure synchronization of the profile.
		if (isFinishing())
		{
			synchronizeProfile();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		// The fragments stop calling back into this activity before the helpers are cleared below.
		setOnOptionValueChangeListenerToFragments(null);
		// This pairs with the bindService call in onCreate and runs on every destroy.
		unbindService(mServiceConnection);
		super.onDestroy();
		// These are cleared after super.onDestroy. Later callbacks such as onActivityResult must
		// null-check mSettingsHelper.
		mUserProfileRetriever = null;
		mSettingsHelper = null;
	}

	/**
	 * Utility method to extract a view's width.
	 * @param view the view to extract the width from.
	 **/
	private int extractViewWidth(View view)
	{
		int width = view.getMeasuredWidth();
		// Layout may not have run yet when the profile arrives, so the measured width can still be
		// 0.
		if (width < 1)
		{
			// Use the view's layout width if that is greater than zero, else measure
			// against the screen size and if that fails too use the screen width.
			ViewGroup.LayoutParams params = view.getLayoutParams();
			// MATCH_PARENT (-1) and WRAP_CONTENT (-2) fail this test, so only a fixed pixel width
			// is used directly.
			if (params.width > 0)
			{
				width = params.width;
			}
			else
			{
				Context context = view.getContext();
				DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
				int screenWidth = displayMetrics.widthPixels;
				int screenHeight = displayMetrics.heightPixels;

				// Ask the view to measure using the screen width and height as the upper bound.
				int widthSpecBase = View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST);
				int heightSpecBase = View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST);
				view.measure(widthSpecBase, heightSpecBase);
				width = view.getMeasuredWidth();
				if (width < 1)
				{
					// The result is at least 1 whenever the screen width is, so the picture uri is
					// never requested for width 0.
					width = screenWidth;
				}
			}
		}
		return width;
	}

	/**
	 * Loads the image at the specified uri into the avatar view.
	 * @param uri the uri to fetch the avatar from.
	 **/
	private void loadAvatar(@Nullable Uri uri)
	{
		if (uri != null)
		{
			PicassoHttps.getInstance()
					.load(uri)
					.priority(Picasso.Priority.HIGH)
					.into(mUserAvatarImageViewTarget);
		}
	}

	/**
	 * Loads the image at the specified uri into the background view.
	 * @param uri the uri to fetch the background from.
	 * @param blur if the background blurring transformation is applied.
	 **/
	private void loadBackground(@Nullable Uri uri, boolean blur)
	{
		if (uri != null)
		{
			final RequestCreator creator = PicassoHttps.getInstance().load(uri);
			if(blur)
			{
				// Blurring is applied only when requested, and both callers here pass false.
				creator.transform(new BlurTransformation(getApplicationContext()));
			}
			creator.into(mUserBackgroundImageViewTarget);
		}
	}

	/**
	 * Method that tries to build the ui from the user profile values.
	 */
	protected void build()
	{
		// Update the values in the UI to the profile values if any is available.
		SettingsFragment optionsFragment = getFragmentById(R.id.fragment_settings_personal);
		if (optionsFragment != null)
		{
			mSettingsHelper.addEmail(optionsFragment);
			mSettingsHelper.addWeight(optionsFragment);
			mSettingsHelper.addHeight(optionsFragment);
			mSettingsHelper.addBirthDay(optionsFragment);
			mSettingsHelper.addGender(optionsFragment);
		}
		optionsFragment = getFragmentById(R.id.fragment_settings_units);
		if (optionsFragment != null)
		{
			mSettingsHelper.addUnits(optionsFragment);
		}
		optionsFragment = getFragmentById(R.id.fragment_settings_advanced);
		if (optionsFragment != null)
		{
			mSettingsHelper.addSaveToPhotoGallery(optionsFragment);
			mSettingsHelper.addLocationClientType(optionsFragment);
		}
	}

	@Nullable
	private SettingsFragment getFragmentById(@IdRes int id)
	{
		// Every id passed here must host a SettingsFragment, or the cast throws.
		return (SettingsFragment)getSupportFragmentManager().findFragmentById(id);
	}

	/**
	 * Proxy method that simply obtains the fragment and sets the listener on it if it is not null.
	 * @param fragmentId the resource identifier of the fragment to set the listener on.
	 * @param listener the instance of the listener to set.
	 */
	private void setOnOptionValueChangeListenerToFragmentWithId(
			int fragmentId,
			OptionsFragment.OnOptionValueChangeListener listener)
	{
		OptionsFragment fragment = (OptionsFragment)getSupportFragmentManager().findFragmentById(
				fragmentId);
		// Missing fragments are skipped, so passing null from onDestroy clears only the listeners
		// that exist.
		if (fragment != null)
		{
			fragment.setOnOptionValueChangeListener(listener);
		}
	}

	private void setOnOptionValueChangeListenerToFragments(OptionsFragment.OnOptionValueChangeListener listener)
	{
		setOnOptionValueChangeListenerToFragmentWithId(R.id.fragment_settings_personal, listener);
		setOnOptionValueChangeListenerToFragmentWithId(R.id.fragment_settings_units, listener);
		setOnOptionValueChangeListenerToFragmentWithId(R.id.fragment_settings_advanced, listener);
	}

	@Override
	public void onOptionValueChanged(OptionsFragment optionsFragment, int option, Object oldValue, Object newValue)
	{
		// First notify the settings helper to process the information.
		mSettingsHelper.onOptionValueChanged(optionsFragment, option, oldValue, newValue);

		// Execute here the things that are specific to the activity, such as updating the
		// layout for example.
		switch (option)
		{
			// Units option: value 0 means imperial, anything else metric.
			case 16:
				// A null or non-zero value counts as metric and only 0 as imperial. The rebuild
				// runs only when the mapped type changes, so a change between two non-zero values
				// does nothing here.
				UnitsType oldUnitsType = oldValue == null || ((Number)oldValue).intValue() != 0 ?
						UnitsType.METRIC : UnitsType.IMPERIAL;
				UnitsType newUnitsType = newValue == null || ((Number)newValue).intValue() != 0 ?
						UnitsType.METRIC : UnitsType.IMPERIAL;
				if (oldUnitsType != newUnitsType)
				{
					rebuildUnits();
				}
				break;
		}
	}

	@Override
	public boolean onOptionValueLaunchUri(OptionsFragment optionFragment, int option, Uri uri)
	{
		return mSettingsHelper.onOptionValueLaunchUri(optionFragment, option, uri);
	}

	/**
	 * This is a handler used when the user clicks on the avatar view to change it.
	 * This will show a take photo dialog, then the dialog will
	 * perform the actual flow.
	 */
	private void onUserAvatarClick()
	{
		final CharSequence title = getText(R.string.activity_settings_dialog_take_photo_title_add_avatar);
		mSettingsHelper.showTakePhotoDialog(this, title, 1);
	}

	/**
	 * This is a handler used when the user clicks on the change photo action view to
	 * change its background.
	 * This will show a take photo dialog, then the dialog will
	 * perform the actual flow.
	 */
	private void onUserBackgroundChangeClick()
	{
		final CharSequence title = getText(R.string.activity_settings_dialog_take_photo_title_add_background);
		mSettingsHelper.showTakePhotoDialog(this, title, 2);
	}

	/**
	 * A units change only affects how weight and height are shown, so only those two are re-added.
	 */
	private void rebuildUnits()
	{
		// So we need to update the height and weight control values to the right values.
		SettingsFragment optionsFragment = getFragmentById(R.id.fragment_settings_personal);
		if (optionsFragment != null)
		{
			mSettingsHelper.addWeight(optionsFragment);
			mSettingsHelper.addHeight(optionsFragment);

		}
	}

	/**
	 * Enables or disables the technical support action.
	 *
	 * @param enabled {@code true} if is enabled and {@code false} otherwise.
	 */
	private void setTechnicalSupportEnabled(boolean enabled)
	{
		if (technicalSupport != null)
		{
			// The enabled state is kept as a Boolean tag on the view and applied to the view itself.
			technicalSupport.setTag(enabled);
			technicalSupport.setEnabled(enabled);
		}
	}

	@Override
	public Activity getActivity()
	{
		return this;
	}

	@Override
	public void onTechnicalSupportDialogShow()
	{
		// The tag is false while the support dialog is open and true again once it is dismissed.
		setTechnicalSupportEnabled(false);
	}

	@Override
	public void onTechnicalSupportDialogDismiss()
	{
		setTechnicalSupportEnabled(true);
	}

	@Override
	public void onRetrieved(@NonNull UserProfile userProfile) {
		// Retrieval can finish after the activity has started finishing, and then the views are
		// not touched.
		if (!ContextUtils.isGoneOrFinishing(this)) {
			final EditText fullNameEditText = (EditText)findViewById(R.id.edit_text_user_full_name);
			final EditText quoteEditText = (EditText)findViewById(R.id.edit_text_user_quote);
			mSettingsHelper.setUserFullNameEditText(fullNameEditText);
			mSettingsHelper.setUserQuoteEditText(quoteEditText);

			ImageView userAvatarImageView = (ImageView)findViewById(R.id.image_view_user_details_avatar);
			ImageView userBackgroundImageView = (ImageView)findViewById(R.id.image_view_user_details_background);
			int userAvatarViewWidth = extractViewWidth(userAvatarImageView);
			int userBackgroundViewWidth = extractViewWidth(userBackgroundImageView);

			// The profile is read back from the helper rather than taken from the argument.
			UserProfile setProfile = mSettingsHelper.getUserProfile();
			Uri uriAvatar = setProfile.getPictureUri(userAvatarViewWidth);
			// The background is requested at half the view width. For example, 1080 px gives 540
			// and 1081 px gives round(540.5) = 541.
			Uri uriBackground = setProfile.getBackgroundUri(Math.round(userBackgroundViewWidth / 2.f));

			// Display the avatar and background images.
			loadAvatar(uriAvatar);
			loadBackground(uriBackground, false);
		}
	}
}
