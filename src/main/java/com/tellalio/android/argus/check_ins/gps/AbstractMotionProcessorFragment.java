/*
 * Connects a fragment to the motion monitor service, mirrors the service's state, and sends it
 * start, pause, resume and stop commands. onAttach stores the application context, and onCreate
 * then binds with it; when the binding connects, the fragment registers a listener and starts a
 * session if the service is idle or stopping. The last known state is held in a static field, so
 * every instance shares it, and it decides which of the pause, resume and end buttons are visible.
 * Binder callbacks are posted to a main-thread Handler before they reach the fragment's methods,
 * including the abstract location and accuracy hooks that subclasses implement. Pressing end
 * pauses the session and opens the completion screen. A successful completion can first show an
 * interstitial ad, then sends the note and photo data, stops the session, may open the detail
 * page, and finishes the activity.
 */
package com.tellalio.android.argus.check_ins.gps;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.CheckInSocialDataBundle;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.check_ins.CheckinDetailActivity;
import com.tellalio.android.argus.check_ins.details.CompletionActivity;
import com.tellalio.android.argus.check_ins.details.CompletionFragment;
import com.tellalio.android.argus.main_menu.InterstitialAdController;
import com.tellalio.android.argus.sensor.IMotionMonitorService;
import com.tellalio.android.argus.sensor.IOnMotionMonitorServiceDataChangedListener;
import com.tellalio.android.argus.sensor.MotionMonitorParameters;
import com.tellalio.android.argus.sensor.MotionMonitorService;
import com.tellalio.android.argus.sensor.MotionMonitorService.State;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.KeyguardUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.WindowUtils;
import com.tellalio.android.argus.view.DetailedValue;
import com.tellalio.android.argus.view.FloatingActionButton;
import com.tellalio.matlab.MotionProcessorLocation;
import com.tellalio.matlab.MotionProcessorStepCounterDetail;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.Collections;

/**
 * <p/>
 * Fragment encapsulating connection with the argus motion processor service and processing callbacks from the service.
 */

public abstract class AbstractMotionProcessorFragment extends Fragment implements CompletionFragment.CompletionFragmentResultListener, UserProfileRetriever.UserRetrieveListener {
    /**
     * Tag that closeCompletionActivity uses to look up a CompletionFragment in the child fragment
     * manager.
     */
    public static final String FRAGMENT_TAG_STATUS_AND_PHOTO = "TAG:StatusAndPhotoDialog";
    /**
     * Activity definition of this fragment.
     */
    protected ActivityDefinition mActivityDefinition;
    /**
     * Request code given to GooglePlayServicesUtil.getErrorDialog, so the result of the resolution
     * activity returns to the host activity under this code.
     */
    public static final int GOOGLE_SERVICE_RESOLVE_ERROR = 1;
    /**
     * A failed connection result that arrived while no activity was attached; onAttach resolves it
     * and then clears it, so it is shown at most once.
     */
    private ConnectionResult mPassConnectionResultOnActivityReConnection;
    /**
     * Application context.
     */
    protected Context mApplicationContext;
    /**
     * Interface to the argus motion processor service.
     */
    protected IMotionMonitorService mMotionMonitorService;
    /**
     * Set to true by showStopArgusMotionProcessorDialog when the service state is unknown, in
     * place of pausing or opening the completion screen.
     */
    protected boolean mPendingShowStop;
    /**
     * DetailedValue views found under the root, in depth-first child order. Index i is paired with
     * element i of the GPS layout descriptor. The list is created in onCreate and refilled by
     * buildValues.
     */
    private ArrayList<DetailedValue> mDetailedValues;
    /**
     * Bundle key for the last known state; onCreate reads it from the saved state or, failing
     * that, from the arguments.
     */
    private static final String SAVED_INSTANCE_MOTION_PROCESSOR_SERVICE_STATE = "MOTION PROCESSOR STATE";
    /**
     * Listener that forwards the motion monitor service callbacks to the main thread.
     */
    private IOnMotionMonitorServiceDataChangedListener mMotionMonitorServiceListener = new OnMotionMonitorServiceDataChangedListenerImplementation();
    /**
     * End button. It is visible exactly when the resume button is and the pause button is not. All
     * three buttons are set to null in onDestroyView, because the retained fragment outlives its
     * views.
     */
    private FloatingActionButton mEndActionView;

    private FloatingActionButton mPauseActionView;
    private FloatingActionButton mResumeActionView;
    /**
     * Units from the user profile. It stays null until onRetrieved runs and is passed unchanged to
     * the decorators and the layout manager.
     */
    private UnitsType mUnitsType;
    /**
     * Attached activity. It is used for Google error dialogs, for the
     * OnMotionProcessorFragmentAction callbacks, and for finishing after completion.
     */
    private Activity mActivity;
    /**
     * Service connection which binds to the argus motion processor and tries to start it if it is in the idle (non running) state.
     */
    private final ServiceConnection mMotionProcessorServiceConnection = new ServiceConnection() {
        // Turns the binder into the AIDL interface, registers the forwarding listener and reads
        // the service state. If no session is running, it starts one before refreshing the
        // buttons.
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            try {
                mMotionMonitorService = IMotionMonitorService.Stub.asInterface(service);
                // Registering before reading the state means that any change after the read also
                // reaches the listener.
                mMotionMonitorService.registerOnMotionMonitorServiceDataChangedListener(mMotionMonitorServiceListener);
                /**
                 * When the service is connected, update to the current state of the motion processor.
                 */
                mLastKnownState = VALUES[mMotionMonitorService.getState()];
                // An idle or stopping service has no session in progress, so connecting to it
                // begins a new one.
                if (mLastKnownState == MotionMonitorService.State.IDLE || mLastKnownState == MotionMonitorService.State.STOPPING) {
                    startArgusMotionProcessor();
                    // startArgusMotionProcessor overwrites mLastKnownState with the state it reads
                    // back, so LAUNCHING is set afterwards. LAUNCHING is not in
                    // checkedStateForPauseResumeButton, so the next line shows only the pause
                    // button until the service reports a state.
                    mLastKnownState = MotionMonitorService.State.LAUNCHING;
                }
                resumePauseStopButtonVisibility();
            } catch (RemoteException re) {
                // A failure is shown as a long toast and logged. mMotionMonitorService keeps the
                // value assigned above even if registration failed.
                Toast.makeText(ApplicationContextProvider.getApplicationContext(), "re " + re.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                Log.e(LOG_TAG, "Could not execute service connected methods!", re);
            }
        }

        // Drops the lost interface and binds again with the same connection and flags used in
        // onCreate, so onServiceConnected runs again once the service is back.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mMotionMonitorService = null;
            if (mMotionProcessorServiceConnection != null) {
                // BIND_AUTO_CREATE creates the service if needed; BIND_ABOVE_CLIENT and
                // BIND_IMPORTANT raise the service's priority relative to this client.
                int flags = Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT | Context.BIND_IMPORTANT;
                mApplicationContext.bindService(new Intent(mApplicationContext, MotionMonitorService.class), mMotionProcessorServiceConnection, flags);
            }

        }
    };

    private static final String LOG_TAG = "MotionProcessorFragment";
    /**
     * Last known state of the motion processor.
     */
    protected static MotionMonitorService.State mLastKnownState = null;
    /**
     * Decides whether an interstitial ad comes before completing. It is built in onCreate with a
     * delay in minutes read from resources.
     */
    private InterstitialAdController mInterstitialAdController;
    /**
     * Cached State.values(). Int states from the binder and from Messages are ordinals into it; an
     * int outside 0..length-1 throws ArrayIndexOutOfBoundsException.
     */
    private static final MotionMonitorService.State[] VALUES = MotionMonitorService.State.values();

    /**
     * Hides the end button. This is a method of the fragment itself; the ServiceConnection's own
     * onServiceDisconnected above does not call it.
     */
    public void onServiceDisconnected(ComponentName name) {
        if (mEndActionView != null) {
            mEndActionView.setVisibility(View.GONE);
        }

    }

    /**
     * Nothing is inflated here. The root comes from the container's tag, so the caller must first
     * store there the ViewGroup that holds the buttons and the DetailedValue views. The method
     * then collects the values, requests the profile, and wires up the buttons.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup root = (ViewGroup) container.getTag();
        // Relies on onCreate having created mDetailedValues; buildValues clears the list and fills
        // it again from this root.
        buildValues(root);

        UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
        // onRetrieved receives the profile and decorates the collected views for its units.
        userProfileRetriever.setRetrieveListener(this);
        userProfileRetriever.retrieveCurrentProfile();

        mEndActionView = (FloatingActionButton) root.findViewById(R.id.action_end);
        // Keeps the button's own state out of saved view state, so after recreation its visibility
        // comes only from resumePauseStopButtonVisibility.
        mEndActionView.setSaveEnabled(false);

        mEndActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the session is running, this pauses it first and then opens the completion
                // screen.
                showStopArgusMotionProcessorDialog();
            }
        });

        mPauseActionView = (FloatingActionButton) root.findViewById(R.id.fragment_map_gps_pause_button);
        mResumeActionView = (FloatingActionButton) root.findViewById(R.id.fragment_map_gps_resume_button);

        // Applies the current shared state at once, because the service may have connected before
        // these views existed.
        resumePauseStopButtonVisibility();

        mPauseActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap is dropped unless the state is PAUSED, IDLE or LAUNCHED. A null state is
                // dropped as well.
                boolean isTransitioningState = isTransitioningState();

                if (!isTransitioningState) {
                    Bundle data = new Bundle();
                    // Commands go to the service through startService with an "ActionType" extra,
                    // not through the binder. A state change the service reports arrives through
                    // the listener and updates the buttons.
                    data.putString("ActionType", "com.tellalio.android.sleeptime.sensor.ARGUS_MOTION_PROCESSOR_PAUSE");
                    Intent intent = new Intent(mApplicationContext, MotionMonitorService.class);
                    intent.putExtras(data);
                    mApplicationContext.startService(intent);
                }
            }
        });

        mResumeActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isTransitioningState = isTransitioningState();

                // Same rule as the pause button: a resume is only sent when the state is PAUSED,
                // IDLE or LAUNCHED.
                if (!isTransitioningState) {
                    Bundle data = new Bundle();
                    data.putString("ActionType", "com.tellalio.android.sleeptime.sensor.ARGUS_MOTION_PROCESSOR_RESUME");
                    Intent intent = new Intent(mApplicationContext, MotionMonitorService.class);
                    intent.putExtras(data);
                    mApplicationContext.startService(intent);
                }
            }
        });
        return root;
    }

    /**
     * Decorates each view for the current units. Element i of the scheme chooses the decorator for
     * view i, and the loop stops at the shorter of the two lists; for example, five elements and
     * three views decorate three. An id with no decorator falls back to the "duration" decorator.
     */
    protected void attachNewHolders(GpsLayoutDescriptor scheme) {
        for (int i = 0; i < scheme.getElements().size(); ++i) {
            if (i >= mDetailedValues.size()) {
                break;
            }
            GpsTextViewHolderElement tagElement = (GpsTextViewHolderElement) scheme.getElements().get(i);
            DetailedViewDecorator decorator = TextViewDecoratorsFactory.getInstance().getDecorator(tagElement.getId());
            if (decorator == null) {
                decorator = TextViewDecoratorsFactory.getInstance().getDecorator("duration");
            }
            decorator.decorate(ApplicationContextProvider.getApplicationContext(), mDetailedValues.get(i), mUnitsType);
        }
    }

    /**
     * Walks the hierarchy depth-first and appends each DetailedValue in child order. It does not
     * descend into a DetailedValue, skips children that are not ViewGroups, and never clears the
     * list, so callers clear it first.
     */
    protected void findNextTag(ViewGroup viewGroup) {
        ViewGroup result = null;
        for (int i = 0; i < viewGroup.getChildCount(); ++i) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                result = (ViewGroup) child;
                if (result instanceof DetailedValue) {
                    mDetailedValues.add((DetailedValue) result);
                } else {
                    findNextTag(result);
                }
            }
        }
    }

    /**
     * Rebuilds the list from scratch and sets each description view to VISIBLE or GONE according
     * to the subclass's showDescription.
     */
    protected void buildValues(ViewGroup viewGroup) {
        mDetailedValues.clear();
        findNextTag(viewGroup);
        for (DetailedValue value : mDetailedValues) {
            if (showDescription()) {
                value.getDescriptionView().setVisibility(View.VISIBLE);
            } else {
                value.getDescriptionView().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the buttons only; the ServiceConnection callback above does not call it.
     */
    public void onServiceConnected(ComponentName name,
                                   IBinder service) {

        resumePauseStopButtonVisibility();

    }

    /**
     * True for IDLE, PAUSING, PAUSED and STOPPING, which show resume and end. Any other state, or
     * null, returns false and shows pause alone.
     */
    protected final static boolean checkedStateForPauseResumeButton() {
        return mLastKnownState == MotionMonitorService.State.IDLE || mLastKnownState == MotionMonitorService.State.PAUSING || mLastKnownState == MotionMonitorService.State.PAUSED || mLastKnownState == MotionMonitorService.State.STOPPING;
    }

    /**
     * True only while PAUSING or PAUSED.
     */
    protected final static boolean visibilityForEndActivityButton() {
        return mLastKnownState == MotionMonitorService.State.PAUSING || mLastKnownState == MotionMonitorService.State.PAUSED;
    }

    /**
     * True for every state except PAUSED, IDLE and LAUNCHED, null included. For example, RESUMING
     * returns true, so pause and resume taps are ignored.
     */
    protected final static boolean isTransitioningState() {
        return mLastKnownState != MotionMonitorService.State.PAUSED && mLastKnownState != MotionMonitorService.State.IDLE && mLastKnownState != MotionMonitorService.State.LAUNCHED;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The context is stored here because onCreate, which runs after onAttach, binds with it.
        mApplicationContext = activity.getApplicationContext();

        // Resolves a connection failure that was deferred while detached, now that an activity can
        // host the dialog.
        if (mPassConnectionResultOnActivityReConnection != null) {
            resolveGoogleServicesConnectionResult(activity, mPassConnectionResultOnActivityReConnection);
            mPassConnectionResultOnActivityReConnection = null;
        }
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance, its binding and its listener across activity recreation. onCreate
        // and onDestroy then run once per instance, while onAttach and onCreateView run for each
        // new activity.
        setRetainInstance(true);

        mDetailedValues = new ArrayList<>();
        int showDelay = getResources().getInteger(R.integer.interstitial_show_delay_in_minutes);
        mInterstitialAdController = new InterstitialAdController(getActivity(), R.string.ad_interstitial_id_gps, "GPS_INTERSTITIAL_PREFERENCE", showDelay);
        Bundle savedArguments = null;
        // A saved state takes priority over the arguments. startArgusMotionProcessor still reads
        // its sensor flags from getArguments().
        if (savedInstanceState != null) {
            savedArguments = savedInstanceState;
        } else {
            savedArguments = getArguments();
        }

        // A missing bundle and a missing definition both fail at once with a NullPointerException.
        if (savedArguments == null) {
            throw new NullPointerException("MotionProcessorFragment requires at the very least the ActivityDefinition argument to be present!");
        }

        mActivityDefinition = (ActivityDefinition) savedArguments.getParcelable("ACTIVITY DEFINITION");

        if (mActivityDefinition == null) {
            throw new NullPointerException("MotionProcessorFragment requires at the very least the ActivityDefinition argument to be present!");
        }

        // Yields null when the key is absent. Because the field is static, this replaces the state
        // seen by every instance.
        mLastKnownState = (State) savedArguments.getSerializable(SAVED_INSTANCE_MOTION_PROCESSOR_SERVICE_STATE);

        /**
         * Bind to the motion processor service.
         */
        int contextFlags = Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT | Context.BIND_IMPORTANT;
        // Binding here, not in onCreateView, means a retained instance binds only once;
        // onServiceConnected may then start the session.
        mApplicationContext.bindService(new Intent(mApplicationContext, MotionMonitorService.class), mMotionProcessorServiceConnection, contextFlags);
    }

    private void resumePauseStopButtonVisibility() {
        // Does nothing before onCreateView and after onDestroyView. The end button is not checked
        // because it is set and cleared together with these two. For example, PAUSED shows resume
        // and end, while LAUNCHED shows pause only.
        if (mResumeActionView != null && mPauseActionView != null) {
            boolean checkedStateForPauseResumeButton = checkedStateForPauseResumeButton();
            if (checkedStateForPauseResumeButton) {
                mResumeActionView.setVisibility(View.VISIBLE);
                mPauseActionView.setVisibility(View.GONE);
                mEndActionView.setVisibility(View.VISIBLE);
            } else {
                mResumeActionView.setVisibility(View.GONE);
                mPauseActionView.setVisibility(View.VISIBLE);
                mEndActionView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The state is written only when known, so a null state is restored as null.
        outState.putParcelable("ACTIVITY DEFINITION", mActivityDefinition);
        if (mLastKnownState != null) {
            outState.putSerializable(SAVED_INSTANCE_MOTION_PROCESSOR_SERVICE_STATE, mLastKnownState);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Afterwards resumePauseStopButtonVisibility finds null views and does nothing until new
        // views are created.
        mResumeActionView = null;
        mPauseActionView = null;
        mEndActionView = null;
    }

    @Override
    public void onDestroy() {
        // Unregistering before unbinding stops the service from calling back into a destroyed
        // fragment. unbindService matches the bindService call in onCreate.
        if (mMotionMonitorService != null) {
            try {
                mMotionMonitorService.unregisterOnMotionMonitorServiceDataChangedListener(mMotionMonitorServiceListener);
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "Could not unregister on motion monitor service data change listener!");
            }
        }
        mApplicationContext.unbindService(mMotionProcessorServiceConnection);
        mMotionMonitorService = null;
        super.onDestroy();
    }

    /**
     * Creates a new live check in object for the activity definition.
     */
    private CheckIn createNewCheckIn() {
        CheckIn newCheckIn = new CheckIn(mActivityDefinition);
        // The start time of the session is the timestamp the check-in was created with, and the
        // check-in is marked live.
        newCheckIn.setStart(newCheckIn.getTimeStamp());
        newCheckIn.setLive(true);
        return newCheckIn;
    }

    /**
     * Returns the service's current state, or the fallback when unbound or when the remote call
     * fails. Callers pass null, so null always means unknown.
     */
    private State getMotionProcessorServiceCurrentStateIfAvailable(State ifNotAvailable) {
        State rv = ifNotAvailable;
        if (mMotionMonitorService != null) {
            try {
                rv = VALUES[mMotionMonitorService.getState()];
            } catch (RemoteException re) {
                Log.e(LOG_TAG, "Could not get motion monitor service state!", re);
            }
        }
        return rv;
    }

    protected void startArgusMotionProcessor() {

        // The shared state is refreshed from the service first. A session starts only when the
        // state is known and is neither LAUNCHED nor LAUNCHING.
        mLastKnownState = getMotionProcessorServiceCurrentStateIfAvailable(null);
        if (mLastKnownState != null && (mLastKnownState != State.LAUNCHED && mLastKnownState != State.LAUNCHING)) {
            CheckIn checkIn = createNewCheckIn();
            Bundle data = new Bundle();
            // A missing flag reads as false. All three flags, together with a fresh live check-in,
            // go into MotionMonitorParameters.
            boolean gpsEnabled = getArguments().getBoolean("GPS ENABLED");
            boolean stepCounterEnabled = getArguments().getBoolean("STEP COUNTER ENABLED");
            boolean heartRateEnabled = getArguments().getBoolean("HEART RATE ENABLED");
            MotionMonitorParameters mmp = new MotionMonitorParameters(gpsEnabled, stepCounterEnabled, heartRateEnabled, checkIn);
            data.putParcelable("MotionMonitorParameters", mmp);

            data.putString("ActionType", "com.tellalio.android.sleeptime.sensor.ARGUS_MOTION_PROCESSOR_START");

            /**
             * The motion processor is started by the service.
             */
            Intent intent = new Intent(mApplicationContext, MotionMonitorService.class);
            intent.putExtras(data);
            mApplicationContext.startService(intent);
            // The activity is told only if it implements OnMotionProcessorFragmentAction.
            if (mActivity instanceof OnMotionProcessorFragmentAction) {
                ((OnMotionProcessorFragmentAction) mActivity).onMotionProcessorStart(this);
            }
        } else {
            Log.e(LOG_TAG, mMotionMonitorService == null ? "Could not start argus motion processor due to lack of MotionProcessorBinder!" : "Argus motion processor already started!");
        }
    }

    protected void stopArgusMotionProcessor() {
        // STOP is sent only from LAUNCHED, LAUNCHING, PAUSING, PAUSED or RESUMING. IDLE, STOPPING,
        // any other state, or unknown only logs an error.
        mLastKnownState = getMotionProcessorServiceCurrentStateIfAvailable(null);
        if (mLastKnownState != null && (mLastKnownState == State.LAUNCHED || mLastKnownState == State.LAUNCHING || mLastKnownState == State.PAUSING || mLastKnownState == State.PAUSED || mLastKnownState == State.RESUMING)) {
            Bundle data = new Bundle();
            data.putString("ActionType", "com.tellalio.android.sleeptime.sensor.ARGUS_MOTION_PROCESSOR_STOP");
            Intent intent = new Intent(mApplicationContext, MotionMonitorService.class);
            intent.putExtras(data);
            mApplicationContext.startService(intent);
            if (mActivity instanceof OnMotionProcessorFragmentAction) {
                ((OnMotionProcessorFragmentAction) mActivity).onMotionProcessorStop(this);
            }
        } else {
            Log.e(LOG_TAG, mMotionMonitorService == null ? "Could not stop argus motion processor due to lack of MotionProcessorBinder!" : "Argus motion processor already stopped!");
        }
    }

    /**
     * Displays dialog for stopping the motion processor.
     */
    public void showStopArgusMotionProcessorDialog() {
        try {
            // There are three outcomes: an unknown state sets mPendingShowStop; PAUSED or PAUSING
            // opens the completion screen directly; any other state sends PAUSE and then opens it.
            mLastKnownState = getMotionProcessorServiceCurrentStateIfAvailable(null);

            if (mLastKnownState == null) {
                mPendingShowStop = true;
            } else if (mLastKnownState == State.PAUSED || mLastKnownState == State.PAUSING) {
                showStatusAndPhotoDialogFragment();

            } else {
                Bundle data = new Bundle();
                data.putString("ActionType", "com.tellalio.android.sleeptime.sensor.ARGUS_MOTION_PROCESSOR_PAUSE");
                Intent intent = new Intent(mApplicationContext, MotionMonitorService.class);
                intent.putExtras(data);

                // PAUSE is sent before the completion screen opens, so the session is paused while
                // the user finishes it.
                mApplicationContext.startService(intent);
                showStatusAndPhotoDialogFragment();
            }
        } catch (Throwable t) {
            // Any Throwable is logged and swallowed, so a failure never reaches the click handler.
            Log.e(LOG_TAG, "Could not execute showStopArgusMotionProcessorDialog()!", t);
        }
    }

    /**
     * Resolves a failed Google Services connection, or defers it until an activity is attached.
     */
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Shows the resolution now if an activity is known; otherwise it stores the result for
        // onAttach, keeping only the latest one.
        if (mActivity != null) {
            resolveGoogleServicesConnectionResult(mActivity, connectionResult);
        } else {
            mPassConnectionResultOnActivityReConnection = connectionResult;
        }
    }

    private void resolveGoogleServicesConnectionResult(final Activity activity, ConnectionResult connectionResult) {
        final int errorCode = connectionResult.getErrorCode();

        // SUCCESS needs no resolution. Cancelling the dialog finishes the activity.
        if (errorCode != ConnectionResult.SUCCESS) {
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, activity, GOOGLE_SERVICE_RESOLVE_ERROR, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    activity.finish();
                }
            });
            ErrorDialogFragment errorFragment;
            errorFragment = new ErrorDialogFragment();
            errorFragment.setDialog(dialog);
            // Hosting the dialog in a DialogFragment on the child fragment manager ties it to the
            // fragment lifecycle.
            errorFragment.show(getChildFragmentManager(), "Google Service Updates");
        }
    }

    /**
     * Runs on the main thread through the handler. Each call fetches the check-in without
     * fragments and the layout descriptor for the current units, then feeds the step data to each
     * paired view. Nothing happens when unbound or when the check-in is null.
     */
    public void onNewMotionProcessorStepCounterDetails(double totalStepsCount, MotionProcessorStepCounterDetail newStepCounterDetails[]) {
        if (mMotionMonitorService != null) {
            try {
                ICheckIn checkIn = mMotionMonitorService.getCheckInWithoutFragments();
                if (checkIn != null) {
                    GpsLayoutDescriptor scheme = CustomGpsLayoutManager.getInstance().getLayoutDescriptor(mActivityDefinition, mUnitsType);
                    ArrayList<GpsTextViewHolderElement> elements = scheme.getElements();
                    for (int i = 0; i < elements.size(); ++i) {
                        if (i >= mDetailedValues.size()) {
                            break;
                        }
                        GpsTextViewHolderElement element = (GpsTextViewHolderElement) scheme.getElements().get(i);
                        DetailedViewDecorator decorator = TextViewDecoratorsFactory.getInstance().getDecorator(element.getId());
                        if (decorator == null) {
                            decorator = TextViewDecoratorsFactory.getInstance().getDecorator("duration");
                        }
                        // Each view is decorated again before every update, using getActivity() as
                        // the context, so it matches the current units.
                        decorator.decorate(getActivity(), mDetailedValues.get(i), mUnitsType);
                        decorator.onNewMotionProcessorStepCounterDetails(mDetailedValues.get(i), totalStepsCount, newStepCounterDetails, checkIn);
                    }
                }
            } catch (RemoteException re) {
                Log.e(LOG_TAG, "Could not get check in from MotionMonitorService!", re);
            }
        }
    }

    @Override
    public void onCompletionFragmentSuccess(CheckInSocialDataBundle bundle) {
        // Completing the session is wrapped in a runnable. When an interstitial is due, the
        // runnable goes to showInterstitialAnd; otherwise it runs at once.
        ActivityDoneRunnable processCheckInRunnable = new ActivityDoneRunnable(bundle);

        if (mInterstitialAdController.shouldShowInterstitial()) {
            mInterstitialAdController.showInterstitialAnd(processCheckInRunnable);
        } else {
            processCheckInRunnable.run();
        }
    }

    /**
     * Carries the completion bundle to stopArgusMotionProcessor(bundle) so that it can run later.
     */
    private class ActivityDoneRunnable implements Runnable {
        private CheckInSocialDataBundle data;

        public ActivityDoneRunnable(CheckInSocialDataBundle bundle) {
            data = bundle;
        }

        @Override
        public void run() {
            stopArgusMotionProcessor(data);
        }
    }

    public void stopArgusMotionProcessor(CheckInSocialDataBundle bundle) {
        // Social data goes to the service before STOP is sent. If the service is null, this only
        // logs and the stop still runs.
        if (mMotionMonitorService != null) {
            try {
                mMotionMonitorService.updateCheckInSocialData(bundle);
            } catch (RemoteException re) {
                Log.e(LOG_TAG, "Could not update check in note and image uri!", re);
            }
        } else {
            Log.e(LOG_TAG, "MotionMonitorService is null - could not set note and image uri!");
        }
        stopArgusMotionProcessor();

        // When the fragment is detached or its activity is finishing, it neither opens the detail
        // page nor finishes the activity.
        if (!ContextUtils.isDetachedOrAttachedToFinishing(this)) {
            if (forceOpenCheckInDetailPage(mActivity)) {
                openCheckInDetailPage();
            }

            mActivity.finish();
        }
    }

    boolean forceOpenCheckInDetailPage(Context context) {
        // A resource flag decides whether the detail page opens after completion.
        boolean forceShowDetailPage = context.getResources().getBoolean(R.bool.force_show_checkin_detail_after_post);
        return forceShowDetailPage;
    }

    private void openCheckInDetailPage() {
        try {
            // Opens the detail activity with a one-item list holding the service's current
            // check-in. It does nothing when unbound or when the check-in is null.
            CheckIn checkIn = mMotionMonitorService != null ? mMotionMonitorService.getCheckIn() : null;
            if (checkIn != null) {
                CheckinDetailActivity.start(new ArrayList<ICheckIn>(Collections.singletonList(checkIn)));
            }
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "Error while starting CheckinDetailActivity!!", e);
        }
    }

    /**
     * Binder callbacks can arrive on binder threads. Each one packs its arguments into a Message
     * for a main-looper Handler, so fragment methods and views run only on the main thread. The
     * five what codes match the cases in the switch.
     */
    private class OnMotionMonitorServiceDataChangedListenerImplementation extends IOnMotionMonitorServiceDataChangedListener.Stub {

        private static final int WHAT_STATE_CHANGED = 0;

        private static final int WHAT_NEW_STEP_COUNTER_DETAILS = 1;

        private static final int WHAT_NEW_LOCATIONS = 2;

        private static final int WHAT_ACCURACY_CHANGED = 3;

        private static final int WHAT_GOOGLE_SERVICE_CONNECTION_FAILED = 4;

        private Handler mMainThreadHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Values outside 0..4 match no case and are ignored; returning true marks the
                // message as handled.
                switch (msg.what) {
                    case WHAT_STATE_CHANGED:
                        // arg1 carries the state ordinal set in onMotionProcessorStateChanged
                        // below.
                        AbstractMotionProcessorFragment.this.onMotionProcessorStateChanged(VALUES[msg.arg1]);
                        break;
                    case WHAT_NEW_STEP_COUNTER_DETAILS:
                        Bundle messageData = msg.getData();
                        double totalSteps = messageData.getDouble("totalSteps");
                        // The Message stays in this process, so the Bundle returns the same array
                        // object that was put in, and the cast applies to that object.
                        MotionProcessorStepCounterDetail[] newStepCounterDetails = (MotionProcessorStepCounterDetail[]) messageData.getParcelableArray("newStepCounterDetails");
                        AbstractMotionProcessorFragment.this.onNewMotionProcessorStepCounterDetails(totalSteps, newStepCounterDetails);
                        break;
                    case WHAT_NEW_LOCATIONS:
                        Bundle myMessageBundle = msg.getData();
                        MotionProcessorLocation[] newLocations = (MotionProcessorLocation[]) myMessageBundle.getParcelableArray("newLocations");
                        AbstractMotionProcessorFragment.this.onNewMotionProcessorLocations(newLocations);
                        break;
                    case WHAT_ACCURACY_CHANGED:
                        float accuracy = msg.getData().getFloat("accuracy");
                        AbstractMotionProcessorFragment.this.onLocationAccuracyChanged(accuracy);
                        break;
                    case WHAT_GOOGLE_SERVICE_CONNECTION_FAILED:
                        Bundle myBundle = msg.getData();
                        int errorCode = myBundle.getInt("errorCode");
                        PendingIntent pendingIntent = (PendingIntent) myBundle.getParcelable("pendingIntent");
                        // The ConnectionResult is rebuilt from the error code and pending intent,
                        // the two values the AIDL callback delivers.
                        ConnectionResult connectionResult = new ConnectionResult(errorCode, pendingIntent);
                        AbstractMotionProcessorFragment.this.onConnectionFailed(connectionResult);
                        break;
                }

                return true;
            }
        });

        @Override
        public void onMotionProcessorStateChanged(int newState) throws RemoteException {
            // obtainMessage takes a Message from the pool; the state ordinal goes in arg1 and arg2
            // is unused.
            Message message = mMainThreadHandler.obtainMessage(WHAT_STATE_CHANGED, newState, 0);
            mMainThreadHandler.sendMessage(message);
        }

        @Override
        public void onNewMotionProcessorStepCounterDetails(double totalStepsCount,
                                                           MotionProcessorStepCounterDetail[] newStepCounterDetails) throws RemoteException {
            // Step data goes in a new Bundle under the keys that the WHAT_NEW_STEP_COUNTER_DETAILS
            // case reads.
            Message message = mMainThreadHandler.obtainMessage(WHAT_NEW_STEP_COUNTER_DETAILS);
            Bundle messageData = new Bundle();
            messageData.putDouble("totalSteps", totalStepsCount);
            messageData.putParcelableArray("newStepCounterDetails", newStepCounterDetails);
            message.setData(messageData);
            mMainThreadHandler.sendMessage(message);
        }

        @Override
        public void onNewMotionProcessorLocations(MotionProcessorLocation[] newLocations) throws RemoteException {
            // Locations go under "newLocations", the key read by the WHAT_NEW_LOCATIONS case.
            Message message = mMainThreadHandler.obtainMessage(WHAT_NEW_LOCATIONS);
            Bundle myMessageBundle = new Bundle();
            myMessageBundle.putParcelableArray("newLocations", newLocations);
            message.setData(myMessageBundle);
            mMainThreadHandler.sendMessage(message);
        }

        @Override
        public void onLocationAccuracyChanged(float locationAccuracy) throws RemoteException {
            Message message = mMainThreadHandler.obtainMessage(WHAT_ACCURACY_CHANGED);
            Bundle myBundle = new Bundle();
            myBundle.putFloat("accuracy", locationAccuracy);
            message.setData(myBundle);
            mMainThreadHandler.sendMessage(message);
        }

        @Override
        public void onGoogleServiceConnectionFailed(int connectionResultErrorCode, PendingIntent connectionResultPendingIntent)
                throws RemoteException {
            // The error code and pending intent go under the keys that the handler reads to
            // rebuild a ConnectionResult.
            Message message = mMainThreadHandler.obtainMessage(WHAT_GOOGLE_SERVICE_CONNECTION_FAILED);
            Bundle myBundle = new Bundle();
            myBundle.putInt("errorCode", connectionResultErrorCode);
            myBundle.putParcelable("pendingIntent", connectionResultPendingIntent);
            message.setData(myBundle);
            mMainThreadHandler.sendMessage(message);
        }

    }

    /**
     * Called whenever the motion processor state changes.
     *
     * @param newState New state of the motion processor.
     */
    public void onMotionProcessorStateChanged(MotionMonitorService.State newState) {

        // Runs on the main thread through the handler. It updates the shared static state and then
        // the buttons.
        mLastKnownState = newState;
        resumePauseStopButtonVisibility();
    }

    /**
     * Shows the completion screen, first asking to dismiss the keyguard if needed.
     */
    protected void showStatusAndPhotoDialogFragment() {

        final Activity activity = getActivity();

        // Nothing is shown if the activity is gone or finishing. If a keyguard alert is needed,
        // the user confirms first, and the window's keyguard flags are cleared before the
        // completion screen opens.
        if (!ContextUtils.isGoneOrFinishing(activity)) {
            if (KeyguardUtils.displayKeyguardAlert()) {
                KeyguardUtils.buildAlertDialog(getContext(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Window window = activity.getWindow();
                        WindowUtils.clearKeyguardFlags(window);
                        showCompletionActivity();

                    }
                }).show();

            } else {
                showCompletionActivity();
            }
        }
    }

    private void showCompletionActivity() {
        try {
            // Reached from showStopArgusMotionProcessorDialog only after a non-null state was
            // read, which requires a bound service.
            CompletionActivity.startActivityForResult(getActivity(), mMotionMonitorService.getCheckIn());
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "Error while starting CompletionActivity!!", e);
        }
    }

    protected void closeCompletionActivity() {
        CompletionFragment statusPhotoUpdate = (CompletionFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_STATUS_AND_PHOTO);
        if (statusPhotoUpdate != null) {
            if (mLastKnownState != null && (mLastKnownState == MotionMonitorService.State.PAUSING || mLastKnownState == MotionMonitorService.State.PAUSED)) {

            } else {
            }
        }
    }

    protected void setHoldersAlpha(float alpha) {
        // Sets the same alpha on every value's container view, and does nothing if onCreate has
        // not yet created the list.
        if (mDetailedValues != null) {
            for (DetailedValue holder : mDetailedValues) {
                holder.getContainerView().setAlpha(alpha);
            }
        }
    }

    /**
     * Called on the main thread by the handler with the locations the service delivers.
     */
    public abstract void onNewMotionProcessorLocations(MotionProcessorLocation[] newLocations);

    /**
     * Called on the main thread by the handler with the accuracy the service reports.
     */
    public abstract void onLocationAccuracyChanged(float accuracy);

    /**
     * buildValues asks this once for each value to decide whether its description view is shown.
     */
    public abstract boolean showDescription();

    public abstract void changeLayout(int layoutId);

    public abstract void updateLocationAccuracy(float accuracy);

    /**
     * An attached activity may implement this to be told when this fragment sends a start or a
     * stop command.
     */
    public interface OnMotionProcessorFragmentAction {

        void onMotionProcessorStart(AbstractMotionProcessorFragment fragment);

        void onMotionProcessorStop(AbstractMotionProcessorFragment fragment);
    }

    @Override
    public void onRetrieved(UserProfile userProfile) {
        // Stores the profile's units, or a default, and decorates the views collected in
        // onCreateView according to the layout descriptor.
        mUnitsType = userProfile.getUnitsOrDefault();
        GpsLayoutDescriptor scheme = CustomGpsLayoutManager.getInstance().getLayoutDescriptor(mActivityDefinition, mUnitsType);
        attachNewHolders(scheme);
    }

    /**
     * Wraps a dialog built elsewhere, so the fragment manager can show it; onCreateDialog returns
     * whatever setDialog stored.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        // Global field to contain the error dialog

        private Dialog mDialog = null;
        // Default constructor. Sets the dialog field to null

        public ErrorDialogFragment() {
            super();
            mDialog = null;

        } // Set the dialog to display

        public void setDialog(Dialog dialog) {
            mDialog = dialog;

        } // Return a Dialog to the DialogFragment.


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            return mDialog;

        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // DialogFragment sets itself as the dialog's cancel listener, so a cancel arrives here
            // and finishes the host activity if there is one.
            super.onCancel(dialog);
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
        }
    }
}
