/*
 * Runs the sign-in screen. E-mail sign-in and sign-up happen in fragments that report through the
 * listener callbacks, while this activity drives Facebook and Google sign-in itself. For Facebook,
 * onCreate prepares the active Session with a silent callback. The button then opens it with
 * mLoginStatusCallback, and that callback passes the access token to a FacebookSignRequest. For
 * Google, a permission check leads to GoogleApiClient.connect. onConnected then starts
 * TokenDownloadTask, whose token becomes a GooglePlusSignRequest, and connection failures are
 * resolved according to mSignInProgress. Every successful path ends in SignInHandler.finishSignIn.
 * The tab, sign-up page, waiting, Facebook-login, Google-progress and skip flags are saved and
 * restored across recreation.
 */
package com.tellalio.android.argus.authentication;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;
import android.widget.ViewAnimator;
import android.widget.ViewSwitcher;

import com.tellalio.android.argus.FirstTimeLaunchController;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.FacebookSignRequest;
import com.tellalio.android.argus.api.request.GooglePlusSignRequest;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.permissions.IfGrantedThen;
import com.tellalio.android.argus.permissions.IfNotGrantedThen;
import com.tellalio.android.argus.permissions.Permission;
import com.tellalio.android.argus.permissions.PermissionsHandler;
import com.tellalio.android.argus.secret_settings.SecretSettingsActivity;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.FacebookAppIdProvider;
import com.tellalio.android.argus.utils.KeyboardUtils;
import com.tellalio.android.argus.utils.KeyguardUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.utils.ViewUtils;
import com.tellalio.android.argus.utils.WindowUtils;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import hell.layouts.CheckablesGroup;
import hell.views.Checkable;

import java.util.Arrays;

import junit.framework.Assert;

public class AuthenticationActivity extends AppCompatActivity implements SignInFragment.Listener, SignUpFragment.Listener, CheckablesGroup.OnItemCheckedChangeListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Extra key set by start() for Params.ALLOW_SKIP. onSaveInstanceState reuses it as the bundle
     * key, so the flag survives recreation without the intent being read again.
     */
    public static final String INTENT_EXTRA_ALLOW_SKIP = "AuthenticationActivity:AllowSkip";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; each key must match on
     * both sides or the value falls back to its default.
     */
    private static final String SAVED_INSTANCE_WAITS_FOR_RESPONSE = "WAITS FOR RESPONSE";
    private static final String SAVED_INSTANCE_SIGN_UP_DUMMY_VIEW_SWITCHER_INDEX = "SIGN UP DUMMY VIEW SWITCHER INDEX";
    private static final String SAVED_INSTANCE_INCLUDE_FACEBOOK_LOGIN_STATUS_CALLBACK = "INCLUDE LOGIN STATUS CALLBACK";
    private static final String SAVED_INSTANCE_GOOGLE_PROGRESS = "sign_in_progress";
    private static final String LOG_TAG = "AuthenticationActivity";
    /**
     * Shared-preferences key under which SharedPreferencesTokenCachingStrategy keeps the Facebook
     * token, so onCreate can find a token cached on an earlier launch.
     */
    private static final String FACEBOOK_BUNDLE_KEY_TOKEN = "com.facebook:token";
    /**
     * Milliseconds each slide-in animation of the panel container and toolbar lasts.
     */
    private static final long POST_SPLASH_SCREEN_ANIMATION_DURATION = 500;
    /**
     * Milliseconds after a first-time onCreate before the panel and toolbar slide in.
     */
    private static final long SPLASH_SCREEN_DELAY = 500;
    /**
     * Request code for Google resolution intents and the Play services error dialog.
     * onActivityResult sends every other request code to the Facebook session.
     */
    private static final int RC_SIGN_IN = 0;
    /**
     * Values of mSignInProgress. DEFAULT means no Google sign-in was asked for, so failures are
     * only stored. SIGN_IN means the user asked, so failures are resolved. IN_PROGRESS means a
     * resolution intent is running, so further failures are ignored.
     */
    private static final int STATE_DEFAULT = 0;
    private static final int STATE_SIGN_IN = 1;
    private static final int STATE_IN_PROGRESS = 2;

    //region Facebook
    private static final String[] FACEBOOK_PERMISSIONS = {"email", "public_profile"};
    //endregion
    private int mSignInProgress;
    /**
     * Latest resolution taken from onConnectionFailed. When it is null, resolveSignInError shows
     * an error dialog instead of launching an intent.
     */
    private PendingIntent mSignInIntent;
    /**
     * Error code stored together with mSignInIntent; createErrorDialog uses it to choose between
     * the Play services dialog and a plain message.
     */
    private int mSignInError;
    /**
     * Client taken from the GooglePlusUtils singleton after it was built with this activity as
     * both connection callback and failure listener.
     */
    private GoogleApiClient mGoogleApiClient;

    //region Facebook
    private Session.StatusCallback mSilentStatusCallback;
    /**
     * Attached only while a user-started Facebook login is pending; it removes itself once the
     * session opens or the login fails.
     */
    private Session.StatusCallback mLoginStatusCallback;
    /**
     * True from the moment the Facebook button opens a session until mLoginStatusCallback
     * finishes. It is saved so that a recreated activity attaches the callback again.
     */
    private boolean mIncludeLoginStatusCallback;
    private TokenCachingStrategy mTokenCachingStrategy;
    //endregion
    private ViewGroup mContainerSignInWithFacebook;
    private ViewGroup mRootView;
    private ViewGroup mSlideInContainer;
    private ViewAnimator mAuthenticationTabsViewAnimator;
    private CheckablesGroup mAuthenticationTabsController;
    /**
     * Child 1 holds the e-mail input that gets the keyboard after the dummy sign-up action is
     * tapped; child 0 is shown at first and again after a back press.
     */
    private ViewSwitcher mSignUpDummyViewSwitcher;
    /**
     * Shared by the Facebook, Google and fragment success paths. Each setCallback replaces the
     * previous callback, so only the latest social sign-in receives results. onDestroy sets it to
     * null, and the fragment success callbacks create it again when needed.
     */
    private SignInHandler mSignInHandler;
    /**
     * Mirrors the child shown by mSignUpDummyViewSwitcher so it can be saved; it is 0 on a first
     * launch.
     */
    private int mSignUpDummyViewSwitcherIndex;
    /**
     * Set while onCheckedChanged updates the tabs, so a nested call during that update returns
     * without doing anything.
     */
    private boolean mIgnorePageChange;

    /**
     * True between a fragment's begin callback and its cancel, failure or success callback. While
     * it is true the root view is disabled.
     */
    private boolean mWaitsForResponse;
    private boolean mAllowSkip;
    private View mArgusTextview;
    /**
     * Google-path progress dialog, replaced by showGoogleLoginProgressDialog. The Facebook path
     * keeps its dialog in a local variable of the same name, so this field never refers to it.
     */
    private ProgressDialog ringProgressDialog;

    /**
     * Value used for building hidden settings.
     * If mArgusTextview click count reaches a certain value (7 at the moment), SecretSettingsActivity should be shown.
     */
    private int mHiddenSettingsClickCounter = 0;

    /**
     * Handler used for building hidden settings.
     * It is used to post in the future a runnable used for resetting mHiddenSettingsClickCounter.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Runnable used for building hidden settings.
     * It is posted into the Handler(mHandler) that resets mHiddenSettingsClickCounter value.
     */
    private Runnable mHiddenSettingsResetClickCounterRunnable = new Runnable() {
        @Override
        public void run() {
            mHiddenSettingsClickCounter = 0;
        }
    };

    /**
     *  Click listener for mArgusTextview.
     */
    private View.OnClickListener mHiddenSettingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps count only if each comes within 200 ms of the previous one. For example, taps
            // every 150 ms reach 7 on the seventh tap, but a 250 ms pause lets the reset run and
            // the count starts from 0 again.
            mHiddenSettingsClickCounter++;
            // Drops the pending reset; mHandler is used only by this listener, so the reset
            // runnable is all it can hold.
            mHandler.removeCallbacksAndMessages(null);
            if(mHiddenSettingsClickCounter < 7) {
                mHandler.postDelayed(mHiddenSettingsResetClickCounterRunnable, 200);
            } else {
                // On the seventh tap the counter is reset right away and the hidden settings
                // screen is started.
                mHandler.post(mHiddenSettingsResetClickCounterRunnable);
                SecretSettingsActivity.start();
            }
        }
    };

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Keyguard flags are added when the window attaches and cleared when it detaches, so they
        // apply only while this screen is on screen.
        WindowUtils.addKeyguardFlags(getWindow());
    }

    @Override
    public void onDetachedFromWindow() {
        WindowUtils.clearKeyguardFlags(getWindow());

        super.onDetachedFromWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only logs. It is attached to sessions restored or built in onCreate, which lets
        // cached-token opens happen without affecting the UI.
        mSilentStatusCallback = new Session.StatusCallback() {

            @Override
            public void call(final Session session,
                             final SessionState state, final Exception exception) {
                Log.i(LOG_TAG, "Silent session callback: " + session + " " + state, exception);
            }
        };
        mLoginStatusCallback = new Session.StatusCallback() {

            @Override
            public void call(final Session session,
                             final SessionState state, final Exception exception) {
                // OPENED and OPENED_TOKEN_UPDATED end the login, CLOSED_LOGIN_FAILED ends it with a
                // message. Any other state is ignored and the callback stays attached.
                boolean done = false;
                if (state == SessionState.OPENED) {
                    Log.d(LOG_TAG, "Session opened!");
                    done = true;
                } else if (state == SessionState.OPENED_TOKEN_UPDATED) {
                    Log.d(LOG_TAG, "Access token updated");
                    done = true;
                }
                if (done) {
                    // The callback is removed before signing in, so a later state change such as a
                    // token refresh cannot start a second sign-in into the server.
                    session.removeCallback(this);
                    mIncludeLoginStatusCallback = false;
                    signInIntoArgusUsingFacebookSession(session);
                } else if (state == SessionState.CLOSED_LOGIN_FAILED) {
                    session.removeCallback(this);
                    mIncludeLoginStatusCallback = false;
                    // Re-enables the Facebook button that onSignInWithFacebook disabled before
                    // opening the session.
                    findViewById(R.id.action_sign_in_with_facebook).setEnabled(true);
                    ToastUtils.makeErrorToast(AuthenticationActivity.this, getText(R.string.error_facebook_sign_in_failed), Toast.LENGTH_LONG).show();
                }
            }
        };
        // Keeps the Facebook token in shared preferences under FACEBOOK_BUNDLE_KEY_TOKEN; both
        // restoreSession and the Session.Builder below use it.
        mTokenCachingStrategy =
                new SharedPreferencesTokenCachingStrategy(
                        getApplicationContext(), FACEBOOK_BUNDLE_KEY_TOKEN);

        super.onCreate(savedInstanceState);

        mSignInHandler = new SignInHandler();

        // False on a first launch. After recreation it is true only if a user-started Facebook
        // login was still pending when the state was saved.
        mIncludeLoginStatusCallback = savedInstanceState != null && savedInstanceState.getBoolean(SAVED_INSTANCE_INCLUDE_FACEBOOK_LOGIN_STATUS_CALLBACK, false);

        Intent intent = getIntent();
        // On a first launch the flag is true only when the intent carries the extra with the value
        // true. After recreation the saved bundle decides and the intent is ignored.
        mAllowSkip = savedInstanceState != null ?
                savedInstanceState.getBoolean(INTENT_EXTRA_ALLOW_SKIP, false)
                : intent != null && intent.hasExtra(INTENT_EXTRA_ALLOW_SKIP) && intent.getBooleanExtra(INTENT_EXTRA_ALLOW_SKIP, false);

        // If there is no active Facebook session, restore it from the saved state
        // or create a new one from the cached token information.
        Session session = Session.getActiveSession();
        if (session == null)  {
            if (savedInstanceState != null) {
                // Rebuilds the session from the saved bundle; the builder below runs only when
                // this yields nothing.
                session = Session.restoreSession(
                        this, mTokenCachingStrategy, mSilentStatusCallback, savedInstanceState);
            }

            if (session == null) {
                // Create the session object with a silent status callback but don't open it yet
                session = new Session.Builder(this)
                        .setApplicationId(FacebookAppIdProvider.getFacebookAppId(this))
                        .setTokenCachingStrategy(mTokenCachingStrategy)
                        .build();
                session.addCallback(mSilentStatusCallback);
            }
            Session.setActiveSession(session);
            // A cached token is loaded: open the session so the token can be used
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(this).setCallback(mSilentStatusCallback));
            }
        }
        if (session != null && mIncludeLoginStatusCallback) {
            // Attach mLoginStatusCallback if we may need it, it is
            // removed from the status callbacks after it's used
            session.addCallback(mLoginStatusCallback);
        }

        if (savedInstanceState != null) {
            // Restores the Google state, so a recreated activity keeps resolving errors
            // (STATE_SIGN_IN) or keeps ignoring them while a resolution runs (STATE_IN_PROGRESS).
            mSignInProgress = savedInstanceState.getInt(SAVED_INSTANCE_GOOGLE_PROGRESS, STATE_DEFAULT);
        }

        setContentView(R.layout.activity_authentication);

        TintDrawableHelper tintDrawableHelper = new TintDrawableHelper(this);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);

        Button skipButton = (Button) findViewById(R.id.action_skip);
        if (skipButton != null) {
            int color = getResources().getColor(android.R.color.black);

            ColorStateList colorStateList = tintDrawableHelper.getToolbarColorStateList(null, null, color);
            skipButton.setTextColor(colorStateList);
            Drawable drawable = tintDrawableHelper.getToolbarDrawable(null, null, color, R.drawable.button_go_to_mtrl_am_alpha, PorterDuff.Mode.SRC_IN);
            skipButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            // The skip button exists only for launches with Params.ALLOW_SKIP.
            skipButton.setVisibility(mAllowSkip ? View.VISIBLE : View.GONE);
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Calls the superclass back handling directly, which bypasses this class's
                    // onBackPressed and its tab and sign-up steps. Skip therefore always leaves
                    // the screen, then records a later reminder.
                    AuthenticationActivity.super.onBackPressed();
                    new FirstTimeLaunchController(AuthenticationActivity.this).remindMeLater();
                }
            });
        }

        tintDrawableHelper.setupStatusBarBackgroundFromTheme(this);

        if (toolbar != null) {
            tintDrawableHelper.setupToolbarBackgroundFromTheme(toolbar);
            // On a first launch the toolbar stays hidden until the delayed splash runnable slides
            // it in. After recreation it appears at once when skipping is allowed.
            toolbar.setVisibility(savedInstanceState == null || !mAllowSkip ? View.GONE : View.VISIBLE);
        }

        GooglePlusUtils googlePlusUtils = GooglePlusUtils.getInstance();
        // This activity is passed as both the connection callbacks and the failure listener, so
        // onConnected, onConnectionSuspended and onConnectionFailed all land here.
        googlePlusUtils.buildGoogleApiClient(this, this, this);
        mGoogleApiClient = googlePlusUtils.getGoogleApiClient();
        mSignUpDummyViewSwitcherIndex = savedInstanceState != null ? savedInstanceState.getInt(SAVED_INSTANCE_SIGN_UP_DUMMY_VIEW_SWITCHER_INDEX, 0) : 0;
        mRootView = (ViewGroup) findViewById(R.id.root_view_authentication);
        mSlideInContainer = (ViewGroup) findViewById(R.id.container_authentication);
        mAuthenticationTabsViewAnimator = (ViewAnimator) findViewById(R.id.view_animator_authentication_tabs);
        mAuthenticationTabsController = (CheckablesGroup) findViewById(R.id.checkables_group_authentication_tabs);
        mSignUpDummyViewSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher_sign_up);
        mContainerSignInWithFacebook = (ViewGroup) findViewById(R.id.container_sign_in_with_facebook);
        ViewGroup containerAuthenticationPanels = (ViewGroup) findViewById(R.id.container_authentication_panels);
        View signUpDummyAction = findViewById(R.id.action_sign_up_dummy);
        ViewGroup containerWelcome = (ViewGroup) findViewById(R.id.container_welcome);
        ScrollView scrollViewWelcome = (ScrollView) findViewById(R.id.scroll_view_welcome);
        View signInWithFacebookAction = findViewById(R.id.action_sign_in_with_facebook);
        mArgusTextview = findViewById(R.id.activity_authentication_app_textview);
        CenteredCustomFontView customFontView = (CenteredCustomFontView) findViewById(R.id.authentication_activity_application_icon);
        // The icon glyph is looked up in ArgusIconMap under the key "running".
        customFontView.setText(ArgusIconMap.getInstance().get("running"));
        View googleButton = findViewById(R.id.google_id);
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignInWithGoogle();
            }
        });

        if (mArgusTextview != null) {
            mArgusTextview.setOnClickListener(mHiddenSettingsClickListener);
        }

        // Invariant: tab i of the CheckablesGroup matches child i of the animator. Both the setup
        // loop below and onCheckedChanged index by that position, so onCreate stops here if the
        // layout breaks it.
        Assert.assertTrue("Checkables group child count and animator child count must be equal!", mAuthenticationTabsViewAnimator.getChildCount() == mAuthenticationTabsController.getCheckableCount());

        /*Add Facebook Button */

        if (signInWithFacebookAction != null) {
            signInWithFacebookAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSignInWithFacebook(v);
                }
            });
        }

        if (signUpDummyAction != null) {
            signUpDummyAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View actionView) {
                    if (mSignUpDummyViewSwitcher != null) {
                        // Switches to the page with the e-mail input, then recomputes the Facebook
                        // container, which hides while this page shows on the first tab.
                        mSignUpDummyViewSwitcherIndex = 1;
                        mSignUpDummyViewSwitcher.setDisplayedChild(mSignUpDummyViewSwitcherIndex);
                        refreshFacebookContainerVisibility();

                        EditText emailInput = (EditText) mSignUpDummyViewSwitcher.getChildAt(mSignUpDummyViewSwitcherIndex).findViewById(R.id.edit_text_email);
                        if (emailInput != null) {
                            KeyboardUtils.showSoftKeyboard(emailInput);
                        }
                    }
                }
            });
        }
        // Initial tab sync. The checked tab is disabled so it cannot be tapped again, and its
        // panel is shown. If no tab view matches, every tab stays enabled and the animator keeps
        // its default child.
        View currentCheckable = mAuthenticationTabsController.findViewById(mAuthenticationTabsController.getCheckedId());

        int childCount = mAuthenticationTabsViewAnimator.getChildCount();
        for (int ii = 0; ii < childCount; ii++) {
            View checkable = (View) mAuthenticationTabsController.getCheckableAt(ii);
            checkable.setEnabled(checkable != currentCheckable);

            if (checkable == currentCheckable) {
                mAuthenticationTabsViewAnimator.setDisplayedChild(ii);
            }
        }

        // Hidden on a first launch until the splash runnable reveals it; visible at once after
        // recreation, because no slide-in runs then.
        mSlideInContainer.setVisibility(savedInstanceState == null ? View.GONE : View.VISIBLE);

        if (mSignUpDummyViewSwitcher != null) {
            mSignUpDummyViewSwitcher.setDisplayedChild(mSignUpDummyViewSwitcherIndex);
            refreshFacebookContainerVisibility();
        }

        ViewUtils.setLayoutTransitionToAnimateAll(mSlideInContainer, true);
        ViewUtils.setLayoutTransitionToAnimateAll(scrollViewWelcome, true);
        ViewUtils.setLayoutTransitionToAnimateAll(containerWelcome, true);
        ViewUtils.setLayoutTransitionToAnimateAll(mContainerSignInWithFacebook, false);

        // 200 ms cross-fade used whenever the tab panels change.
        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(200);
        AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(200);

        mAuthenticationTabsViewAnimator.setInAnimation(fadeIn);
        mAuthenticationTabsViewAnimator.setOutAnimation(fadeOut);

        if (mSignUpDummyViewSwitcher != null) {
            AlphaAnimation signUpFadeIn = new AlphaAnimation(0, 1);
            signUpFadeIn.setDuration(200);
            AlphaAnimation signUpFadeOut = new AlphaAnimation(1, 0);
            signUpFadeOut.setDuration(200);

            mSignUpDummyViewSwitcher.setInAnimation(signUpFadeIn);
            mSignUpDummyViewSwitcher.setOutAnimation(signUpFadeOut);
        }

        mAuthenticationTabsController.setOnItemCheckedChangeListener(this);

        // After recreation only the waiting flag, and with it the root view's enabled state, is
        // restored. A first launch instead schedules the splash sequence below.
        if (savedInstanceState != null) {
            setWaitsForResponse(savedInstanceState.getBoolean(SAVED_INSTANCE_WAITS_FOR_RESPONSE, false));
        } else {
            // After SPLASH_SCREEN_DELAY the container and toolbar are set INVISIBLE and given
            // slide animations. A second runnable 100 ms later makes them VISIBLE if the animation
            // start listeners have not already done so.
            mRootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (toolbar != null && mAllowSkip) {
                        toolbar.setVisibility(View.INVISIBLE);
                    }

                    mSlideInContainer.setVisibility(View.INVISIBLE);
                    mRootView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (toolbar != null && mAllowSkip && toolbar.getVisibility() != View.VISIBLE) {
                                toolbar.setVisibility(View.VISIBLE);
                            }

                            if (mSlideInContainer.getVisibility() != View.VISIBLE) {
                                mSlideInContainer.setVisibility(View.VISIBLE);
                            }
                        }
                    }, 100);

                    // Starts one parent height below its final place (Y delta 1 relative to the
                    // parent) and slides to its own position. Fill-before keeps the offset in
                    // place before the start, and no fill-after leaves no transform once it ends.
                    TranslateAnimation translateAnimation = new TranslateAnimation(
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.RELATIVE_TO_PARENT, 1f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
                    translateAnimation.setFillBefore(true);
                    translateAnimation.setFillEnabled(true);
                    translateAnimation.setFillAfter(false);
                    translateAnimation.setDuration(POST_SPLASH_SCREEN_ANIMATION_DURATION);
                    translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            mSlideInContainer.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    mSlideInContainer.setAnimation(translateAnimation);

                    if (toolbar != null && mAllowSkip) {
                        // Mirrors the panel slide from one parent height above (delta -1), so the
                        // toolbar comes down while the panel comes up.
                        TranslateAnimation translateToolbarAnimation = new TranslateAnimation(
                                TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                TranslateAnimation.RELATIVE_TO_PARENT, -1f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
                        translateToolbarAnimation.setFillBefore(true);
                        translateToolbarAnimation.setFillEnabled(true);
                        translateToolbarAnimation.setFillAfter(false);
                        translateToolbarAnimation.setDuration(POST_SPLASH_SCREEN_ANIMATION_DURATION);
                        translateToolbarAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                toolbar.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        toolbar.setAnimation(translateToolbarAnimation);
                    }
                }
            }, SPLASH_SCREEN_DELAY);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each of these five values is read back in onCreate under the same key.
        outState.putBoolean(SAVED_INSTANCE_WAITS_FOR_RESPONSE, mWaitsForResponse);
        outState.putInt(SAVED_INSTANCE_SIGN_UP_DUMMY_VIEW_SWITCHER_INDEX, mSignUpDummyViewSwitcherIndex);
        outState.putBoolean(SAVED_INSTANCE_INCLUDE_FACEBOOK_LOGIN_STATUS_CALLBACK, mIncludeLoginStatusCallback);
        outState.putInt(SAVED_INSTANCE_GOOGLE_PROGRESS, mSignInProgress);
        outState.putBoolean(INTENT_EXTRA_ALLOW_SKIP, mAllowSkip);
    }

    @Override
    protected void onRestoreInstanceState(@Nullable Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (mSlideInContainer != null) {
            if (savedInstanceState != null && mSlideInContainer.getVisibility() != View.VISIBLE) {
                mSlideInContainer.setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The active Facebook session is process-wide and outlives this activity, so both
        // callbacks are removed to stop it calling into a destroyed activity.
        Session activeSession = Session.getActiveSession();
        if (activeSession != null) {
            activeSession.removeCallback(mSilentStatusCallback);
            activeSession.removeCallback(mLoginStatusCallback);
        }

        if (mSignInHandler != null) {
            // With the callback cleared and the field null, a sign-in response that arrives after
            // destruction reaches no dialog, and the null checks in the callbacks skip
            // finishSignIn.
            mSignInHandler.setCallback(null);
            mSignInHandler = null;
        }
    }

    /**
     * Runs the action at once, or after the keyguard alert's listener fires when KeyguardUtils
     * asks for that alert. In the alert case FLAG_SHOW_WHEN_LOCKED is cleared first. A null action
     * does nothing.
     */
    private void checkLockScreen(final Runnable executeAfterSuccess) {
        if (executeAfterSuccess != null) {
            if (KeyguardUtils.displayKeyguardAlert()) {
                KeyguardUtils.buildAlertDialog(AuthenticationActivity.this,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Window window = getWindow();
                                if (window != null) {
                                    window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                                }
                                executeAfterSuccess.run();
                            }
                        })
                        .show();
            } else {
                executeAfterSuccess.run();
            }
        }
    }

    /**
     * The button is disabled first. An opened session goes straight to the server sign-in. A
     * session that is neither open nor closed is opened for read. A closed one is replaced through
     * openActiveSession. The flag is set before opening so a recreation attaches
     * mLoginStatusCallback again.
     */
    private void onSignInWithFacebook(final View actionView) {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                actionView.setEnabled(false);
                Session session = Session.getActiveSession();
                if (session != null) {
                    if (!session.isOpened()) {
                        if (!session.isClosed()) {
                            // Ask for a new access token
                            mIncludeLoginStatusCallback = true;
                            session.openForRead(new Session.OpenRequest(AuthenticationActivity.this).setCallback(mLoginStatusCallback));
                        } else {
                            mIncludeLoginStatusCallback = true;
                            Session.openActiveSession(
                                    AuthenticationActivity.this, true,
                                    Arrays.asList(FACEBOOK_PERMISSIONS), mLoginStatusCallback);
                        }
                    } else {
                        Log.d(LOG_TAG, "Already logged into facebook!");
                        signInIntoArgusUsingFacebookSession(session);
                    }
                } else {
                    // There is no session to open, so the button is enabled again and nothing else
                    // happens.
                    actionView.setEnabled(true);
                    Log.e(LOG_TAG, "Facebook session should not be null at this point!");
                }
            }
        };
        checkLockScreen(action);
    }

    private void signInIntoArgusUsingFacebookSession(Session fbSession) {
        // Only an opened session carries an access token usable for the server request.
        if (fbSession == null || fbSession != null && !fbSession.isOpened()) {
            Log.e(LOG_TAG, "Facebook session should not be null nor closed at this point!");
            return;
        }

        CharSequence progressTitle = getText(R.string.dialog_sign_in_using_facebook_title);
        CharSequence progressMessage = getText(R.string.dialog_sign_in_using_facebook_message);

        // A local dialog that shadows the field; only the callback below dismisses it.
        final ProgressDialog ringProgressDialog = createAndShowProgressDialog(progressTitle, progressMessage);

        FacebookSignRequest facebookSignRequest = new FacebookSignRequest(fbSession.getAccessToken());

        // Replaces any earlier handler callback. Success dismisses the dialog and finishes
        // sign-in, and failure only dismisses it.
        mSignInHandler.setCallback(new SignInHandler.Callback() {
            @Override
            public void onSignInSuccess(@NonNull APIRequest<com.tellalio.android.argus.api.model.Session> request, @NonNull com.tellalio.android.argus.api.model.Session session, @NonNull UserProfile userProfile) {
                ringProgressDialog.dismiss();
                if (mSignInHandler != null) {
                    mSignInHandler.finishSignIn(AuthenticationActivity.this, session, userProfile);
                }
            }

            @Override
            public void onSignInFailure(@NonNull APIRequest<com.tellalio.android.argus.api.model.Session> request, @NonNull APIException exception) {
                ringProgressDialog.dismiss();
            }
        });

        mSignInHandler.performSignIn(facebookSignRequest);
    }

    private void onSignInWithGoogle() {
        // Google sign-in needs GET_ACCOUNTS; if the permission is refused nothing happens.
        PermissionsHandler.withContextOf(this).tryToObtain(Permission.GET_ACCOUNTS, new IfGrantedThen() {
            @Override
            public void run() {
                AuthenticationActivity.this.signInWithGoogle();
            }
        }, IfNotGrantedThen.DO_NOTHING);
    }

    private void signInWithGoogle() {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                // Set before connect, so that a connection failure is resolved right away instead
                // of only being stored.
                mSignInProgress = STATE_SIGN_IN;
                mGoogleApiClient.connect();
                showGoogleLoginProgressDialog();
            }
        };
        checkLockScreen(action);
    }

    private void showGoogleLoginProgressDialog() {
        // The title resource is shared with the Facebook dialog; only the message differs.
        CharSequence progressTitle = getText(R.string.dialog_sign_in_using_facebook_title);
        CharSequence progressMessage = getText(R.string.dialog_sign_in_using_google_message);
        // Dismisses the previous Google dialog so that at most one is referenced by the field.
        if (ringProgressDialog != null) {
            ringProgressDialog.dismiss();
        }
        ringProgressDialog = createAndShowProgressDialog(progressTitle, progressMessage);
    }

    private ProgressDialog createAndShowProgressDialog(CharSequence progressTitle, CharSequence progressMessage) {
        // Indeterminate and not cancelable, so the user cannot dismiss it with back; it closes
        // only when dismissed by code.
        ProgressDialog ringProgressDialog = ProgressDialog.show(AuthenticationActivity.this,
                progressTitle,
                progressMessage,
                true, false);

        if (ContextUtils.isNotFinishing(this)) {
            ringProgressDialog.show();
        }
        return ringProgressDialog;
    }

    /**
     * Order matters: the callback is set before performSignIn, so the response reaches the dialog
     * shown in between.
     */
    private void signInIntoArgusUsingGoogleToken(String token) {
        GooglePlusSignRequest googlePlusSignRequest = new GooglePlusSignRequest(token);

        mSignInHandler.setCallback(new SignInHandler.Callback() {
            @Override
            public void onSignInSuccess(@NonNull APIRequest<com.tellalio.android.argus.api.model.Session> request, @NonNull com.tellalio.android.argus.api.model.Session session, @NonNull UserProfile userProfile) {
                if (ringProgressDialog != null) {
                    ringProgressDialog.dismiss();
                }
                if (mSignInHandler != null) {
                    mSignInHandler.finishSignIn(AuthenticationActivity.this, session, userProfile);
                }
            }

            @Override
            public void onSignInFailure(@NonNull APIRequest<com.tellalio.android.argus.api.model.Session> request, @NonNull APIException exception) {
                if (ringProgressDialog != null) {
                    ringProgressDialog.dismiss();
                }
            }
        });

        showGoogleLoginProgressDialog();

        mSignInHandler.performSignIn(googlePlusSignRequest);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        try {
            // RC_SIGN_IN results come from Google resolution intents or the Play services error
            // dialog; any other code belongs to the Facebook login flow.
            switch (requestCode) {
                case RC_SIGN_IN:
                    if (resultCode == RESULT_OK) {
                        // If the error resolution was successful we should continue
                        // processing errors.
                        mSignInProgress = STATE_SIGN_IN;
                    } else {
                        // If the error resolution was not successful or the user canceled,
                        // we should stop processing errors.
                        mSignInProgress = STATE_DEFAULT;
                    }

                    if (!mGoogleApiClient.isConnecting()) {
                        // If Google Play services resolved the issue with a dialog then
                        // onStart is not called so we need to re-attempt connection here.
                        mGoogleApiClient.connect();
                    }
                    break;
                default:
                    Session session = Session.getActiveSession();
                    // For example, with no session the button becomes enabled; with a session that
                    // opened during this result it becomes disabled.
                    boolean signInWithFacebookEnabled = session == null; // if session is null, then it's enabled
                    if (session != null) {
                        session.onActivityResult(this, requestCode, resultCode, intent);
                        signInWithFacebookEnabled = !session.isOpened();
                    }

                    View signInWithFacebookAction = findViewById(R.id.action_sign_in_with_facebook);
                    if (signInWithFacebookAction != null) {
                        signInWithFacebookAction.setEnabled(signInWithFacebookEnabled);
                    }
                    break;
            }
        } catch (Throwable ex) {
            Log.e(LOG_TAG, "Could not handle activity result!", ex);
        }
    }

    /**
     * Finds the position of the checked tab, disables it and enables the others, then shows the
     * panel at that position if the animator has one. With no checked tab the index stays -1 and
     * the panel does not change.
     */
    @Override
    public void onCheckedChanged(CheckablesGroup authenticationTabsController, int id) {
        if (!mIgnorePageChange) {
            mIgnorePageChange = true;
            int index = -1;
            if (authenticationTabsController.getCheckedId() != -1) {
                int ii = 0;
                for (Checkable checkable : mAuthenticationTabsController.getCheckables()) {
                    boolean enabled = ((View) checkable).getId() != authenticationTabsController.getCheckedId();

                    if (!enabled) {
                        index = ii;
                    }

                    ((View) checkable).setEnabled(enabled);
                    ii++;
                }
            }

            if (index != -1 && index < mAuthenticationTabsViewAnimator.getChildCount()) {
                mAuthenticationTabsViewAnimator.setDisplayedChild(index);
                refreshFacebookContainerVisibility();
            }
            mIgnorePageChange = false;
        }
    }

    /**
     * The container hides only when the sign-up page 1 shows on tab 0. For example, page 1 on tab
     * 1 keeps it visible.
     */
    private void refreshFacebookContainerVisibility() {
        if (mSignUpDummyViewSwitcher.getDisplayedChild() == 1 && mAuthenticationTabsViewAnimator.getDisplayedChild() == 0) {
            mContainerSignInWithFacebook.setVisibility(View.GONE);
        } else {
            mContainerSignInWithFacebook.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Back steps out in order: from tab 1 to tab 0 (which fires onCheckedChanged), then from
     * sign-up page 1 to page 0, and only then leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (mAuthenticationTabsController.getCheckableAt(1).isChecked()) {
            mAuthenticationTabsController.getCheckableAt(0).setChecked(true);
        } else if (mSignUpDummyViewSwitcher.getDisplayedChild() == 1) {

            mSignUpDummyViewSwitcherIndex = 0;
            mSignUpDummyViewSwitcher.setDisplayedChild(mSignUpDummyViewSwitcherIndex);
            refreshFacebookContainerVisibility();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The root view is disabled while a fragment request is pending; the flag is stored even
     * before mRootView exists.
     */
    private void setWaitsForResponse(boolean waitsForResponse) {
        mWaitsForResponse = waitsForResponse;
        if (mRootView != null) {
            mRootView.setEnabled(!waitsForResponse);
        }
    }

    public boolean isWaitsForResponse() {
        return mWaitsForResponse;
    }

    /**
     * Fragment callbacks only toggle the waiting state; on success they also finish sign-in
     * through the shared handler.
     */
    @Override
    public void onSignInBegin(SignInFragment signInFragment, String email) {
        setWaitsForResponse(true);
    }

    @Override
    public void onSignInCancel(SignInFragment signInFragment, String email) {
        setWaitsForResponse(false);
    }

    @Override
    public void onSignInSuccess(SignInFragment signInFragment, com.tellalio.android.argus.api.model.Session session, UserProfile userProfile) {
        setWaitsForResponse(false);
        if (mSignInHandler == null) {
            // onDestroy may have set the handler to null, so one is created again before finishing
            // sign-in.
            mSignInHandler = new SignInHandler();
        }
        mSignInHandler.finishSignIn(this, session, userProfile);
    }

    @Override
    public void onSignInFailure(SignInFragment signInFragment, String email, APIException exception) {
        setWaitsForResponse(false);
    }

    @Override
    public void onSignUpBegin(SignUpFragment signUpFragment, String email) {
        setWaitsForResponse(true);
    }

    @Override
    public void onSignUpCancel(SignUpFragment signUpFragment, String email) {
        setWaitsForResponse(false);
    }

    @Override
    public void onSignUpSuccess(SignUpFragment signInFragment, com.tellalio.android.argus.api.model.Session session, UserProfile userProfile) {
        setWaitsForResponse(false);
        if (mSignInHandler == null) {
            mSignInHandler = new SignInHandler();
        }
        mSignInHandler.finishSignIn(this, session, userProfile);
    }

    @Override
    public void onSignUpFailure(SignUpFragment signInFragment, String email, APIException exception) {
        setWaitsForResponse(false);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Without a current person an error toast is shown and the dialog dismissed.
        // mSignInProgress stays as it was, so a later failure may still be resolved.
        Person currentPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
        if (currentPerson == null) {
            ToastUtils.makeErrorToast(ApplicationContextProvider.getApplicationContext(), "Server side problem, please contact ExampleCo support.", Toast.LENGTH_LONG).show();
            if (ringProgressDialog != null) {
                ringProgressDialog.dismiss();
            }
            return;
        }

        // Back to DEFAULT, so later connection failures are only stored and not resolved
        // automatically.
        mSignInProgress = STATE_DEFAULT;

        String accountName = Plus.AccountApi.getAccountName(mGoogleApiClient);
        // GoogleAuthUtil.getToken blocks and must not run on the main thread, so the token is
        // fetched in an AsyncTask.
        new TokenDownloadTask(AuthenticationActivity.this,
                accountName, GooglePlusUtils.TOKEN_DOWNLOAD_SCOPE).execute();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects right away and drops the progress dialog; onConnected or onConnectionFailed
        // follows.
        mGoogleApiClient.connect();
        if (ringProgressDialog != null) {
            ringProgressDialog.dismiss();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i(LOG_TAG, "onConnectionFailed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
        if (ringProgressDialog != null) {
            ringProgressDialog.dismiss();
        }
        // For example, the first sign-in click sets STATE_SIGN_IN, and a failure with a resolution
        // then launches it as STATE_IN_PROGRESS. onActivityResult later returns the state to
        // SIGN_IN or DEFAULT and reconnects. API_UNAVAILABLE is only logged and leaves the state
        // unchanged.
        if (result.getErrorCode() == ConnectionResult.API_UNAVAILABLE) {
            Log.w(LOG_TAG, "API Unavailable.");
        } else if (mSignInProgress != STATE_IN_PROGRESS) {
            // We do not have an intent in progress so we should store the latest
            // error resolution intent for use when the sign in button is clicked.
            mSignInIntent = result.getResolution();
            mSignInError = result.getErrorCode();

            if (mSignInProgress == STATE_SIGN_IN) {
                // STATE_SIGN_IN indicates the user already clicked the sign in button
                // so we should continue processing errors until the user is signed in
                // or they click cancel.
                resolveSignInError();
            }
        }
    }

    /**
     * Same as the overload below, with no animation bundle.
     */
    public static void start(Context context, Params... params) {
        start(context, null, params);
    }

    /**
     * Each Params value adds one extra or flag. With APP_COMPAT the intent is started through
     * ActivityCompat with the animation bundle, and only when the context is an Activity;
     * otherwise no activity starts.
     */
    public static void start(Context context, Bundle animation, Params... params) {
        Intent intent = new Intent(context, AuthenticationActivity.class);
        if (contains(params, Params.ALLOW_SKIP)) {
            intent.putExtra(INTENT_EXTRA_ALLOW_SKIP, true);
        }
        if (contains(params, Params.NEW_TASK)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (contains(params, Params.NO_ANIMATION)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        if (contains(params, Params.APP_COMPAT)) {
            if (context instanceof Activity) {
                ActivityCompat.startActivity((Activity) context, intent, animation);
            }
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * A linear search using equals on each element; a null element in the array throws
     * NullPointerException, and an empty array returns false.
     */
    private static <T> boolean contains(T[] array, T value) {
        boolean contains = false;
        for (T element : array) {
            if (element.equals(value)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    public enum Params {
        ALLOW_SKIP,
        NEW_TASK,
        APP_COMPAT,
        NO_ANIMATION
    }

    /**
     * With a resolution, the state becomes IN_PROGRESS before launching it. If sending fails, the
     * state goes back to SIGN_IN and the client reconnects, so a new failure comes back here. With
     * no resolution, an error dialog is shown instead.
     */
    private void resolveSignInError() {
        if (mSignInIntent != null) {
            try {
                mSignInProgress = STATE_IN_PROGRESS;
                startIntentSenderForResult(mSignInIntent.getIntentSender(), RC_SIGN_IN, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                Log.w(LOG_TAG, "Sign in intent could not be sent", e);
                mSignInProgress = STATE_SIGN_IN;
                mGoogleApiClient.connect();
            }
        } else {
            Dialog d = createErrorDialog();
            if (ContextUtils.isNotFinishing(this)) {
                d.show();
            }
        }
    }

    /**
     * Recoverable codes get the Play services dialog, whose result returns under RC_SIGN_IN and
     * whose cancel resets to DEFAULT. Other codes get a plain message whose close button also
     * resets to DEFAULT. Both log a RuntimeException so the stack trace is recorded.
     */
    private Dialog createErrorDialog() {
        if (ringProgressDialog != null) {
            ringProgressDialog.dismiss();
        }
        Dialog dialog;
        if (GooglePlayServicesUtil.isUserRecoverableError(mSignInError)) {
            dialog = GooglePlayServicesUtil.getErrorDialog(
                    mSignInError,
                    this,
                    RC_SIGN_IN,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            String message = "AuthenticationActivity: Google Play services resolution cancelled";
                            android.util.Log.e(LOG_TAG, message, new RuntimeException(message));
                            mSignInProgress = STATE_DEFAULT;
                        }
                    });
        } else {
            dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.play_services_error)
                    .setPositiveButton(R.string.close,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    String message = "AuthenticationActivity: Google Play services error could not be resolved: " + mSignInError;
                                    android.util.Log.e(LOG_TAG, message, new RuntimeException(message));
                                    mSignInProgress = STATE_DEFAULT;
                                }
                            })
                    .create();
        }
        return dialog;
    }

    /**
     * Inner class, so it can use the activity's progress dialog field and sign-in methods.
     * mActivity is passed to GoogleAuthUtil as the context.
     */
    private class TokenDownloadTask extends AsyncTask<Void, Void, String> {

        private String mScope;
        private String mEmail;
        private Activity mActivity;

        public TokenDownloadTask(Activity activity, String email, String scope) {
            mActivity = activity;
            mEmail = email;
            mScope = scope;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows a fresh dialog, replacing the one left by signInWithGoogle.
            showGoogleLoginProgressDialog();
        }

        @Override
        protected String doInBackground(Void... params) {
            String token = null;
            try {
                // Any exception is logged and null is returned, which onPostExecute treats as no
                // token.
                token = GoogleAuthUtil.getToken(mActivity, mEmail, mScope);
            } catch (Exception e) {
                Log.w(LOG_TAG, "Error occurred while attempting to obtain Google authorization token", e);
            }
            return token;
        }

        @Override
        protected void onPostExecute(String token) {
            super.onPostExecute(token);
            if (ringProgressDialog != null) {
                ringProgressDialog.dismiss();
            }

            // A null or empty token only dismisses the dialog, and the user must tap again. A real
            // token starts the server sign-in, which shows its own dialog, and is stored in
            // GooglePlusUtils.
            if (!TextUtils.isEmpty(token)) {
                signInIntoArgusUsingGoogleToken(token);
                GooglePlusUtils.getInstance().setToken(token);
                Log.d(LOG_TAG, "GooglePlusToken obtained");
            }
        }
    }
}
