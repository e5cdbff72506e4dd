/*
 * Shows the details of one check-in, or of a group of check-ins, inside a themed toolbar layout
 * with a scrollable area and a non-scrollable area. The data comes from a parcelled list in the
 * arguments, or from fetching a single check-in by ID through the API. onCreate picks a
 * CheckInFragmentsDescriptor from the activity definition, and addFragmentsIntoContainer adds that
 * descriptor's child fragments into the two containers. The fragment binds to CheckInsSyncService
 * so it can force-sync a check-in that has no server ID, and it sends insert, update and delete
 * intents to that service when children report changes. Scroll callbacks drive the toolbar colour
 * height, the title fade, the shadow and the share button's scale, while likes, comments and
 * sharing each run as chains of asynchronous API requests.
 */
package com.tellalio.android.argus.check_ins;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.CheckInSocialDataBundle;
import com.tellalio.android.argus.api.model.Comment;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.Like;
import com.tellalio.android.argus.api.model.MutableCheckIn;
import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.ShareGetMessageResponse;
import com.tellalio.android.argus.api.model.ShareResponse;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.CheckInRequest;
import com.tellalio.android.argus.api.request.CommentsAndLikesRequest;
import com.tellalio.android.argus.api.request.EndPointType;
import com.tellalio.android.argus.api.request.LikeRequest;
import com.tellalio.android.argus.api.request.ShareGetMessageRequest;
import com.tellalio.android.argus.api.request.ShareRequest;
import com.tellalio.android.argus.api.request.UnlikeRequest;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.calories.activity.GoalWeightSetupActivity;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.details.CompletionActivity;
import com.tellalio.android.argus.check_ins.details.DetailsBackgroundColorResolver;
import com.tellalio.android.argus.check_ins.details.sections.descriptors.CheckInFragmentsDescriptor;
import com.tellalio.android.argus.check_ins.details.sections.descriptors.DetailDescriptorResolver;
import com.tellalio.android.argus.check_ins.details.sections.fragments.CheckinDetailFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.DevCheckinInfoDialogFragment;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.permissions.IfGrantedThen;
import com.tellalio.android.argus.permissions.IfNotGrantedThen;
import com.tellalio.android.argus.permissions.Permissions;
import com.tellalio.android.argus.permissions.PermissionsHandler;
import com.tellalio.android.argus.premium.PremiumPurchaseActivity;
import com.tellalio.android.argus.rate.TechnicalSupportPresenter;
import com.tellalio.android.argus.reports.ReportsActivity;
import com.tellalio.android.argus.settings.SocialSettingsActivity;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.FileUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ShareIntentBuilder;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.utils.exceptions.ExceptionHandlerResolver;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.CenteredCustomFontViewWithText;
import com.tellalio.android.argus.view.CustomScrollView;
import com.tellalio.android.argus.view.FillingView;
import com.tellalio.android.argus.view.FloatingActionButton;

import hell.views.ExtendedViewFlipper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import junit.framework.Assert;

/**
 * Acts as the callback for the by-ID check-in fetch, as the change listener that child fragments
 * call back into, as the screen for the report-a-problem presenter, and as the profile listener
 * that enables the like button.
 */
public class CheckInDetailsFragment extends Fragment implements API.OnAPIAsyncResponseWeak<CheckIn>, ICheckInChangedListener, TechnicalSupportPresenter.Screen, UserProfileRetriever.UserRetrieveListener {
    private static final String LOG_TAG = CheckInDetailsFragment.class.getSimpleName();

    /**
     * Gives the timestamp file name of each screenshot saved by compressBitmapAndSave, so names
     * are unique only to the second.
     */
    private static final String DATE_PATTERN = "yyyyMMdd_HHmmss";

    /**
     * When this key is present in the bundle, onCreate reads a check-in list; otherwise it reads
     * the four single-check-in keys below.
     */
    public static final String ARGUMENT_CHECK_INS_KEY = "CHECK_INS";

    /**
     * These keys are also written by onSaveInstanceState, so a restored fragment reads them in
     * exactly the same way as fresh arguments.
     */
    public static final String ARGUMENT_CHECK_IN_TYPE_KEY = "TYPE";
    public static final String ARGUMENT_CHECK_IN_SUBTYPE_KEY = "SUBTYPE";
    public static final String ARGUMENT_CHECK_IN_USER_ID_KEY = "USER_ID";
    public static final String ARGUMENT_CHECK_IN_ID_KEY = "CHECK_IN_ID";

    /**
     * Milliseconds after which setShareButtonEnabled(false) turns the share button back on by
     * itself.
     */
    private static final int SHARE_BUTTON_AUTO_UNLOCK_DELAY = 1000;
    /**
     * Request code for the share chooser; onActivityResult matches it to re-enable the share
     * button.
     */
    private static final int SHARE_INTENT_CHOOSER_REQUEST_CODE = 1337;
    /**
     * Milliseconds to wait before the full-screen spinner appears during a by-ID fetch; both fetch
     * callbacks cancel it, so fast responses never show it.
     */
    private static final int WAIT_SCREEN_SHOW_DELAY = 1000;
    /**
     * Child indices in toolbarMenuFlipper; they must match the order of the flipper's children in
     * the layout.
     */
    private static final int TOOLBAR_MENU_FLIPPER_PAGE_PROGRESS = 0;
    private static final int TOOLBAR_MENU_FLIPPER_PAGE_SOCIAL = 1;
    private static final int TOOLBAR_MENU_FLIPPER_PAGE_FORCE_SYNC = 2;
    private static final int TOOLBAR_MENU_FLIPPER_PAGE_DOWNLOAD_COMMENTS = 3;

    /**
     * Null until the arguments or an API response supply a list. The oldest entry, found by
     * APIObjectUtils.getOldestCheckIn and not by position, drives the toolbar, sync, reporting and
     * sharing.
     */
    private ArrayList<ICheckIn> checkIns;

    /**
     * These mirror the oldest check-in, or the arguments in ID mode. A by-ID fetch or a successful
     * force sync overwrites them.
     */
    private String checkInType;
    private String checkInSubtype;
    private String checkInId;
    private String checkInUserId;
    /**
     * Set in onCreate only when checkInType is non-null. Scroll, layout, menu and fragment code
     * all read it without a null check.
     */
    @NonNull
    private CheckInFragmentsDescriptor mCheckInFragmentsDescriptor;

    /**
     * Stays null when the provider has no definition for the type and subtype. Then
     * addFragmentsIntoContainer adds nothing, and the colour and title helpers use their defaults.
     */
    @Nullable
    private ActivityDefinition activityDefinition = null;

    /**
     * Switches the toolbar's right side between the progress, social counters, force-sync and
     * retry-comments pages.
     */
    private ExtendedViewFlipper toolbarMenuFlipper;
    private FillingView toolbar;
    private CenteredCustomFontViewWithText comments;
    private CenteredCustomFontViewWithText likes;
    private CenteredCustomFontView forceSyncCheckIn;
    private CenteredCustomFontView retyDownloadComments;

    private TextView toolbarTextView;
    private CustomScrollView scrollView;
    private FrameLayout notScrollableContainer;
    private LinearLayout notScrollableFragmentsContainer;
    private LinearLayout scrollableFragmentsContainer;
    private FloatingActionButton shareButton;
    /**
     * Set by refresh for each share attempt. The share callbacks dismiss it with setToNull false,
     * so the field keeps the last dialog.
     */
    private ProgressDialog dialog;
    /**
     * Built and hidden in onAttach, shown by the delayed runnable in onViewCreated, and set to
     * null in onDetach so a late runnable does nothing.
     */
    private ProgressDialog fullScreenWaitView;
    /**
     * Runs on the main looper, so posted runnables can touch views. The by-ID fetch callbacks
     * clear every pending runnable on it, and unlockShareButton is one of those.
     */
    private Handler handler;
    /**
     * Posted by setShareButtonEnabled(false). The button therefore comes back even if no share
     * callback ever re-enables it.
     */
    private Runnable unlockShareButton = new Runnable() {
        @Override
        public void run() {
            setShareButtonEnabled(true);
        }
    };
    private RelativeLayout scrollViewRoot;
    private FrameLayout root;
    private View toolbarShadow;
    private View notScrollableShadowBottom;
    private View notScrollableShadowTop;
    /**
     * Becomes true after the first successful likes-and-comments load and is never reset. Together
     * with commentsLoadingInProgress, it picks the flipper page in showCommentsPage.
     */
    private boolean commentsLoaded;
    /**
     * True only while a load runs before the first success. It shows the progress page, and both
     * callbacks clear it.
     */
    private boolean commentsLoadingInProgress;

    /**
     * Initialize instance for showing multiple checkins.
     *
     * @param checkIns Array of checkins to show.
     */
    public static CheckInDetailsFragment newInstance(ArrayList<ICheckIn> checkIns) {
        CheckInDetailsFragment checkInDetailsFragment = new CheckInDetailsFragment();
        Bundle bundle = new Bundle();

        // The list is parcelled, so each element must be Parcelable. onCreate reads it back under
        // the same key.
        bundle.putParcelableArrayList(ARGUMENT_CHECK_INS_KEY, checkIns);

        checkInDetailsFragment.setArguments(bundle);

        return checkInDetailsFragment;
    }

    /**
     * Sole constructor.
     */
    public CheckInDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Initialize instance for showing checkin with specific ID. Checkin will be loaded from the API.
     *
     * @param checkInType This checkin type.
     * @param checkInSubtype This checkin subtype if exists.
     * @param checkInId This checkin unique ID.
     * @param checkInUserId User ID of checkin.
     * @return Initialized checkin fragment.
     */
    public static CheckInDetailsFragment newInstanceFrom(String checkInType, String checkInSubtype, String checkInId, String checkInUserId) {
        CheckInDetailsFragment checkInDetailsFragment = new CheckInDetailsFragment();
        Bundle bundle = new Bundle();
        // Subtype and user ID may be null. Only the ID decides whether onCreate reads the other
        // three.
        bundle.putString(ARGUMENT_CHECK_IN_TYPE_KEY, checkInType);
        bundle.putString(ARGUMENT_CHECK_IN_SUBTYPE_KEY, checkInSubtype);
        bundle.putString(ARGUMENT_CHECK_IN_USER_ID_KEY, checkInUserId);
        bundle.putString(ARGUMENT_CHECK_IN_ID_KEY, checkInId);
        checkInDetailsFragment.setArguments(bundle);

        return checkInDetailsFragment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The menu itself is inflated into the custom toolbar in initSettings, not through the
        // fragment's options menu callbacks.
        setHasOptionsMenu(true);
        // Uses the main looper, so delayed runnables posted here can update views safely.
        handler = new Handler(Looper.getMainLooper());

        // Saved state wins over the arguments. After a by-ID fetch, onSaveInstanceState saves the
        // fetched list, so a restore starts in list mode without refetching.
        Bundle bundleToReadFrom = savedInstanceState != null ? savedInstanceState : getArguments();

        // List mode: the identity fields come from the oldest check-in. A null or empty list
        // leaves them null, and the type check below catches that.
        if (bundleToReadFrom.containsKey(ARGUMENT_CHECK_INS_KEY)) {
            checkIns = bundleToReadFrom.getParcelableArrayList(ARGUMENT_CHECK_INS_KEY);

            if (checkIns != null && checkIns.size() > 0) {
                // The list is non-empty here, so the assertion enforces that getOldestCheckIn
                // finds an entry.
                ICheckIn oldestCheckIn = APIObjectUtils.getOldestCheckIn(checkIns);
                Assert.assertNotNull(oldestCheckIn);
                checkInType = oldestCheckIn.getType();
                checkInSubtype = oldestCheckIn.getSubtype();
                checkInId = oldestCheckIn.getId();
                checkInUserId = oldestCheckIn.getUserId();
            }
        } else {
            // ID mode: the owner, type and subtype are read only when an ID is present, because
            // the other three are meaningless without it.
            checkInId = bundleToReadFrom.getString(ARGUMENT_CHECK_IN_ID_KEY);

            if (checkInId != null) {
                checkInUserId = bundleToReadFrom.getString(ARGUMENT_CHECK_IN_USER_ID_KEY);
                checkInType = bundleToReadFrom.getString(ARGUMENT_CHECK_IN_TYPE_KEY);
                checkInSubtype = bundleToReadFrom.getString(ARGUMENT_CHECK_IN_SUBTYPE_KEY);
            }
        }

        // Only the type is checked. A null type finishes the host activity and leaves the
        // presenter, definition and descriptor unset.
        if (checkInType == null) {
            String errorMessage = "CheckInDetailsFragment has been initialized with invalid data!";
            String nonNulls = String.format("NOT NULLS: checkInType: %s", checkInType);

            Log.e(LOG_TAG, errorMessage + "\n" + bundleToReadFrom + "\n" + nonNulls, new RuntimeException(errorMessage));
            getActivity().finish();
        } else {
            mTechnicalSupportPresenter = new TechnicalSupportPresenter();
            // When no definition matches, the fixed descriptor ID is used so that
            // mCheckInFragmentsDescriptor still gets a value.
            activityDefinition = ActivityDefinitionsProvider.getInstance().getActivityForType(checkInType, checkInSubtype);
            String descriptorId = activityDefinition == null ? "AZAggSportCheckIn" : activityDefinition.getDetailsLayout();
            mCheckInFragmentsDescriptor = DetailDescriptorResolver.getInstance().get(descriptorId);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the list when there is one, and the identity strings otherwise. A fragment still
        // waiting for its by-ID fetch therefore fetches again after a restore.
        if (checkIns == null || checkIns.isEmpty()) {
            outState.putString(ARGUMENT_CHECK_IN_ID_KEY, checkInId);
            outState.putString(ARGUMENT_CHECK_IN_TYPE_KEY, checkInType);
            outState.putString(ARGUMENT_CHECK_IN_SUBTYPE_KEY, checkInSubtype);
            outState.putString(ARGUMENT_CHECK_IN_USER_ID_KEY, checkInUserId);
        } else {
            outState.putParcelableArrayList(ARGUMENT_CHECK_INS_KEY, checkIns);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root = (FrameLayout) inflater.inflate(R.layout.fragment_check_in_details, container, false);
        // Toolbar children are looked up through the toolbar and everything else through root.
        // Every later view helper depends on these fields, so this must run before onViewCreated.
        toolbar = (FillingView) root.findViewById(R.id.main_menu_toolbars);
        toolbarMenuFlipper = (ExtendedViewFlipper) toolbar.findViewById(R.id.view_animator_toolbar_buttons);
        comments = (CenteredCustomFontViewWithText) toolbar.findViewById(R.id.fragment_check_in_details_comment);
        likes = (CenteredCustomFontViewWithText) toolbar.findViewById(R.id.fragment_check_in_details_likes);
        forceSyncCheckIn = (CenteredCustomFontView) toolbar.findViewById(R.id.fragment_check_in_details_force_sync);
        retyDownloadComments = (CenteredCustomFontView) toolbar.findViewById(R.id.fragment_check_in_details_retry_download_comments);
        toolbarShadow = root.findViewById(R.id.user_details_toolbar_background);
        toolbarTextView = (TextView) toolbar.findViewById(R.id.activity_with_fragment_toolbar_textview);
        scrollView = (CustomScrollView) root.findViewById(R.id.fragment_check_in_details_scroll_view);
        scrollViewRoot = (RelativeLayout) root.findViewById(R.id.relative_layout_scroll_view_root);
        notScrollableContainer = (FrameLayout) root.findViewById(R.id.container_check_in_details_not_scrollable);
        notScrollableShadowTop = root.findViewById(R.id.view_check_in_details_not_scrollable_top_shadow);
        notScrollableShadowBottom = root.findViewById(R.id.view_check_in_details_not_scrollable_bottom_shadow);
        scrollableFragmentsContainer = (LinearLayout) root.findViewById(R.id.linear_layout_check_in_details_scrollable_fragments);
        notScrollableFragmentsContainer = (LinearLayout) root.findViewById(R.id.linear_layout_check_in_details_not_scrollable_fragments);
        shareButton = (FloatingActionButton) root.findViewById(R.id.activity_main_fab_static);

        // Runs only once, here. In ID mode checkIns is not loaded yet at this point.
        setUpGenerateInsightReportButton();

        return root;
    }

    /**
     * Shows the generate-report button only when the oldest check-in's definition provides insight
     * reports. The click opens reports for that definition's type at the check-in's timestamp.
     */
    private void setUpGenerateInsightReportButton() {
        ICheckIn checkInToCheck = APIObjectUtils.getOldestCheckIn(checkIns);
        if (checkInToCheck != null) {
            ActivityDefinitionsProvider definitionsProvider = ActivityDefinitionsProvider.getInstance();
            ActivityDefinition definition = definitionsProvider.getActivityForType(checkInToCheck.getType(), checkInToCheck.getSubtype());
            // A missing definition counts as "no reports", so the button is hidden.
            boolean isInsightReportsFeatureAvailable = definition != null && definition.providesInsightReports();
            View button = root.findViewById(R.id.generate_report);
            if (button == null) {
                Log.e(LOG_TAG, "No \"generate insight report\" button detected in the layout - feature not accessible!");
            } else {
                button.setVisibility(isInsightReportsFeatureAvailable ? View.VISIBLE : View.GONE);
                // The listener is removed when the feature is off, so a hidden button cannot act.
                button.setOnClickListener(!isInsightReportsFeatureAvailable ? null : new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToInsightReports(definition.getType(), checkInToCheck.getTimeStamp());
                    }
                });
                if (isInsightReportsFeatureAvailable) {
                    // Posted so the button has been laid out and getHeight returns its real size.
                    // The scroll view's bottom margin then equals that height; for example, a 48
                    // px button gives a 48 px margin, so the last content is not hidden under it.
                    button.post(new Runnable() {
                        @Override
                        public void run() {
                            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) scrollView.getLayoutParams();
                            layoutParams.bottomMargin = button.getHeight();
                            scrollView.setLayoutParams(layoutParams);
                        }
                    });
                }
            }
        }
    }

    /**
     * Users without premium status go to the purchase screen instead of the reports.
     */
    private void goToInsightReports(String activityType, long date) {
        if (PremiumStatus.isPremium(UserProfile.getPremiumStatus())) {
            ReportsActivity.start(getContext(), activityType, date);
        } else {
            PremiumPurchaseActivity.start(getContext());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view initializers read fields set in onCreate and onCreateView, so this must come
        // first.
        initializeViews();

        // Sets the first flipper state without animation; later state changes animate.
        handleToolbarMenuState(false);

        // List mode: when a session exists, a check-in without a server ID is force-synced. The
        // fragments are added right away in either case.
        if (checkIns != null && !checkIns.isEmpty()) {
            Session session = SessionController.getDefaultSession();

            if (session != null) {
                ICheckIn oldestCheckIn = APIObjectUtils.getOldestCheckIn(checkIns);

                if (oldestCheckIn != null) {
                    if (oldestCheckIn.getId() == null) {
                        // If the sync service is not bound yet, forceOldestCheckInSync only sets a
                        // flag, and onServiceConnected starts the sync later.
                        forceOldestCheckInSync(null);
                    }
                }
            }

            addFragmentsIntoContainer(checkIns);
        } else if (checkInId != null) {
            // The spinner appears only if the fetch outlasts WAIT_SCREEN_SHOW_DELAY. Its null
            // check covers a detach, which clears fullScreenWaitView.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (fullScreenWaitView == null)
                        return;

                    fullScreenWaitView.show();
                }
            }, WAIT_SCREEN_SHOW_DELAY);

            CheckInRequest request = new CheckInRequest.Builder(checkInId).build();
            // This fragment is the callback, so the result arrives in onAPIRequestSuccess or
            // onAPIRequestFailure.
            API.getInstance().asyncCallRequest(request, this);
        } else {
            // Neither a list nor an ID is available, so the host activity is closed.
            String errorMessage = "CheckInDetailsFragment has been initialized with invalid data!";

            Log.e(LOG_TAG, errorMessage, new RuntimeException(errorMessage));
            getActivity().finish();
        }

        handleNotScrollableShadowsVisibility();

        // The listener is never removed, so afterLayout runs after every layout pass and reapplies
        // the theme, title and scroll effects.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                afterLayout();
            }
        });
    }

    /**
     * The order matters: initToolbarMenu and initSettings set the toolbar contents before
     * initScrollView wires the scroll effects that read them.
     */
    private void initializeViews() {
        initBackArrow();
        initToolbarMenu();
        initSettings();
        initScrollView();
        initToolbarTextView();
        initFab();
    }

    /**
     * Called after each layout pass. It passes the full non-scrollable container height, which is
     * the state at scroll position zero. Heights read before the first layout are zero, and this
     * pass replaces them with real sizes.
     */
    private boolean afterLayout() {
        boolean hasNonScrollableFragments = mCheckInFragmentsDescriptor.hasNonScrollableFragments();
        int notScrollableContainerHeight = notScrollableContainer.getHeight();

        handleNotScrollableShadowsVisibility();
        initColorTheme(activityDefinition);
        // Inverted colours are allowed only when the descriptor has no non-scrollable fragments.
        changeColors(!hasNonScrollableFragments);
        initActivityName(activityDefinition);
        // The share button always gets the container height. The title and shadow get zero when
        // there is no non-scrollable area, so the toolbar then stays fully coloured.
        handleScrollOnFAB(toolbar.getHeight(), notScrollableContainerHeight);
        handleScrollOnToolbarTextView(toolbar.getHeight(), hasNonScrollableFragments ? notScrollableContainerHeight : 0);
        handleScrollOnShadow(toolbar.getHeight(), hasNonScrollableFragments ? notScrollableContainerHeight : 0);

        return true;
    }

    /**
     * Initialize back arrow, and implement onClickListener to invoke fragment's parent onBackPressed().
     */
    private void initBackArrow() {
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ContextUtils.isAttachedToNotFinishing(CheckInDetailsFragment.this)) {
                    getActivity().onBackPressed();
                }
            }
        });

    }

    private void initToolbarMenu() {
        // Hides the counters when the descriptor has no social features. The likes-and-comments
        // success callback can still make the likes view visible again.
        if (!mCheckInFragmentsDescriptor.isSocialAvailable()) {
            comments.setVisibility(View.GONE);
            likes.setVisibility(View.GONE);
        }

        // The profile is fetched asynchronously. The likes click listener is attached only in
        // onRetrieved, so likes cannot be tapped until the profile arrives.
        UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
        userProfileRetriever.setRetrieveListener(this);
        userProfileRetriever.retrieveCurrentProfile();

        // Both counters show "0" and unchecked until loadCommentsIfPossible fills them in.
        comments.setText("0");
        comments.setIconText(ArgusIconMap.getInstance().get("COMMENTS").toString());
        comments.setChecked(false);
        likes.setText("0");
        likes.setIconText(ArgusIconMap.getInstance().get("HEART").toString());
        likes.setChecked(false);
        // The filled heart is shown in the checked state, which marks that the signed-in user has
        // liked the check-in.
        likes.setIconTextChecked(ArgusIconMap.getInstance().get("HEART_FILLED").toString());
        likes.setIconText(ArgusIconMap.getInstance().get("HEART").toString());
        // A tap on comments opens the likes-and-comments screen. The force-sync and retry flipper
        // pages get their click actions here.
        comments.setOnClickListener(openLikesAndComments);
        forceSyncCheckIn.setOnClickListener(onForceSyncActionClickListener);
        retyDownloadComments.setOnClickListener(onRetryDownloadCommentsActionClickListener);
    }

    /**
     * Shows the menu on the page that follows comment loading: progress while loading, retry before
     * any success, social counts after.
     */
    private void showCommentsPage(boolean animate) {
        if (toolbarMenuFlipper.getVisibility() != View.VISIBLE)
            toolbarMenuFlipper.setVisibility(View.VISIBLE);

        // Example: before the first success with a load running, the progress page shows; after a
        // failure, the retry page shows. Once commentsLoaded is true, later reloads keep the
        // social page.
        if (commentsLoadingInProgress && !commentsLoaded) {
            toolbarMenuFlipper.setDisplayedChild(TOOLBAR_MENU_FLIPPER_PAGE_PROGRESS, animate);
        } else if (!commentsLoaded) {
            toolbarMenuFlipper.setDisplayedChild(TOOLBAR_MENU_FLIPPER_PAGE_DOWNLOAD_COMMENTS, animate);
        } else {
            toolbarMenuFlipper.setDisplayedChild(TOOLBAR_MENU_FLIPPER_PAGE_SOCIAL, animate);
        }
    }

    /**
     * Chooses the flipper page from three facts: whether a list exists, whether the oldest
     * check-in has an ID, and whether a session exists. For example, an unsynced check-in with a
     * session shows the force-sync page, and without a session the flipper is hidden.
     */
    private void handleToolbarMenuState(boolean animate) {
        if (checkIns != null && !checkIns.isEmpty()) {
            ICheckIn oldestCheckIn = APIObjectUtils.getOldestCheckIn(checkIns);
            Assert.assertNotNull("Oldest check-in cannot be null at this point!", oldestCheckIn);
            Session session = SessionController.getDefaultSession();
            // The assertion enforces that a non-empty list always yields an oldest check-in.
            if (oldestCheckIn.getId() != null && session != null) {
                // A synced check-in's page follows comment loading as for a check-in loaded by ID.
                showCommentsPage(animate);
            } else if (oldestCheckIn.getId() == null && session != null) {
                // An unsynced check-in with a session gets the force-sync page, whose button calls
                // forceOldestCheckInSync.
                if (toolbarMenuFlipper.getVisibility() != View.VISIBLE)
                    toolbarMenuFlipper.setVisibility(View.VISIBLE);
                toolbarMenuFlipper.setDisplayedChild(TOOLBAR_MENU_FLIPPER_PAGE_FORCE_SYNC, animate);
            } else {
                if (toolbarMenuFlipper.getVisibility() != View.GONE)
                    toolbarMenuFlipper.setVisibility(View.GONE);
            }
        } else {
            // No list yet, which is ID mode before the fetch finishes. The comment pages show only
            // when a session exists.
            if (checkInId != null) {
                Session session = SessionController.getDefaultSession();

                if (session != null) {
                    showCommentsPage(animate);
                } else {
                    if (toolbarMenuFlipper.getVisibility() != View.GONE)
                        toolbarMenuFlipper.setVisibility(View.GONE);
                }
            } else {
                if (toolbarMenuFlipper.getVisibility() != View.GONE)
                    toolbarMenuFlipper.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The menu is shown only for the signed-in user's own check-in, or when neither an owner ID
     * nor a session exists.
     */
    private void initSettings() {
        Session session = SessionController.getDefaultSession();
        boolean showSettings = false;
        boolean noUserData = checkInUserId == null && session == null;
        // The owner comparison ignores case here.
        boolean thisUserCheckIn = checkInUserId != null && session != null && checkInUserId.equalsIgnoreCase(session.getUserId());

        if (noUserData || thisUserCheckIn) {
            showSettings = true;
        }

        if (showSettings) {
            toolbar.inflateMenu(R.menu.checkin_details_menu);

            MenuItem item = toolbar.getMenu().findItem(R.id.action_report_a_problem);
            if (item != null) {
                // Report-a-problem needs a session, so it is hidden without one.
                item.setVisible(session != null);
            }

            // Runs again after the fragments are added, because the descriptor decides whether
            // editing is allowed.
            updateEditOptionVisibility();

            // The calorie goal item is made visible only for the "consumedcalories" type; for
            // other types it keeps its visibility from the menu resource.
            MenuItem editGoalItem = toolbar.getMenu().findItem(R.id.action_edit_calories_goal);
            if ("consumedcalories".equalsIgnoreCase(checkInType)) {
                editGoalItem.setVisible(true);
            }

            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_edit_calories_goal:
                            GoalWeightSetupActivity.start(getActivity(), true, false);
                            break;
                        case R.id.action_edit:
                            handleEditCheckIn();
                            break;
                        case R.id.action_delete:
                            handleDeleteCheckIn();
                            break;
                        case R.id.action_report_a_problem:
                            handleReportProblem();
                            break;
                    }

                    // Returns false for every item, so the click is not reported as consumed.
                    return false;
                }
            });

            ColorUtils.setToolbarTextAndIconColors(toolbar, Color.WHITE);
        }
    }

    /**
     * Opens the completion screen for a result, using the oldest check-in.
     */
    private void handleEditCheckIn() {
        Activity parentActivity = getActivity();
        ICheckIn oldestCheckIn = APIObjectUtils.getOldestCheckIn(checkIns);
        CompletionActivity.startActivityForResult(parentActivity, oldestCheckIn);
    }

    /**
     * Asks for confirmation first; only the positive button deletes anything.
     */
    private void handleDeleteCheckIn() {
        if (checkIns != null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(toolbar.getContext());

            alertDialogBuilder.setMessage(R.string.dialog_delete_check_in_message);
            alertDialogBuilder.setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (checkIns != null && !checkIns.isEmpty()) {
                        // Each check-in is rebuilt from its primary and secondary values, and each
                        // copy carries version plus one (for example, version 3 is sent as 4). The
                        // list's own entries are left unchanged.
                        ICheckIn[] list = new ICheckIn[checkIns.size()];

                        int index = 0;
                        for (ICheckIn checkIn : checkIns) {
                            CheckIn checkInCopy = new CheckIn(checkIn.getPrimaryValues(), checkIn.getSecondaryValues());
                            checkInCopy.setVersion(checkInCopy.getVersion() + 1);
                            list[index] = checkInCopy;
                            index++;
                        }

                        // All copies go into one DELETE intent under "CHECK INS", unlike
                        // onRemoveCheckIn, which sends a single check-in under "CHECK IN".
                        Intent insertConsumableCheckInIntent = new Intent(getActivity(), CheckInsSyncService.class);
                        insertConsumableCheckInIntent.putExtra("ACTION TYPE", "DELETE");
                        insertConsumableCheckInIntent.putExtra("CHECK INS", list);
                        getActivity().startService(insertConsumableCheckInIntent);
                    }

                    // The activity closes after confirmation even when the list is empty.
                    getActivity().finish();
                }
            });
            alertDialogBuilder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    private void handleReportProblem() {
        // Opens the support presenter with the full list, but only while attached to an activity
        // that is not finishing.
        if (checkIns != null && !ContextUtils.isDetachedOrAttachedToFinishing(this)) {
            mTechnicalSupportPresenter.open(this, checkIns);
        }
    }

    private void initScrollView() {
        // Each scroll event recomputes every scroll effect from the new y value.
        scrollView.setOnScrollViewListener(new CustomScrollView.OnScrollViewListener() {
            @Override
            public void onScrollChanged(CustomScrollView customScrollView, int x, int y, int oldx, int oldy) {
                handleNotScrollableShadowsVisibility();
                boolean hasNonScrollableFragments = mCheckInFragmentsDescriptor.hasNonScrollableFragments();
                int toolbarHeight = toolbar != null ? toolbar.getHeight() : 0;
                int notScrollableContainerHeight = notScrollableContainer != null ? notScrollableContainer.getHeight() : 0;
                // The visible part of the non-scrollable area: for example, a 300 px container
                // scrolled by 120 leaves 180.
                int notScrollableContainerPosition = notScrollableContainerHeight - y;

                if (hasNonScrollableFragments) {
                    // The top shadow is pinned at the scroll offset, and the fragments container
                    // moves at half speed: y = 120 moves it to 60, and odd values round down
                    // through integer division.
                    if (notScrollableShadowTop != null)
                        notScrollableShadowTop.setY(y);

                    if (notScrollableFragmentsContainer != null)
                        notScrollableFragmentsContainer.setY(y / 2);
                }

                // The share button always gets the container position. The title and shadow get
                // zero without a non-scrollable area, which keeps the toolbar fully visible.
                handleScrollOnFAB(toolbarHeight, notScrollableContainerPosition);
                handleScrollOnToolbarTextView(toolbarHeight, hasNonScrollableFragments ? notScrollableContainerPosition : 0);
                handleScrollOnShadow(toolbarHeight, hasNonScrollableFragments ? notScrollableContainerPosition : 0);
            }
        });
    }

    /**
     * True when the descriptor has no non-scrollable fragments. In that case the toolbar stays as
     * it is and the non-scrollable shadows are hidden.
     */
    boolean isToolbarVisible() {
        return !mCheckInFragmentsDescriptor.hasNonScrollableFragments();
    }

    /**
     * The shadows around the non-scrollable area are shown only when that area holds fragments.
     */
    private void handleNotScrollableShadowsVisibility() {
        if (isToolbarVisible()) {
            notScrollableShadowTop.setVisibility(View.GONE);
            notScrollableShadowBottom.setVisibility(View.GONE);
        } else {
            notScrollableShadowTop.setVisibility(View.VISIBLE);
            notScrollableShadowBottom.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called after fragments are added and after a sync. It always detaches the button first, so
     * re-adding never hits the "child already has a parent" error, and the button stays detached
     * when sharing is impossible.
     */
    private void handleFabVisibility() {
        if (shareButton != null) {
            if (shareButton.getParent() != null) {
                ((ViewGroup) shareButton.getParent()).removeView(shareButton);
            }

            Session session = SessionController.getDefaultSession();
            // Sharing needs an ID, an owner ID, a session with a user ID equal to the owner
            // (case-sensitive here, unlike initSettings) and a non-empty list.
            boolean sharingImpossible = checkInId == null || TextUtils.isEmpty(checkInUserId) || session == null || TextUtils.isEmpty(session.getUserId()) || !session.getUserId().equals(checkInUserId) || checkIns == null || checkIns.isEmpty();

            if (!sharingImpossible) {
                // A non-negative value is the index of the scrollable child that the button is
                // anchored to.
                int itemWithWeightPosition = mCheckInFragmentsDescriptor.shareFloatingActionButtonPosition();
                int fabSize = shareButton.getContext().getResources().getDimensionPixelSize(R.dimen.fab_size);

                // -1 means no anchor item. The button then goes in the bottom container, above the
                // insight report button (at the bottom when that is gone) and aligned right, at full
                // size, as handleScrollOnFAB may have shrunk it in its layout place.
                if (itemWithWeightPosition == -1) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(fabSize, fabSize);
                    params.bottomMargin = shareButton.getContext().getResources().getDimensionPixelOffset(R.dimen.fab_margin_bottom);
                    params.rightMargin = shareButton.getContext().getResources().getDimensionPixelOffset(R.dimen.fab_margin_right);
                    params.addRule(RelativeLayout.ABOVE, R.id.generate_report);
                    params.alignWithParent = true;
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    shareButton.setLayoutParams(params);
                    // The bottom container comes from the fragment's view, so this runs only while
                    // getView is non-null.
                    ViewGroup bottomContainer = (ViewGroup) getView().findViewById(R.id.bottom_container);
                    bottomContainer.addView(shareButton);
                    shareButton.setScaleX(1);
                    shareButton.setScaleY(1);
                    shareButton.setAlpha(1);
                } else {
                    // Anchored mode: the button goes into scrollViewRoot, aligned to the top of
                    // the scrollable container and offset by the heights of the children above the
                    // anchor.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(fabSize, fabSize);
                    params.rightMargin = shareButton.getContext().getResources().getDimensionPixelOffset(R.dimen.fab_margin_right);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.addRule(RelativeLayout.ALIGN_TOP, R.id.linear_layout_check_in_details_scrollable_fragments);

                    int fragmentsAmount = scrollableFragmentsContainer.getChildCount();
                    int heightOfFragments = 0;

                    // The anchor is clamped to the last child. With no children it becomes -1 and
                    // the loop adds nothing.
                    if (itemWithWeightPosition >= fragmentsAmount) {
                        itemWithWeightPosition = fragmentsAmount - 1;
                    }

                    for (int i = 0; i < itemWithWeightPosition; ++i) {
                        View view = scrollableFragmentsContainer.getChildAt(i);
                        int height = view.getHeight();

                        // Height falls back from the laid-out height to the measured height, and
                        // then to the measured height after forceLayout, which only marks the
                        // container for a new layout.
                        if (height == 0) {
                            height = view.getMeasuredHeight();

                            if (height == 0) {
                                scrollableFragmentsContainer.forceLayout();
                                height = view.getMeasuredHeight();
                            }
                        }

                        heightOfFragments += height;
                    }
                    // Half the button sits above the anchor's top edge. For example, a 56 px
                    // button with 200 px and 150 px children above the anchor gives -28 + 350 =
                    // 322.
                    params.topMargin = -fabSize / 2 + heightOfFragments;
                    shareButton.setLayoutParams(params);
                    scrollViewRoot.addView(shareButton);
                }
            }
        }
    }


    /**
     * Result of the by-ID fetch. A null response is treated as a failure, so the retry handling
     * runs.
     */
    @Override
    public void onAPIRequestSuccess(APIRequest<CheckIn> request, CheckIn response) {
        try {
            if (ContextUtils.isAttachedToNotFinishing(this)) {
                if (response == null) {
                    onAPIRequestFailure(request, new APIException("Empty response"));
                } else {
                    // The list is replaced by the fetched check-in, and the identity fields take
                    // the server's values. Sharing, the toolbar and comments then use those
                    // values.
                    checkIns = new ArrayList<>(1);
                    checkIns.add(response);
                    checkInId = response.getId();
                    checkInUserId = response.getUserId();
                    checkInType = response.getType();
                    checkInSubtype = response.getSubtype();

                    addFragmentsIntoContainer(checkIns);
                    // Likes and comments that arrived before the check-in were shown without its owner.
                    if (commentsLoaded) {
                        // Runs only when comments loaded before the check-in arrived.
                        // loadCommentsIfPossible always sends a request when it can, so other
                        // cases depend on onResume.
                        loadCommentsIfPossible();
                    }

                    // Clears every pending runnable on the handler, both the delayed spinner and
                    // any pending share-button unlock.
                    handler.removeCallbacksAndMessages(null);
                    if (fullScreenWaitView != null && fullScreenWaitView.isShowing())
                        fullScreenWaitView.dismiss();
                }
            }
        } catch (Throwable t) {
            Log.w(LOG_TAG, "Error occurred while updating the UI with checkins fetched from API", t);
        }
    }

    @Override
    public void onAPIRequestFailure(final APIRequest<CheckIn> request, APIException e) {
        Log.w(LOG_TAG, "Failed attempt to fetch checkin from the API", e);
        try {
            if (!ContextUtils.isDetachedOrAttachedToFinishing(this)) {
                handler.removeCallbacksAndMessages(null);
                if (fullScreenWaitView != null && fullScreenWaitView.isShowing())
                    fullScreenWaitView.dismiss();

                // A retry sends the same request with this fragment as the callback, so a later
                // success still goes through onAPIRequestSuccess.
                Runnable retry = new Runnable() {
                    @Override
                    public void run() {
                        API.getInstance().asyncCallRequest(request, CheckInDetailsFragment.this);
                    }
                };
                // ExceptionHandlerResolver decides how the failure is shown and whether to offer
                // the retry runnable.
                ExceptionHandlerResolver.resolveApiFailure(getActivity(), request, e, retry);
            }
        } catch (Throwable t) {
            Log.w(LOG_TAG, "Error occurred following a failed attempt to fetch checkin from the API", t);
        }
    }

    /**
     * Colours the root and status bar from the descriptor and definition.
     */
    private void initColorTheme(ActivityDefinition activityDefinition) {
        root.setBackgroundColor(mCheckInFragmentsDescriptor.getRootBackgroundColor());
        // The toolbar's own background is cleared; its colour is drawn by setColor, up to the
        // height that handleScrollOnToolbarTextView sets.
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        toolbar.setColor(DetailsBackgroundColorResolver.getToolbarColor(activityDefinition));
        // Passes both the status-bar colour and the toolbar colour to ColorUtils.
        ColorUtils.setStatusBarColor(getActivity(), DetailsBackgroundColorResolver.getStatusBarColorForLollipop(activityDefinition), DetailsBackgroundColorResolver.getToolbarColor(activityDefinition));
        ColorUtils.setToolbarTextAndIconColors(toolbar, Color.WHITE);
    }

    /**
     * Paints everything white first. When the definition asks for inverted colours and the flag is
     * true, it then repaints everything in the subtitle colour.
     */
    private void changeColors(boolean isNotScrollableContainerUsed) {
        try {
            if (!ContextUtils.isDetachedOrAttachedToFinishing(this)) {
                // The int overload does the actual painting. This overload only chooses which
                // colour to pass.
                changeColors(Color.WHITE);

                // afterLayout passes true only when there are no non-scrollable fragments.
                if (DetailsBackgroundColorResolver.shouldColorsBeInverted(activityDefinition) && isNotScrollableContainerUsed) {
                    int goalsValueColor = ContextCompat.getColor(getActivity(), R.color.options_activity_details_subtitle_text_color);
                    changeColors(goalsValueColor);
                }

            }
        } catch (Throwable t) {
            Log.w(LOG_TAG, "Error occurred while trying to change colors in the UI", t);
        }
    }

    /**
     * Applies one colour to the title, both counters in their checked and unchecked states, and
     * the toolbar text and icons.
     */
    private void changeColors(int color) {
        try {
            if (!ContextUtils.isDetachedOrAttachedToFinishing(this)) {
                toolbarTextView.setTextColor(color);
                likes.setTextColor(color);
                likes.setIconColor(color);
                likes.setIconColorChecked(color);
                likes.setTextColorChecked(color);
                comments.setTextColor(color);
                comments.setIconColor(color);
                comments.setIconColorChecked(color);
                comments.setTextColorChecked(color);
                ColorUtils.setToolbarTextAndIconColors(toolbar, color);
            }
        } catch (Throwable t) {
            Log.w(LOG_TAG, "Error occurred while attempting to update colors in the UI", t);
        }
    }

    /**
     * Syncs the oldest check-in through the bound service, showing a blocking progress dialog. On
     * success it adopts the server copy and its identity fields, and onSuccess runs last.
     */
    private void forceOldestCheckInSync(final @Nullable Runnable onSuccess) {
        final ICheckIn oldestCheckIn = APIObjectUtils.getOldestCheckIn(checkIns);
        // The service is taken from the binder, which is null until onServiceConnected and again
        // after a disconnect.
        final CheckInsSyncService syncService = mSyncServiceBinder != null ? mSyncServiceBinder.getService() : null;

        // The service is not bound yet, so only the flag is set. onServiceConnected later syncs
        // with a null callback, so the onSuccess passed here is not kept.
        if (syncService == null) {
            forceSyncWhenConnectedToSyncService = true;
            return;
        }

        if (oldestCheckIn == null) {
            String errorMessage = "Could not force sync check-in as its null!";

            Log.e(LOG_TAG, errorMessage, new RuntimeException(errorMessage));
        } else {
            try {
                Activity activity = getActivity();
                if (!ContextUtils.isGoneOrFinishing(activity)) {
                    CharSequence progressTitle = activity.getString(R.string.dialog_force_sync_check_in_title);
                    CharSequence progressMessage = activity.getString(R.string.dialog_force_sync_check_in_message);
                    // Indeterminate and not cancelable, so the user cannot leave the dialog while
                    // the sync runs.
                    final ProgressDialog ringProgressDialog = ProgressDialog.show(activity, progressTitle, progressMessage, true, false);

                    ringProgressDialog.show();

                    // The listener captures the dialog and oldestCheckIn, so each call has its own
                    // dialog and its own entry to replace.
                    syncService.forceSyncCheckIn(oldestCheckIn, new CheckInsSyncService.OnCheckInForceSyncListener() {
                        @Override
                        public void onCheckInSyncSucceed(ICheckIn newCheckIn) {
                            dismissDialog();
                            try {
                                if (ContextUtils.isAttachedToNotFinishing(CheckInDetailsFragment.this)) {
                                    // Comments are loaded only when there was no ID before and the
                                    // sync produced one. For example, null becomes an ID and
                                    // comments load; an existing ID does not trigger a load.
                                    boolean loadComments = checkInId == null;
                                    // The server copy replaces the old entry by identity and is
                                    // appended at the end. Code that needs the oldest entry calls
                                    // getOldestCheckIn, which does not depend on position.
                                    checkIns.remove(oldestCheckIn);
                                    checkIns.add(newCheckIn);
                                    checkInId = newCheckIn.getId();
                                    checkInType = newCheckIn.getType();
                                    checkInSubtype = newCheckIn.getSubtype();
                                    checkInUserId = newCheckIn.getUserId();
                                    loadComments = checkInId != null && loadComments;
                                    // Refreshes the children with the new list and re-evaluates
                                    // the share button, which needs the new ID.
                                    onInvalidate();

                                    if (loadComments) {
                                        loadCommentsIfPossible();
                                    }
                                    handleFabVisibility();
                                }
                                // Menu state and onSuccess are applied outside the attachment
                                // check, whatever the fragment's state.
                                handleToolbarMenuState(true);
                            } catch (Throwable t) {
                                Log.w(LOG_TAG, "Error occurred while handling successfully synchronized checkins", t);
                            }

                            if (onSuccess != null)
                                onSuccess.run();
                        }

                        @Override
                        public void onCheckInSyncFailed(APIException exception) {
                            // On failure, the check-in stays unsynced and the menu returns to the
                            // force-sync page.
                            Log.e(LOG_TAG, String.format("Synchronizing check-in failed (checkin data: \"%s\")", oldestCheckIn), exception);
                            dismissDialog();
                            handleToolbarMenuState(true);
                            Activity activity = getActivity();
                            if (ContextUtils.isAttachedToNotFinishing(CheckInDetailsFragment.this)) {
                                ToastUtils.makeErrorToast(activity, exception.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }

                        // Any error while dismissing the dialog is swallowed, for example when its
                        // window is already gone.
                        private void dismissDialog() {
                            try {
                                ringProgressDialog.dismiss();
                            } catch (Throwable t) {}
                        }
                    });
                }
            } catch (Throwable t) {
                Log.w(LOG_TAG, "Could not force sync check-in!", t);
            }
        }
    }

    /**
     * Sends INSERT to the sync service, then adds the check-in to the list and refreshes the
     * children without waiting for the sync.
     */
    @Override
    public void onAddCheckIn(ICheckIn checkIn) {
        Intent insertConsumableCheckInIntent = new Intent(getActivity(), CheckInsSyncService.class);
        insertConsumableCheckInIntent.putExtra("ACTION TYPE", "INSERT");
        insertConsumableCheckInIntent.putExtra("CHECK IN", checkIn);
        getActivity().startService(insertConsumableCheckInIntent);
        checkIns.add(checkIn);
        onInvalidate();
    }

    /**
     * Sends UPDATE, then puts the new check-in at the index of the stored entry with the same
     * remote ID, compared case-insensitively.
     */
    @Override
    public void onUpdateCheckIn(ICheckIn checkIn) {
        Intent insertConsumableCheckInIntent = new Intent(getActivity(), CheckInsSyncService.class);
        insertConsumableCheckInIntent.putExtra("ACTION TYPE", "UPDATE");
        insertConsumableCheckInIntent.putExtra("CHECK IN", checkIn);
        getActivity().startService(insertConsumableCheckInIntent);
        Iterator<ICheckIn> iter = checkIns.iterator();
        // A first pass finds the index, and a second pass removes that entry. For example, [A, B,
        // C] with B updated becomes [A, C] and then [A, B', C].
        int indexOfContainingCheckIn = -1;

        for (int i = 0; i < checkIns.size(); ++i) {
            ICheckIn curCheckIn = checkIns.get(i);

            // Entries with an empty remote ID never match, so a check-in without a remote ID is
            // sent to the service but left unchanged in the list.
            if(curCheckIn != null && !TextUtils.isEmpty(curCheckIn.getRemoteId()) &&
                    curCheckIn.getRemoteId().equalsIgnoreCase(checkIn.getRemoteId())) {
                indexOfContainingCheckIn = i;
                break;
            }
        }

        // No match means the list is not refreshed either.
        if(indexOfContainingCheckIn == -1) {
            return;
        }

        while (iter.hasNext()) {
            ICheckIn storedCheckIn = iter.next();

            if (storedCheckIn != null && !android.text.TextUtils.isEmpty(storedCheckIn.getRemoteId()) &&
                    storedCheckIn.getRemoteId().equalsIgnoreCase(checkIn.getRemoteId())) {
                iter.remove();
                break;
            }
        }

        // The insertion index is the one from the first pass, so the order is kept.
        checkIns.add(indexOfContainingCheckIn, checkIn);
        onInvalidate();
    }

    /**
     * Sends DELETE first, then removes from the list every entry whose remote ID matches, compared
     * case-sensitively.
     */
    @Override
    public void onRemoveCheckIn(ICheckIn checkIn) {
        sendRemoveCheckinToServer(checkIn);
        Iterator<ICheckIn> iter = checkIns.iterator();
        while (iter.hasNext()) {
            ICheckIn curCheckIn = iter.next();
            // If either remote ID is empty nothing is removed, but the children are still
            // refreshed.
            if (!TextUtils.isEmpty(curCheckIn.getRemoteId()) && !TextUtils.isEmpty(checkIn.getRemoteId()) && curCheckIn.getRemoteId().equals(checkIn.getRemoteId())) {
                iter.remove();
            }
        }
        // Children refresh from the list in its state after the removal.
        onInvalidate();
    }

    /**
     * Children without a view are skipped. shouldShowFragment decides visibility, and only the
     * visible children are refreshed with the current list.
     */
    @Override
    public void onInvalidate() {
        for (CheckinDetailFragment child : mCheckInFragmentsDescriptor.getFragmentList()) {
            View view = child.getView();

            if (view != null) {
                // A hidden child keeps its old data until it is shown again.
                if (child.shouldShowFragment()) {
                    view.setVisibility(View.VISIBLE);
                    child.refresh(checkIns);
                } else {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    private void sendRemoveCheckinToServer(ICheckIn checkIn) {
        Intent insertConsumableCheckInIntent = new Intent(getActivity(), CheckInsSyncService.class);
        insertConsumableCheckInIntent.putExtra("ACTION TYPE", "DELETE");
        insertConsumableCheckInIntent.putExtra("CHECK IN", checkIn);
        getActivity().startService(insertConsumableCheckInIntent);
    }

    /**
     * The painted toolbar height is the toolbar height minus the offset. The title fades linearly
     * while that visible part goes from 80% down to 20% of the toolbar height.
     */
    private void handleScrollOnToolbarTextView(int toolbarHeight, int scrollYOffset) {
        int visibleToolbar = toolbarHeight - scrollYOffset;

        toolbar.setColorHeight(visibleToolbar);

        // Example: a 100 px toolbar gives 80 and 20. An offset of 50 leaves 50 visible, so alpha =
        // (50 - 20) / 60 = 0.5; at 80 or more alpha is 1, and at 20 or less it is 0.
        float lowThreshold = (float) (toolbarHeight * 0.8);
        float highThreshold = (float) (toolbarHeight * 0.2);

        if (visibleToolbar < lowThreshold) {
            if (visibleToolbar > highThreshold) {
                float diff = lowThreshold - highThreshold;
                // The cast drops the fraction before dividing, so 50.7 visible gives a factor of
                // 30, not 30.7.
                float factor = (int) (visibleToolbar - highThreshold);
                float alpha = factor / diff;
                toolbarTextView.setAlpha(alpha);
            } else {
                toolbarTextView.setAlpha(0);
            }
        } else {
            toolbarTextView.setAlpha(1);
        }
    }

    /**
     * The shadow alpha is 1 while the offset is at most the toolbar height, and 0 once it reaches
     * the toolbar height plus the shadow height, fading linearly in between.
     */
    private void handleScrollOnShadow(int toolbarHeight, int scrollYOffset) {
        float diff = getResources().getDimensionPixelOffset(R.dimen.shadow_height);
        float lowThreshold = toolbarHeight + diff;
        float highThreshold = toolbarHeight;

        // Example: a 100 px toolbar and a 10 px shadow with offset 104 give (110 - 104) / 10 =
        // 0.6. With offset 0, as when there is no non-scrollable area, alpha stays 1.
        if (scrollYOffset < lowThreshold) {
            if (scrollYOffset > highThreshold) {
                float factor = lowThreshold - scrollYOffset;
                float alpha = factor / diff;
                toolbarShadow.setAlpha(alpha);
            } else {
                toolbarShadow.setAlpha(1);
            }
        } else {
            toolbarShadow.setAlpha(0);
        }
    }

    /**
     * Shrinks and fades the share button as it reaches the toolbar. Errors are logged, not thrown,
     * because this runs on every scroll.
     */
    private void handleScrollOnFAB(int toolbarHeight, int scrollYOffset) {
        try {
            // Acts only in anchored mode; a button in the bottom container keeps full size and is
            // not affected by scrolling.
            if (shareButton.getParent() == scrollViewRoot) {
                int heightOfElementsAboveWeightedItem = 0;
                int fabYPosition;
                int highThreshold;

                int itemWithWeightPosition = mCheckInFragmentsDescriptor.shareFloatingActionButtonPosition();

                if (itemWithWeightPosition > -1) {
                    int fragmentsAmount = scrollableFragmentsContainer.getChildCount();

                    // The sum also stops at the child count, so an anchor past the last child adds
                    // every child's height.
                    for (int i = 0; i < itemWithWeightPosition && i < fragmentsAmount; ++i) {
                        View view = scrollableFragmentsContainer.getChildAt(i);
                        int height = view.getHeight();

                        if (height == 0) {
                            height = view.getMeasuredHeight();

                            if (height == 0) {
                                scrollableFragmentsContainer.forceLayout();
                                height = view.getMeasuredHeight();
                            }
                        }

                        heightOfElementsAboveWeightedItem += height;
                    }
                }

                // Half the button size, read from the same dimension as its layout size.
                float ballSizeHalf = (float) ((getActivity().getResources().getDimension(R.dimen.fab_size)) / 2.0);
                highThreshold = (int) (toolbarHeight + ballSizeHalf);
                // The button centre's distance below the toolbar edge, with the sign flipped.
                // Example: a 100 px toolbar and half-size 28 give 128; with offset 50 and 60 px
                // above the anchor the result is 18.
                fabYPosition = highThreshold - scrollYOffset - heightOfElementsAboveWeightedItem;

                if (fabYPosition > 0) {
                    if (fabYPosition < ballSizeHalf) {
                        float factor = fabYPosition;
                        float scale = (float) (1.0 - (factor / ballSizeHalf) / 2.0);
                        float alpha = (float) (1.0 - (factor / ballSizeHalf) * 2.0);

                        // With factor 14 of 28, scale = 0.75 and alpha = 0. This branch yields
                        // scales from 0.5 to 1, and only values above 0.7 are applied, so smaller
                        // ones keep the last applied scale.
                        if (scale > 0.7) {
                            shareButton.setScaleX(scale);
                            shareButton.setScaleY(scale);
                        }

                        shareButton.setAlpha(alpha);
                    } else {
                        shareButton.setScaleX(0);
                        shareButton.setScaleY(0);
                        shareButton.setAlpha(0);
                        shareButton.invalidate();
                    }
                } else {
                    shareButton.setScaleX(1);
                    shareButton.setScaleY(1);
                    shareButton.setAlpha(1);
                    shareButton.invalidate();
                }
            }
        } catch (Throwable t) {
            Log.w(LOG_TAG, "Error occurred while updating the share button", t);
        }
    }

    /**
     * The title is the definition's title, lowercased and then capitalised, or "Details" when
     * there is none.
     */
    private void initActivityName(ActivityDefinition activityDefinition) {
        String activityName = "Details";
        if (activityDefinition != null && !TextUtils.isEmpty(activityDefinition.getTitle())) {
            activityName = TextUtils.capitalise(activityDefinition.getTitle().toLowerCase());
        }

        // Applied only when the text changes, so repeated afterLayout calls do not redo the
        // padding or call useSmallPadding again.
        if (!toolbarTextView.getText().toString().equalsIgnoreCase(activityName)) {
            toolbarTextView.setText(activityName);

            // For second-line alignment, the left padding is the check-in inner margin minus the
            // back-arrow width. Otherwise every child switches to small padding and the title gets
            // none.
            if (mCheckInFragmentsDescriptor.isAlignedToSecondLine()) {
                int innerMarginForCheckIns = getResources().getDimensionPixelOffset(R.dimen.inner_margin_checkins);
                int activityBackArrowWidth = getResources().getDimensionPixelOffset(R.dimen.activity_back_arrow_width);
                toolbarTextView.setPadding(innerMarginForCheckIns - activityBackArrowWidth, 0, 0, 0);
            } else {
                List<CheckinDetailFragment> fragmentList = mCheckInFragmentsDescriptor.getFragmentList();
                for (CheckinDetailFragment fragment : fragmentList) {
                    fragment.useSmallPadding();
                }

                toolbarTextView.setPadding(0, 0, 0, 0);
            }
        }

    }

    /**
     * Requires a definition and an attached activity that is not finishing. It removes stray
     * untagged fragments, then adds the descriptor's children under their tags so repeated calls
     * do not duplicate them.
     */
    private void addFragmentsIntoContainer(ArrayList<ICheckIn> checkIns) {
        try {
            // Runs from asynchronous callbacks as well, so the attachment check guards
            // getActivity.
            if (!ContextUtils.isDetachedOrAttachedToFinishing(this) && activityDefinition != null) {
                FragmentManager manager = getActivity().getSupportFragmentManager();
                // Every untagged fragment in the host's manager except this one is removed.
                List<Fragment> allFragments = manager.getFragments();

                if (allFragments != null) {
                    FragmentTransaction transaction = manager.beginTransaction();

                    for (Fragment fragment : allFragments) {
                        if (this != fragment) {
                            if (fragment.getTag() == null) {
                                transaction.remove(fragment);
                            }
                        }
                    }
                    // commitAllowingStateLoss lets this run from API callbacks after the host
                    // state has been saved.
                    transaction.commitAllowingStateLoss();
                }

                FragmentTransaction transaction = manager.beginTransaction();

                // The descriptor gets the list before its children are added and shown.
                mCheckInFragmentsDescriptor.fillData(checkIns);
                List<CheckinDetailFragment> featureFragments = mCheckInFragmentsDescriptor.getFragmentList();

                for (CheckinDetailFragment child : featureFragments) {
                    // An existing fragment with the same tag is removed in the same transaction
                    // before the new child is added.
                    CheckinDetailFragment fragment = (CheckinDetailFragment) manager.findFragmentByTag(child.getDetailFragmentTag());

                    if (fragment != null) {
                        transaction.remove(fragment);
                    }

                    // The descriptor's isScrollable flag picks the target container.
                    transaction.add(child.isScrollable() ? R.id.linear_layout_check_in_details_scrollable_fragments : R.id.linear_layout_check_in_details_not_scrollable_fragments, child, child.getDetailFragmentTag());
                    // Child changes come back through this fragment's ICheckInChangedListener
                    // methods.
                    child.attachCallback(this);
                }

                // The commit is scheduled, not immediate, so the children may have no views yet
                // when the lines below run.
                transaction.commitAllowingStateLoss();
                scrollView.setScrollingEnabled(mCheckInFragmentsDescriptor.isScrollingEnabled());
                notScrollableFragmentsContainer.requestLayout();
                scrollableFragmentsContainer.requestLayout();
                // Posted so that placing the share button can read laid-out child heights. The
                // "consumedcalories" type never gets a share button here.
                scrollableFragmentsContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!checkInType.equalsIgnoreCase("consumedcalories"))
                            handleFabVisibility();
                    }
                });

                // Wiring runs after the transaction is scheduled, and the edit item is
                // re-evaluated with the filled descriptor.
                mCheckInFragmentsDescriptor.wireFragments();
                updateEditOptionVisibility();
            }

        } catch (Throwable t) {
            Log.w(LOG_TAG, "Error occurred while adding fragments to container and updating the UI", t);
        }
    }

    /**
     * The edit item exists only when initSettings inflated the menu; otherwise findItem returns
     * null and nothing changes.
     */
    private void updateEditOptionVisibility() {
        MenuItem editCheckInItem = toolbar.getMenu().findItem(R.id.action_edit);
        if (editCheckInItem != null) {
            boolean isEditable = mCheckInFragmentsDescriptor.isEditableFromCompletionScreen();
            editCheckInItem.setVisible(isEditable);
        }
    }

    private void initFab() {
        // For food, the button is filled with the definition's colour and gets a white icon. Other
        // definitions colour only the icon, and with no definition the icon is white.
        boolean isMeal = activityDefinition != null && "food".equals(activityDefinition.getType());
        if (activityDefinition != null) {
            if (isMeal) {
                shareButton.setBackgroundColor(DetailsBackgroundColorResolver.getFabIconColor(activityDefinition));
                shareButton.setBackgroundColorPressed(DetailsBackgroundColorResolver.getFabIconColor(activityDefinition));
                shareButton.setIconColor(Color.WHITE);
                shareButton.setIconColorPressed(Color.WHITE);
            } else {
                shareButton.setIconColor(DetailsBackgroundColorResolver.getFabIconColor(activityDefinition));
                shareButton.setIconColorPressed(DetailsBackgroundColorResolver.getFabIconColor(activityDefinition));
            }
        } else {
            shareButton.setIconColor(Color.WHITE);
            shareButton.setIconColorPressed(Color.WHITE);
        }

        // A tap goes through the permission request before sharing.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareWithPermissions();
            }
        });
    }

    /**
     * Shares only once external storage permission is granted, because the screenshot is written
     * to the public Pictures folder; a denial does nothing.
     */
    private void shareWithPermissions() {
        PermissionsHandler.withContextOf(this)
                .tryToObtain(Permissions.Preset.EXTERNAL_STORAGE,
                        new IfGrantedThen() {
                            @Override
                            public void run() {
                                share();
                            }
                        },
                        IfNotGrantedThen.DO_NOTHING
                );
    }

    /**
     * Disables the button first; the runnable posted by setShareButtonEnabled turns it back on
     * after a second.
     */
    private void share() {
        setShareButtonEnabled(false);

        try {
            // If the check-in has no ID yet and we're logged in, sync it first and share afterwards
            if (!refresh() && SessionController.getDefaultSession() != null) {
                // refresh returned false, meaning attached without an ID, and a session exists.
                // After the sync succeeds, refresh runs again with the new ID.
                forceOldestCheckInSync(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });
            }
        } catch (Throwable t) {
            Log.w(LOG_TAG, "Error occurred while attempting to forcefully synchronize checkins", t);
            setShareButtonEnabled(true);
        }
    }

    /**
     * Starts the share chain and returns false only when attached with no ID. When detached it
     * does nothing and still returns true.
     */
    private boolean refresh() {
        boolean result = true;

        // The title and message strings need the fragment to be attached.
        if (!ContextUtils.isDetachedOrAttachedToFinishing(this)) {
            if (checkInId != null) {
                String title = getString(R.string.dialog_share_prepare_title);
                String message = getString(R.string.dialog_share_prepare_message);
                ShareRequest request = new ShareRequest(checkInId);

                // Each attempt replaces the dialog field; the share callbacks dismiss it.
                dialog = ProgressDialog.show(getActivity(), title, message, true, false);
                API.getInstance().asyncCallRequest(request, shareRequestCallback);
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * A tap on the title acts as back, and a long press opens a dialog with the oldest check-in's
     * details.
     */
    private void initToolbarTextView() {
        toolbarTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view != null && view instanceof TextView) {
                    TextView textView = (TextView) view;

                    // At alpha 0.2 or less the title is treated as faded out, so the tap is
                    // ignored.
                    if (textView.getAlpha() <= 0.2) {
                        // ignore click on invisible (hidden) textview
                    } else if (ContextUtils.isAttachedToNotFinishing(CheckInDetailsFragment.this)) {
                        getActivity().onBackPressed();
                    }
                }
            }
        });

        // Nothing happens on a long press when the list is null or empty.
        toolbarTextView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ICheckIn checkInToCheck = APIObjectUtils.getOldestCheckIn(checkIns);
                if (checkInToCheck != null) {
                    DevCheckinInfoDialogFragment fragment = DevCheckinInfoDialogFragment.newInstance(checkInToCheck);
                    fragment.show(getFragmentManager(), DevCheckinInfoDialogFragment.class.getSimpleName());
                }
                // Returns false, so the long press is not reported as consumed.
                return false;
            }
        });
    }

    /**
     * Step two of sharing: the share response's short link is passed with the same ID to a request
     * for the share message.
     */
    private API.OnAPIAsyncResponse<ShareResponse> shareRequestCallback = new API.OnAPIAsyncResponse<ShareResponse>() {
        @Override
        public void onAPIRequestSuccess(APIRequest<ShareResponse> request, ShareResponse response) {
            try {
                if (ContextUtils.isAttachedToNotFinishing(CheckInDetailsFragment.this)) {
                    // The dialog stays up while the message request runs; it is dismissed in
                    // shareMessageRequest.
                    API.getInstance().asyncCallRequest(new ShareGetMessageRequest(checkInId, response.getShortLink()), shareMessageRequest);
                }
            } catch (Throwable t) {
                setShareButtonEnabled(true);
                Log.w(LOG_TAG, "Error occurred while attempting to obtain a share message from the API", t);
            }
        }

        @Override
        public void onAPIRequestFailure(APIRequest<ShareResponse> request, APIException e) {
            Log.w(LOG_TAG, "API error occurred while attempting to share a checkin", e);
            setShareButtonEnabled(true);
            // No retry runnable is passed, so the user restarts sharing from the button.
            ExceptionHandlerResolver.resolveApiFailure(getActivity(), request, e, null);
            try {
                dismissDialog(false);
            } catch (Throwable t) {
                Log.w(LOG_TAG, "Error occurred when dismissing the dialog following a failed API call", t);
            }
        }
    };

    /**
     * Last step of sharing: dismisses the progress dialog, builds the share text and opens the
     * system chooser for a result.
     */
    private API.OnAPIAsyncResponse<ShareGetMessageResponse> shareMessageRequest = new API.OnAPIAsyncResponse<ShareGetMessageResponse>() {
        @Override
        public void onAPIRequestSuccess(APIRequest<ShareGetMessageResponse> request, ShareGetMessageResponse response) {
            try {
                if (request instanceof ShareGetMessageRequest && ContextUtils.isAttachedToNotFinishing(CheckInDetailsFragment.this)) {
                    dismissDialog(false);
                    ShareGetMessageRequest messageRequest = (ShareGetMessageRequest) request;
                    // The text is the message, a blank line, then the short link, for example
                    // "message\n\nlink".
                    String message = response.getMessage() + "\n\n" + messageRequest.getShortLink();
                    String shareSheetTitle = getString(R.string.sharing_share_via_caption);
                    // The request code lets onActivityResult re-enable the button when the chooser
                    // closes.
                    startActivityForResult(Intent.createChooser(buildSharingIntent(message), shareSheetTitle), SHARE_INTENT_CHOOSER_REQUEST_CODE);
                }
            } catch (Throwable t) {
                setShareButtonEnabled(true);
                Log.w(LOG_TAG, "Error occurred while handling a successfully retrieved share message", t);
            }

        }

        @Override
        public void onAPIRequestFailure(APIRequest<ShareGetMessageResponse> request, APIException e) {
            Log.w(LOG_TAG, "Error occurred while attempting to fetch a share message from the API", e);
            setShareButtonEnabled(true);
            ExceptionHandlerResolver.resolveApiFailure(getActivity(), request, e, null);
            try {
                dismissDialog(false);
            } catch (Throwable t) {
                Log.w(LOG_TAG, "Error occurred when attempting to dismiss a dialog after a failed API request for a share message", t);
            }
        }
    };

    /**
     * The screenshot is taken only at this point. If it fails, the image URI is null and the
     * intent carries only the text and subject.
     */
    private Intent buildSharingIntent(String shareMessage) {
        String subject = getString(R.string.activity_sharing_subject);
        Uri resultAttachmentUri = takeScreenshot();
        return new ShareIntentBuilder()
                .setMessage(shareMessage)
                .setImageUri(resultAttachmentUri)
                .setSubject(subject)
                .build();
    }

    /**
     * Only the share chooser's request code is handled; other results are passed to super only.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SHARE_INTENT_CHOOSER_REQUEST_CODE) {
            setShareButtonEnabled(true);
        }
    }

    /**
     * Disabling always schedules a re-enable after SHARE_BUTTON_AUTO_UNLOCK_DELAY and replaces any
     * earlier one. Enabling leaves a pending unlock in place.
     */
    private void setShareButtonEnabled(boolean enabled) {
        if (shareButton != null) {
            shareButton.setEnabled(enabled);
        }

        // Removing the old callback first keeps only one unlock runnable queued.
        if (!enabled) {
            handler.removeCallbacks(unlockShareButton);
            handler.postDelayed(unlockShareButton, SHARE_BUTTON_AUTO_UNLOCK_DELAY);
        }
    }

    /**
     * Returns null when there is no activity or the file cannot be written.
     */
    @Nullable
    private Uri takeScreenshot() {
        Bitmap bitMap = getCurrentViewAsBitmap();
        Uri resultAttachmentUri = bitMap != null ? compressBitmapAndSave(bitMap) : null;

        return resultAttachmentUri;
    }

    @Nullable
    private Bitmap getCurrentViewAsBitmap() {
        Bitmap result;

        if (getActivity() == null) {
            result = null;
        } else {
            View rootView = getActivity().getWindow().getDecorView();

            // The cache is built on demand and destroyed after the crop below.
            rootView.setDrawingCacheEnabled(true);
            rootView.buildDrawingCache();

            Bitmap fullScreenshot = rootView.getDrawingCache();
            Rect rect = new Rect();

            getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);


            // The top of the visible display frame is used as the status bar height.
            int statusHeight = rect.top;
            Point rectSize = new Point();

            getActivity().getWindowManager().getDefaultDisplay().getSize(rectSize);

            int width = rectSize.x;
            int height = rectSize.y;

            // Example: a 1080 x 1920 display with a 63 px status bar gives a 1080 x 1857 bitmap
            // taken from y = 63.
            result = Bitmap.createBitmap(fullScreenshot, 0, statusHeight, width, height - statusHeight);
            rootView.destroyDrawingCache();
        }

        return result;
    }

    /**
     * Keeps the binder for force syncs and rebinds after the service disconnects while the
     * fragment is attached.
     */
    private class ServiceConnectionImplementation implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // onDetach sets the connection to null, so a connect after detaching is ignored.
            if (mServiceConnection != null) {
                mSyncServiceBinder = (CheckInsSyncServiceBinder) service;

                // The flag is cleared before syncing, so a deferred sync runs once, and only if a
                // session still exists.
                if (forceSyncWhenConnectedToSyncService) {
                    forceSyncWhenConnectedToSyncService = false;

                    Session session = SessionController.getDefaultSession();
                    if (session != null)
                        forceOldestCheckInSync(null);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The binder is cleared first so forceOldestCheckInSync defers instead of calling a
            // dead service.
            mSyncServiceBinder = null;

            Activity activity = getActivity();

            if (mServiceConnection != null && ContextUtils.isAttachedToNotFinishing(CheckInDetailsFragment.this)) {
                activity.bindService(new Intent(activity, CheckInsSyncService.class), mServiceConnection,
                        Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT | Context.BIND_IMPORTANT);
            }
        }
    }

    /**
     * Binds the sync service on every attach; onDetach unbinds it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A new connection object per attach, so callbacks for a previous attach find a null or
        // different field.
        mServiceConnection = new ServiceConnectionImplementation();
        activity.bindService(new Intent(activity, CheckInsSyncService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT | Context.BIND_IMPORTANT);

        initWaitView();
    }

    /**
     * Builds the spinner dialog while an activity is available and hides it at once. The delayed
     * runnable in onViewCreated shows it later.
     */
    private void initWaitView() {
        // The large spinner replaces the dialog's content, and the window background is made
        // transparent so only the spinner shows. Back cancels it, but outside touches do not.
        fullScreenWaitView = ProgressDialog.show(getActivity(), null, null);
        fullScreenWaitView.setContentView(new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleLarge));
        fullScreenWaitView.setCancelable(true);
        fullScreenWaitView.setCanceledOnTouchOutside(false);
        fullScreenWaitView.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        fullScreenWaitView.dismiss();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Uses the connection created in the matching onAttach.
        getActivity().unbindService(mServiceConnection);
        mServiceConnection = null;
        fullScreenWaitView = null;
    }

    /**
     * Compresses the bitmap to JPEG at quality 93 in memory, then writes it to the public Pictures
     * folder.
     */
    private Uri compressBitmapAndSave(Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole image is held in memory before the file is opened.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 93, bytes);
        File mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN, Locale.getDefault());
        // Named from DATE_PATTERN in the default locale, with a ".jpg" suffix.
        File mediaFile = new File(mediaStorageDir, sdf.format(new Date()) + ".jpg");

        try {
            FileOutputStream fos = new FileOutputStream(mediaFile);
            try {
                fos.write(bytes.toByteArray());
            } finally {
                // Closed even when the write throws. An IOException from either step returns null.
                fos.close();
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not find file!", e);
            return null;
        }

        // A URI is returned only when the write succeeded. On failure the share has no image.
        return FileUtils.getUriForFile(mediaFile);
    }

    /**
     * Reloads likes and comments on every resume, for example after returning from the comments
     * screen, and re-enables the share button after the chooser.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Does nothing without both an ID and a session.
        loadCommentsIfPossible();
        setShareButtonEnabled(true);
    }

    /**
     * Sends the likes-and-comments request when both an ID and a session exist, and returns
     * whether it did.
     */
    private boolean loadCommentsIfPossible() {
        Session session = SessionController.getDefaultSession();
        boolean shouldSeeLikesAndComments = false;
        if (checkInId != null && session != null) {
            shouldSeeLikesAndComments = true;
        }

        if (shouldSeeLikesAndComments) {
            // The progress page is used only before the first success, so later reloads do not
            // hide the counters.
            if (!commentsLoaded) {
                commentsLoadingInProgress = true;
                handleToolbarMenuState(true);
            }
            // Each call sends a new request. Responses update the same views, so the last one to
            // arrive wins.
            API.getInstance().asyncCallRequest(new CommentsAndLikesRequest(session, EndPointType.CHECK_IN, checkInId), commentsAndLikesResponseCallback);
        }

        return shouldSeeLikesAndComments;
    }

    /**
     * In the response pair, first holds the likes and second holds the comments.
     */
    private API.OnAPIAsyncResponse<Pair<List<Like>, List<Comment>>> commentsAndLikesResponseCallback = new API.OnAPIAsyncResponse<Pair<List<Like>, List<Comment>>>() {
        @Override
        public void onAPIRequestSuccess(APIRequest<Pair<List<Like>, List<Comment>>> request, Pair<List<Like>, List<Comment>> response) {
            try {
                if (root != null && ContextUtils.isAttachedToNotFinishing(CheckInDetailsFragment.this)) {
                    commentsLoaded = true;
                    commentsLoadingInProgress = false;
                    handleToolbarMenuState(true);
                    // The likes count is written to both the checked and unchecked text, so it
                    // reads the same in either state.
                    comments.setText(String.valueOf(response.second.size()));
                    likes.setTextChecked(String.valueOf(response.first.size()));
                    likes.setText(String.valueOf(response.first.size()));

                    // The owner ID decides whether the likes view is shown at all.
                    if (checkInUserId != null) {
                        boolean checked = false;
                        for (Like like : response.first) {
                            // The heart is checked when the signed-in user is among the likers,
                            // and it is hidden when the owner is unknown.
                            if (like.getFrom().getId().equalsIgnoreCase(SessionController.getDefaultSession().getUserId())) {
                                checked = true;
                                break;
                            }
                        }

                        likes.setChecked(checked);

                        // The "consumedcalories" type never has its likes view made visible here.
                        if (!checkInType.equalsIgnoreCase("consumedcalories")) {
                            if (likes.getVisibility() != View.VISIBLE) {
                                likes.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        if (likes.getVisibility() != View.GONE) {
                            likes.setVisibility(View.GONE);
                        }
                    }
                }
            } catch (Throwable t) {
                Log.w(LOG_TAG, "Error occurred while processing a successfully obtained list of likes and comments, and/or updating the UI with it", t);
            }
        }

        // Before any success, the error is shown unless the check-in belongs to the signed-in user
        // (case-sensitive match).
        @Override
        public void onAPIRequestFailure(APIRequest<Pair<List<Like>, List<Comment>>> request, APIException e) {
            Log.w(LOG_TAG, "Error occurred while attempting to fetch likes and comments from the API", e);
            try {
                if (root != null && !ContextUtils.isDetachedOrAttachedToFinishing(CheckInDetailsFragment.this)) {
                    // After a success, later failures are only logged and the current counts stay.
                    if (!commentsLoaded) {
                        if (!checkInUserId.equals(SessionController.getDefaultSession().getUserId())) {
                            ExceptionHandlerResolver.resolveApiFailure(getActivity(), request, e, null);
                        }
                    }
                    // Clearing the flag moves the menu to the retry page before the first success,
                    // or keeps the social page after it.
                    commentsLoadingInProgress = false;
                    handleToolbarMenuState(true);
                }
            } catch (Throwable t) {
                Log.w(LOG_TAG, "Error occurred following a failed attempt to fetch a list of likes and comments from the API", t);
            }
        }
    };

    /**
     * Opens the likes-and-comments screen for the oldest check-in; nothing happens with no list.
     */
    private View.OnClickListener openLikesAndComments = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ICheckIn checkIn = APIObjectUtils.getOldestCheckIn(checkIns);
            if (checkIn != null) {
                LikesAndCommentsDetailsActivity.startFromCheckInDetails(checkIn);
            }
        }
    };

    /**
     * Parses the likes view's getText value. Text that is not a number, such as an empty string,
     * gives 0 and is logged.
     */
    private int getLikesAmount(CenteredCustomFontViewWithText likes) {
        int result = 0;

        try {
            result = Integer.valueOf(likes.getText().toString());
        } catch (NumberFormatException e) {
            String logMessage = String.format("Failed to parse a number of likes: \"%s\"", likes.getText().toString());

            Log.e(LOG_TAG, logMessage, e);
        }

        return result;
    }

    /**
     * Likes and unlikes optimistically: the toggle and the count change at once and are reverted
     * on failure. For example, 5 becomes a checked 6.
     */
    private View.OnClickListener likesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final CenteredCustomFontViewWithText likes = CheckInDetailsFragment.this.likes;

            // Users who need the social setup are sent there first, and the like state is not
            // changed.
            if (SocialSettingsActivity.shouldShowSocialSetupActivity(mUserProfile)) {
                SocialSettingsActivity.start(v.getContext());
            } else {
                int currentLikes = getLikesAmount(likes);
                likes.toggle();

                // After toggle, checked means a like was just added.
                if (likes.isChecked()) {
                    String newLikes = String.valueOf(currentLikes + 1);
                    likes.setTextChecked(newLikes);
                    API.getInstance().asyncCallRequest(new LikeRequest(EndPointType.CHECK_IN, checkInId), new API.OnAPIAsyncResponse<Like>() {
                        @Override
                        public void onAPIRequestSuccess(APIRequest<Like> request, Like response) {
                        }

                        // Reverts the toggle and writes the current count minus one into the
                        // unchecked text.
                        @Override
                        public void onAPIRequestFailure(APIRequest<Like> request, APIException e) {
                            Log.w(LOG_TAG, "Error occurred while attempting to send a like to the API", e);
                            try {
                                if (ContextUtils.isAttachedToNotFinishing(CheckInDetailsFragment.this)) {
                                    int likesAmount = getLikesAmount(likes);
                                    likesAmount -= 1;
                                    likes.toggle();
                                    likes.setText(String.valueOf(likesAmount));
                                }
                            } catch (Throwable t) {
                                Log.w(LOG_TAG, "Error following a failed attempt of sending a like to the API", t);
                            }
                        }
                    });
                } else {
                    // An unlike shows one fewer in the unchecked text, for example 6 becomes 5.
                    String newLikes = String.valueOf(currentLikes - 1);
                    likes.setText(newLikes);
                    API.getInstance().asyncCallRequest(new UnlikeRequest(EndPointType.CHECK_IN, checkInId), new API.OnAPIAsyncResponse<Boolean>() {
                        @Override
                        public void onAPIRequestSuccess(APIRequest<Boolean> request, Boolean response) {

                        }

                        // Reverts the toggle and writes the current count plus one into the
                        // checked text.
                        @Override
                        public void onAPIRequestFailure(APIRequest<Boolean> request, APIException e) {
                            Log.w(LOG_TAG, "Error occurred while attempting to post an unlike to the API", e);
                            try {
                                if (ContextUtils.isAttachedToNotFinishing(CheckInDetailsFragment.this)) {
                                    int likesAmount = getLikesAmount(likes);
                                    likesAmount += 1;
                                    likes.toggle();
                                    likes.setTextChecked(String.valueOf(likesAmount));
                                }
                            } catch (Throwable t) {
                                Log.w(LOG_TAG, "Error occurred following a failed attempt to send an unlike to the API", t);
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * Makes a mutable copy of the oldest check-in, adds the bundle's social data to it, and passes
     * it through onUpdateCheckIn, which sends UPDATE and replaces the entry by remote ID.
     */
    public void updateCheckIn(CheckInSocialDataBundle checkInSocialDataBundle) {
        ICheckIn checkIn = APIObjectUtils.getOldestCheckIn(checkIns);
        MutableCheckIn newCheckIn = CheckIn.toMutable(checkIn);

        checkInSocialDataBundle.addCheckInSocialData(newCheckIn);
        onUpdateCheckIn(newCheckIn);
    }

    /**
     * Leaves the field set unless setToNull is true.
     */
    private void dismissDialog(boolean setToNull) {
        if (dialog != null) {
            dialog.dismiss();
            if (setToNull) {
                dialog = null;
            }
        }
    }

    /**
     * Handles the force-sync page's button; no follow-up runs after success.
     */
    private View.OnClickListener onForceSyncActionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            forceOldestCheckInSync(null);
        }
    };

    /**
     * The retry button resends the load. If loading is not possible, that state is logged with a
     * stack trace.
     */
    private View.OnClickListener onRetryDownloadCommentsActionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!loadCommentsIfPossible()) {
                String errorMessage = "Loading comments not possible, but load comments button has been displayed!";
                Log.e(LOG_TAG, errorMessage, new RuntimeException(errorMessage));
            }
        }
    };

    /**
     * Set in onServiceConnected and cleared on disconnect; forceOldestCheckInSync treats null as
     * "service not ready".
     */
    private CheckInsSyncServiceBinder mSyncServiceBinder;
    /**
     * Records a sync that was requested before the service bound. onServiceConnected clears it and
     * starts the sync.
     */
    private boolean forceSyncWhenConnectedToSyncService;
    /**
     * Non-null only between onAttach and onDetach, which is how the connection callbacks detect a
     * detach.
     */
    private ServiceConnection mServiceConnection;

    /**
     * Created in onCreate, and used only by handleReportProblem.
     */
    private TechnicalSupportPresenter mTechnicalSupportPresenter;
    /**
     * Filled in by onRetrieved, and read by the like button to decide whether the social setup is
     * needed first.
     */
    private UserProfile mUserProfile;


    /**
     * The like button becomes clickable only once the profile is known, since the likes click
     * listener needs it.
     */
    @Override
    public void onRetrieved(UserProfile userProfile) {
        mUserProfile = userProfile;
        likes.setOnClickListener(likesClickListener);
    }
}
