/*
 * Intents from onStartCommand and calls from bound clients both end in run(), which queues work on
 * one single-thread executor. Store writes, uploads and server loads therefore never overlap, and
 * they happen in the order they were submitted. Local edits are saved through prepare() as pending
 * rows. uploadPending() then sends each pending row through upload(), which swaps the row for the
 * server's copy or removes it. loadPage() pushes pending rows first, then fetches a page and keeps
 * per-user markers in SharedPreferences, under a key prefix followed by the user id. Results,
 * failures and the pending count are posted back through mMainHandler.
 */
package com.tellalio.android.argus.check_ins.sync;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.APIServerException;
import com.tellalio.android.argus.api.model.APIObject;
import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.CheckIns;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.CheckInRequest;
import com.tellalio.android.argus.api.request.CheckInsRequest;
import com.tellalio.android.argus.api.request.NewCheckInRequest;
import com.tellalio.android.argus.api.request.StepsPingRequest;
import com.tellalio.android.argus.api.request.WeatherRequest;
import com.tellalio.android.argus.api.sanitizers.CheckInSanitizers;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.check_ins.ActivityPriority;
import com.tellalio.android.argus.check_ins.CheckInsCursor;
import com.tellalio.android.argus.check_ins.CheckInsFragmentsLoader;
import com.tellalio.android.argus.check_ins.sql.CheckInsDatabase;
import com.tellalio.android.argus.db.ObjectDatabase;
import com.tellalio.android.argus.db.Statistic;
import com.tellalio.android.argus.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the local check-in store in step with the server. Started with "ACTION TYPE" INSERT,
 * UPDATE or DELETE (and "CHECK IN" or "CHECK INS"), LOAD NEWER or CLEAR SYNC DATA; bound for
 * queries and loads. Local changes are stored at once and uploaded while a user is signed in;
 * all work runs in order on one background thread, and results come back on the main thread.
 */
public class CheckInsSyncService extends Service implements CheckInsFragmentsLoader {

    /**
     * Receives a query's result on the main thread; the result is null when the query threw.
     */
    public interface OnQueryResultsListener<T> {
        void onQueryResults(T results);
    }

    /**
     * For each load with a listener, exactly one of these runs on the main thread. The request is
     * null when no user was signed in, because it is built only after that check.
     */
    public interface OnLoadResultsListener {
        void onLoadResultsSuccess(CheckInsRequest request, CheckIns checkIns);

        void onLoadResultsFailure(CheckInsRequest request, APIException exception);
    }

    /**
     * Called on the main thread with the store's pending count after every start command, load and
     * forced upload.
     */
    public interface OnPendingSyncCheckInsCountListener {
        void onPendingSyncCheckInsCountChanged(int pendingSyncCount);
    }

    /**
     * One of these runs on the main thread for each forceSyncCheckIn call.
     */
    public interface OnCheckInForceSyncListener {
        void onCheckInSyncSucceed(ICheckIn checkIn);

        void onCheckInSyncFailed(APIException exception);
    }

    private static final String LOG_TAG = "CheckInsSyncService";
    private static final String EXTRA_ACTION_TYPE = "ACTION TYPE";
    private static final String EXTRA_CHECK_IN = "CHECK IN";
    private static final String EXTRA_CHECK_INS = "CHECK INS";
    private static final String PREFERENCES_NAME = "CheckInsSyncService";
    /**
     * This prefix and the next two are followed by the user id, so each signed-in user has
     * separate sync markers. This one holds the newest server modified value seen, and is absent
     * before the user's first load.
     */
    private static final String KEY_MODIFIED = "modified:";
    /**
     * Timestamp of the oldest check-in fetched so far; loadOlder asks for check-ins before it.
     */
    private static final String KEY_OLDEST = "oldest:";
    /**
     * Holds page.hasMore() from the last older or initial page.
     */
    private static final String KEY_CAN_LOAD_OLDER = "canLoadOlder:";
    /**
     * Limit sent with every CheckInsRequest.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * All listener callbacks and stopSelfResult are posted here, so clients never receive results
     * on the executor thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write because listeners may be added or removed from any thread while
     * publishPendingCount iterates on the main thread; each iteration sees a fixed snapshot.
     */
    private final List<OnPendingSyncCheckInsCountListener> mPendingCountListeners = new CopyOnWriteArrayList<>();
    /**
     * A single thread is what keeps every queued task in submission order and stops two tasks from
     * touching the store at once.
     */
    private ExecutorService mExecutor;
    private CheckInsDatabase mDatabase;
    private CheckInsSyncServiceBinder mBinder;
    private SharedPreferences mPreferences;

    /**
     * Everything is built before onBind hands out the binder, so bound clients always find the
     * store, preferences and executor ready.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mDatabase = new CheckInsDatabase(this);
        mPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        mExecutor = Executors.newSingleThreadExecutor();
        mBinder = new CheckInsSyncServiceBinder(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * shutdown lets already queued tasks finish but rejects new ones. run() checks isShutdown, so
     * later calls are dropped instead of throwing RejectedExecutionException.
     */
    @Override
    public void onDestroy() {
        mExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * The extras are read here on the main thread and captured in finals for the queued task.
     * Single and array extras are merged, so one intent may carry both. A null intent gives a null
     * action and an empty list; that reaches the last branch, which then only retries
     * uploadPending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String action = intent != null ? intent.getStringExtra(EXTRA_ACTION_TYPE) : null;
        final List<ICheckIn> checkIns = new ArrayList<>();
        if (intent != null && intent.hasExtra(EXTRA_CHECK_IN)) {
            checkIns.add((ICheckIn) intent.getParcelableExtra(EXTRA_CHECK_IN));
        }
        Parcelable[] array = intent != null ? intent.getParcelableArrayExtra(EXTRA_CHECK_INS) : null;
        if (array != null) {
            for (Parcelable parcelable : array) {
                checkIns.add((ICheckIn) parcelable);
            }
        }
        run(new Runnable() {
            @Override
            public void run() {
                // Wipes the store and the markers of every user, so the next load for anyone is an
                // initial one again.
                if ("CLEAR SYNC DATA".equals(action)) {
                    mDatabase.clear();
                    mPreferences.edit().clear().apply();
                } else if ("LOAD NEWER".equals(action)) {
                    // There is no listener, so the fetched check-ins only reach the store.
                    loadPage(true, null);
                } else {
                    // An unknown action with check-ins logs one warning per check-in, yet the
                    // pending uploads below still run.
                    for (ICheckIn checkIn : checkIns) {
                        if ("DELETE".equals(action)) {
                            mDatabase.markDeleted(checkIn);
                        } else if ("INSERT".equals(action) || "UPDATE".equals(action)) {
                            // INSERT and UPDATE take the same path. prepare() makes a sanitised
                            // copy, so the caller's object is not the one stored.
                            mDatabase.save(prepare(checkIn), CheckInsDatabase.STATE_PENDING);
                        } else {
                            Log.w(LOG_TAG, "Unknown action " + action);
                        }
                    }
                    // Runs after every batch; it returns at once when signed out, leaving the rows
                    // pending.
                    uploadPending();
                }
                publishPendingCount();
                // Posting stopSelfResult after the work means the service stops only once this
                // start's task is done, and only if no later start id has arrived meanwhile.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopSelfResult(startId);
                    }
                });
            }
        });
        // Not sticky: if the process is killed, the service is not restarted with a null intent,
        // and pending rows wait for the next start or load.
        return START_NOT_STICKY;
    }

    // Queries ------------------------------------------------------------------------------------

    public void queryCheckInsByTypeAsynchronously(String type, String subtype, OnQueryResultsListener<CheckInsCursor> listener) {
        // Same query with no day filter.
        queryCheckInsByTypeAsynchronously(type, subtype, null, listener);
    }

    /** Check-ins of the type (any subtype when null), newest first; with a day, only those of that day. */
    public void queryCheckInsByTypeAsynchronously(final String type, final String subtype, final Long day,
                                                  OnQueryResultsListener<CheckInsCursor> listener) {
        // Queued behind earlier writes, so the cursor reflects every change submitted before the
        // call.
        query(new Callable<CheckInsCursor>() {
            @Override
            public CheckInsCursor call() {
                return mDatabase.queryByTypeAndDay(type, subtype, day);
            }
        }, listener);
    }

    /** One average per statistic over the check-ins in [from, to] (open where null). */
    public void queryCheckInsStatisticsAsynchronously(final Statistic[] statistics, final String type, final String subtype,
                                                      final Long from, final Long to, OnQueryResultsListener<Number[]> listener) {
        query(new Callable<Number[]>() {
            @Override
            public Number[] call() {
                return mDatabase.queryStatistics(statistics, type, subtype, from, to);
            }
        }, listener);
    }

    /**
     * Also runs on the executor; the set is delivered on the main thread.
     */
    public void queryForLatestActivityPrioritiesAsynchronously(OnQueryResultsListener<SortedSet<ActivityPriority>> listener) {
        query(new Callable<SortedSet<ActivityPriority>>() {
            @Override
            public SortedSet<ActivityPriority> call() {
                return mDatabase.queryForLatestActivityPriorities();
            }
        }, listener);
    }

    /**
     * Runs on the caller's thread without going through the executor, so writes still queued are
     * not yet visible.
     */
    public CheckInsCursor queryCheckInsByProperty(String key, Object value) {
        return mDatabase.queryByProperty(key, value);
    }

    /**
     * Also read directly on the caller's thread, outside the task order.
     */
    public int getPendingCheckInsCount() {
        return mDatabase.countPending();
    }

    public void addOnPendingSyncCheckInsCountListener(OnPendingSyncCheckInsCountListener listener) {
        mPendingCountListeners.add(listener);
    }

    public void removeOnPendingSyncCheckInsCountListener(OnPendingSyncCheckInsCountListener listener) {
        mPendingCountListeners.remove(listener);
    }

    /**
     * Registration is forwarded to the store, which decides when and on which thread listeners
     * fire.
     */
    public void addOnCheckInsChangeListener(ObjectDatabase.OnObjectDatabaseChangeListener<ICheckIn> listener) {
        mDatabase.addOnObjectDatabaseChangeListener(listener);
    }

    public void removeOnCheckInsChangeListener(ObjectDatabase.OnObjectDatabaseChangeListener<ICheckIn> listener) {
        mDatabase.removeOnObjectDatabaseChangeListener(listener);
    }

    // Loading from the server --------------------------------------------------------------------

    /** Whether older check-ins of the signed-in user remain on the server. */
    public boolean canLoadOlder() {
        // A missing flag counts as true, so a user who never loaded an older page may try one.
        // With no session the answer is false.
        Session session = getSession();
        return session != null && mPreferences.getBoolean(KEY_CAN_LOAD_OLDER + session.getUserId(), true);
    }

    /** Loads the check-ins changed on the server since the last load (the newest ones the first time). */
    public void loadNewest(final OnLoadResultsListener listener) {
        // Queued, so it starts only after earlier edits and uploads are done.
        run(new Runnable() {
            @Override
            public void run() {
                loadPage(true, listener);
            }
        });
    }

    /** Loads the page of check-ins before the oldest one loaded. */
    public void loadOlder(final OnLoadResultsListener listener) {
        run(new Runnable() {
            @Override
            public void run() {
                loadPage(false, listener);
            }
        });
    }

    /**
     * Shared by loadNewest, loadOlder and the LOAD NEWER intent. When newer is true it fetches a
     * delta or the first page; otherwise it fetches the page before the oldest loaded check-in.
     * Any APIException, including the one raised for a missing session, is stored in error and
     * reported instead of thrown.
     */
    private void loadPage(boolean newer, final OnLoadResultsListener listener) {
        Session session = getSession();
        CheckInsRequest request = null;
        CheckIns result = null;
        APIException error = null;
        try {
            if (session == null) {
                // Thrown so that being signed out goes through the same failure path and reaches
                // the listener.
                throw new APIException("Not signed in");
            }
            // Local edits reach the server before its copies are pulled into the store.
            uploadPending();
            String user = session.getUserId();
            long modified = mPreferences.getLong(KEY_MODIFIED + user, -1L);
            // Trace: a user who never loaded has modified -1, so initial is true, and the first
            // newer load asks for the 20 newest check-ins with no filter.
            boolean initial = modified < 0;
            CheckInsRequest.Builder builder = new CheckInsRequest.Builder().setSession(session).setLimit(PAGE_SIZE);
            // A later newer load asks for changes after the stored modified value and includes
            // deleted ones, so removals reach the store. An older load filters by the oldest
            // timestamp, and without one it falls back to the unfiltered newest page.
            if (newer && !initial) {
                builder.setModifiedAfter(modified).setIncludeDeleted(true);
            } else if (!newer && mPreferences.contains(KEY_OLDEST + user)) {
                builder.setTimestampBefore(mPreferences.getLong(KEY_OLDEST + user, 0L));
            }
            request = builder.build();
            CheckIns page = API.getInstance().callRequest(request);
            mDatabase.saveFromServer(page.getCheckIns());
            // Starts from the stored oldest value, or MAX_VALUE, so the marker only moves back in
            // time.
            long oldest = mPreferences.getLong(KEY_OLDEST + user, Long.MAX_VALUE);
            for (ICheckIn checkIn : page.getCheckIns()) {
                Double checkInModified = checkIn.getPropertyAsDouble(APIObject.PROPERTY_MODIFIED);
                // A missing modified property counts as 0. Example: a stored 1000 and page values
                // 1500 and null give 1500.
                modified = Math.max(modified, checkInModified != null ? checkInModified.longValue() : 0L);
                oldest = Math.min(oldest, checkIn.getTimeStamp());
            }
            SharedPreferences.Editor editor = mPreferences.edit();
            if (newer) {
                // Clamped to 0 so that an initial load with an empty page still stores a marker.
                // The -1 becomes 0, and the next newer load is a delta after 0 instead of another
                // initial load.
                editor.putLong(KEY_MODIFIED + user, Math.max(modified, 0L));
            }
            // A delta page's hasMore says more changes remain, not that older history exists. The
            // older-page flag and the oldest timestamp therefore come only from older or initial
            // pages.
            if (!newer || initial) {
                editor.putBoolean(KEY_CAN_LOAD_OLDER + user, page.hasMore());
                // MAX_VALUE here means there was no stored oldest and the page was empty, so the
                // key stays absent.
                if (oldest != Long.MAX_VALUE) {
                    editor.putLong(KEY_OLDEST + user, oldest);
                }
            }
            editor.apply();
            // The initial page is rewrapped with false as the second CheckIns argument; its own
            // hasMore was already stored above as the can-load-older flag.
            result = newer && initial ? new CheckIns(page.getCheckIns(), false) : page;
        } catch (APIException e) {
            Log.w(LOG_TAG, "Loading check-ins failed", e);
            error = e;
        }
        // Republished even on failure, since uploadPending may have changed the count before the
        // error.
        publishPendingCount();
        if (listener != null) {
            // Copied into finals for the posted runnable; request stays null when the failure came
            // before build().
            final CheckInsRequest finalRequest = request;
            final CheckIns finalResult = result;
            final APIException finalError = error;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (finalError == null) {
                        listener.onLoadResultsSuccess(finalRequest, finalResult);
                    } else {
                        listener.onLoadResultsFailure(finalRequest, finalError);
                    }
                }
            });
        }
    }

    // Uploading ----------------------------------------------------------------------------------

    /** Uploads the check-in now (storing it first if it is not in the store). */
    public void forceSyncCheckIn(final ICheckIn checkIn, final OnCheckInForceSyncListener listener) {
        // Queued like any write, so it sees every earlier edit of the same check-in.
        run(new Runnable() {
            @Override
            public void run() {
                ICheckIn synced = null;
                APIException error = null;
                try {
                    Session session = getSession();
                    if (session == null) {
                        throw new APIException("Sign in to synchronize check-ins");
                    }
                    // The lookup uses the prepared copy, matching how rows are saved from intents.
                    CheckIn prepared = prepare(checkIn);
                    CheckInsDatabase.Row row = mDatabase.findRow(prepared);
                    // Not stored yet: it is saved as pending and looked up again, because upload()
                    // needs the row's local id and state.
                    if (row == null) {
                        mDatabase.save(prepared, CheckInsDatabase.STATE_PENDING);
                        row = mDatabase.findRow(prepared);
                    }
                    // A row already synced with a server id is returned as stored, with no network
                    // call; anything else is uploaded. If upload throws, the row keeps its state
                    // for uploadPending to retry.
                    synced = row.state == CheckInsDatabase.STATE_SYNCED && row.checkIn.getId() != null
                            ? row.checkIn : upload(row, session);
                } catch (APIException e) {
                    error = e;
                }
                // The upload may have cleared a pending row, so the count is refreshed before the
                // callback.
                publishPendingCount();
                final ICheckIn finalSynced = synced;
                final APIException finalError = error;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalError == null) {
                            listener.onCheckInSyncSucceed(finalSynced);
                        } else {
                            listener.onCheckInSyncFailed(finalError);
                        }
                    }
                });
            }
        });
    }

    /** A copy ready to store: sanitised, with a remote id if new and the signed-in user as owner. */
    private static CheckIn prepare(ICheckIn checkIn) {
        // Built from the source's primary and secondary values, so sanitising and the fields set
        // below never touch the caller's object.
        CheckIn copy = CheckInSanitizers.sanitizeCheckIn(new CheckIn(checkIn.getPrimaryValues(), checkIn.getSecondaryValues()));
        // A check-in with neither a server id nor a remote id is new; the generated remote id goes
        // into the copy that gets stored.
        if (copy.getId() == null && copy.getRemoteId() == null) {
            copy.setProperty(APIObject.PROPERTY_REMOTE_ID, APIObjectUtils.generateNewRemoteId());
        }
        // Only fills a missing owner; an existing user id is kept.
        if (copy.getUserId() == null) {
            APIObjectUtils.tryAttachCurrentUserIdToCheckIn(copy);
        }
        return copy;
    }

    /**
     * Stops at the first failure that may pass with time, and moves past failures the server will
     * keep giving.
     */
    private void uploadPending() {
        Session session = getSession();
        if (session == null) {
            return;
        }
        // Rows go in the order queryPending returns them; pending deletes also go through
        // upload().
        for (CheckInsDatabase.Row row : mDatabase.queryPending()) {
            try {
                upload(row, session);
            } catch (APIException e) {
                // Non-server exceptions, codes below 400 or from 500 up, and 401 end the whole
                // pass, leaving the remaining rows untouched for a later call. Other 4xx codes
                // mean the server refused this one row. For example, 503 stops the pass, while 422
                // drops a pending delete or marks the row synced with its local content, so it is
                // not sent again.
                if (!(e instanceof APIServerException) || ((APIServerException) e).getCode() < 400
                        || ((APIServerException) e).getCode() >= 500 || ((APIServerException) e).getCode() == 401) {
                    Log.w(LOG_TAG, "Upload stopped, will retry later", e);
                    return;
                }
                Log.e(LOG_TAG, "Server refused " + row.checkIn, e);
                if (row.state == CheckInsDatabase.STATE_PENDING_DELETE) {
                    mDatabase.delete(row.localId);
                } else {
                    mDatabase.replace(row.localId, row.checkIn, CheckInsDatabase.STATE_SYNCED);
                }
            }
        }
    }

    /**
     * New or changed check-ins and pending deletes are all sent with NewCheckInRequest.
     * callRequest throws before any store change, so a failed call leaves the row as it was.
     */
    private ICheckIn upload(CheckInsDatabase.Row row, Session session) throws APIException {
        CheckIn saved = API.getInstance().callRequest(new NewCheckInRequest(session, row.checkIn));
        if (row.state == CheckInsDatabase.STATE_PENDING_DELETE) {
            // Once the server has accepted the request, the row is removed locally and the
            // server's reply is returned.
            mDatabase.delete(row.localId);
            return saved;
        }
        // The server's copy replaces the row's content under the same local id, now marked synced.
        mDatabase.replace(row.localId, saved, CheckInsDatabase.STATE_SYNCED);
        // No server id on the stored copy means the check-in was made on this device and is being
        // uploaded for the first time; that is the only case that sends weather.
        if (row.checkIn.getId() == null) {
            sendWeather(session);
        }
        return saved;
    }

    /** Tells the server where the user is, for the weather of a check-in just made on the device. */
    private void sendWeather(Session session) {
        // Either location permission is enough; with both denied, no request is built.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        WeatherRequest request = new WeatherRequest.Builder(this).addSession(session).build();
        // A request with latitude and longitude both 0 is treated as having no location and is not
        // sent. A failure here is only logged and does not fail the upload.
        if (request.getLatitude() != 0d || request.getLongitude() != 0d) {
            try {
                API.getInstance().callRequest(request);
            } catch (APIException e) {
                Log.w(LOG_TAG, "Weather request failed", e);
            }
        }
    }

    /**
     * Queued on the executor with no callback; failures are only logged.
     */
    public void sendStepsPing(final int steps, final long day, final long timestamp, final double utcOffset) {
        run(new Runnable() {
            @Override
            public void run() {
                try {
                    API.getInstance().callRequest(new StepsPingRequest(getSession(), steps, day, timestamp, utcOffset));
                } catch (APIException e) {
                    Log.w(LOG_TAG, "Steps ping failed", e);
                }
            }
        });
    }

    // Fragments ----------------------------------------------------------------------------------

    @Override
    public <T> T loadFragmentPropertyFromCache(ICheckIn checkIn, Class<T> propertyClass, String property) {
        // Runs on the caller's thread. A property already on the check-in wins and is converted to
        // the requested class; otherwise the stored fragment is read.
        return checkIn.containsProperty(property) ? CheckInsDatabase.convert(checkIn.getProperty(property), propertyClass)
                : mDatabase.loadFragmentProperty(checkIn, propertyClass, property);
    }

    /**
     * Delivers on the main thread.
     */
    public <T> void loadFragmentPropertyAsynchronous(ICheckIn checkIn, Class<T> propertyClass, String property,
                                                     API.OnAPIAsyncResponse<T> callback) {
        loadFragmentPropertyAsynchronous(checkIn, propertyClass, property, callback, mMainHandler);
    }

    /** The request handed to the callback is null: the property may come from the store. */
    @Override
    public <T> void loadFragmentPropertyAsynchronous(final ICheckIn checkIn, final Class<T> propertyClass, final String property,
                                                     final API.OnAPIAsyncResponse<T> callback, final Handler handler) {
        // The cache read and any fetch happen on the executor. On a miss, the full check-in is
        // fetched with expanded check-ins, its fragments are stored for the next cache read, and
        // the property is taken from it. A check-in with no id fails without a network call.
        run(new Runnable() {
            @Override
            public void run() {
                T value = loadFragmentPropertyFromCache(checkIn, propertyClass, property);
                APIException error = null;
                if (value == null) {
                    try {
                        if (checkIn.getId() == null) {
                            throw new APIException("Check-in without id has no " + property);
                        }
                        CheckIn full = API.getInstance().callRequest(new CheckInRequest.Builder(checkIn.getId())
                                .setSession(getSession()).setExpandCheckIns(true).build());
                        mDatabase.storeFragments(checkIn, full);
                        value = CheckInsDatabase.convert(full.getProperty(property), propertyClass);
                        // Fetched but still without the property: reported as a failure, not as a
                        // null success.
                        if (value == null) {
                            throw new APIException("Check-in " + checkIn.getId() + " has no " + property);
                        }
                    } catch (APIException e) {
                        error = e;
                    }
                }
                final T finalValue = value;
                final APIException finalError = error;
                (handler != null ? handler : mMainHandler).post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalError == null) {
                            callback.onAPIRequestSuccess(null, finalValue);
                        } else {
                            callback.onAPIRequestFailure(null, finalError);
                        }
                    }
                });
            }
        });
    }

    // For the binder -----------------------------------------------------------------------------

    public UserProfile getUserProfile() {
        return UserProfile.getDefaultUserProfile();
    }

    /**
     * Read on every call, so signing in or out between tasks is picked up by the next one.
     */
    public Session getSession() {
        return SessionController.getDefaultSession();
    }

    // Helpers ------------------------------------------------------------------------------------

    private void run(Runnable task) {
        if (!mExecutor.isShutdown()) {
            mExecutor.execute(task);
        }
    }

    /**
     * Any exception from the query is logged and delivered as a null result, so the listener gets
     * exactly one call.
     */
    private <T> void query(final Callable<T> query, final OnQueryResultsListener<T> listener) {
        run(new Runnable() {
            @Override
            public void run() {
                T result = null;
                try {
                    result = query.call();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Query failed", e);
                }
                final T finalResult = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With no listener a Cursor result would have no owner, so it is closed
                        // here.
                        if (listener != null) {
                            listener.onQueryResults(finalResult);
                        } else if (finalResult instanceof Cursor) {
                            ((Cursor) finalResult).close();
                        }
                    }
                });
            }
        });
    }

    /**
     * The count is read on the calling thread, normally the executor, and the fixed value is
     * delivered on the main thread.
     */
    private void publishPendingCount() {
        final int count = mDatabase.countPending();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnPendingSyncCheckInsCountListener listener : mPendingCountListeners) {
                    listener.onPendingSyncCheckInsCountChanged(count);
                }
            }
        });
    }
}
