/*
 * Shows the map of a check-in's recorded path inside the check-in details screen, and opens a
 * full-screen map when the user taps it. onAttach creates the MapContainer. When the map is not
 * yet loaded and a check-in exists, onAttach binds CheckInsSyncService and schedules the progress
 * bar. Once the service connects, loadMap reads the "path" property from cache or fetches it, and
 * both success and error cancel the spinner and unbind the service. The map path survives
 * recreation through a file whose location is kept in saved state and is also passed to
 * FullScreenMapActivity.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.tellalio.android.argus.MapContainer;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.check_ins.CheckInsFragmentsLoader;
import com.tellalio.android.argus.check_ins.FullScreenMapActivity;
import com.tellalio.android.argus.check_ins.details.DetailsBackgroundColorResolver;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.fasterxml.jackson.databind.node.ArrayNode;

@SuppressWarnings("WeakerAccess")
public class MapFragment extends CheckinDetailFragment {
    private static final String LOG_TAG = "MapFragment";
    public static final String TAG = "ArgusMapFragment";

    /**
     * Bundle key for the file path returned by MapContainer.saveMapPathToFile(). It is used both
     * in saved instance state and as the intent extra sent to FullScreenMapActivity.
     */
    public static final String SAVED_INSTANCE_STATE_KEY_MAP_FILE_PATH = "MapFilePath";

    /**
     * Delay in milliseconds before the progress bar appears, so a fast load finishes without the
     * spinner flashing; a pending show is cancelled through mHandler.
     */
    private static final int PROGRESSBAR_SHOW_DELAY = 1000;

    /**
     * Main-looper handler that holds the delayed progress-bar show and receives the async API
     * callbacks, so map and view updates run on the UI thread. onMapLoadSuccess and onMapLoadError
     * clear every pending message on it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private MapContainer mMapContainer;
    private ProgressBar mProgressBar;
    private View mShowBigMapAction;
    /**
     * Created lazily by bindSyncService and reused when rebinding. It is set to null only after a
     * real unbind, and that null is also what stops onServiceDisconnected from binding again.
     */
    private ServiceConnection mServiceConnection;

    @Override
    public boolean isScrollable() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String mapFilePath = null;
        // mMapContainer already exists here because onAttach runs before onCreate. A path saved by
        // onSaveInstanceState is read back from its file before the map fragment is attached.
        if(savedInstanceState!=null){
            mapFilePath = savedInstanceState.getString(SAVED_INSTANCE_STATE_KEY_MAP_FILE_PATH, null);
        }
        if(mapFilePath!=null){
            mMapContainer.readMapPathFromFile(mapFilePath);
        }
        mMapContainer.attachMapFragment(getFragmentManager(), false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_map, container, false);
        mShowBigMapAction = root.findViewById(R.id.action_show_big_map);
        if(mShowBigMapAction!=null){
            mShowBigMapAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The activity is looked up and checked at click time, because the fragment
                    // may have been detached, or the activity may be finishing, since the view was
                    // built.
                    final Activity activity = getActivity();
                    if(!ContextUtils.isGoneOrFinishing(activity)){
                        Intent intent = new Intent(activity, FullScreenMapActivity.class);
                        // The map path is written to a file and only that file's path travels in
                        // the intent, the same hand-off used for saved state.
                        intent.putExtra(SAVED_INSTANCE_STATE_KEY_MAP_FILE_PATH, mMapContainer.saveMapPathToFile());

                        // Type and subtype are added only when an oldest check-in exists;
                        // otherwise the intent carries just the path file.
                        ICheckIn checkIn = getOldestCheckIn();
                        if (checkIn != null) {
                            intent.putExtra("Type", checkIn.getType());
                            intent.putExtra("Subtype", checkIn.getSubtype());
                        }

                        // No options bundle is passed, so startActivity launches without extra
                        // options.
                        Bundle optionsBundle = null;
                        mMapContainer.setTransitionName();
                        ActivityCompat.startActivity(activity, intent, optionsBundle);
                    }
                }
            });
        }

        //resize map
        WindowManager wm = (WindowManager) inflater.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        // Height is the screen height divided by 2.07 and truncated: a 1920-pixel-tall display
        // gives 1920 / 2.07 ≈ 927.5, so 927 pixels. Width fills the parent LinearLayout.
        root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) ((double) point.y / 2.07)));

        // The delayed show posted in onAttach null-checks this field, in case it fires before
        // onCreateView has assigned it.
        mProgressBar = (ProgressBar) root.findViewById(R.id.fragment_map_progressbar);
        return root;
    }

    @Override
    public void onDetach() {
        // Unbinds while getActivity() still returns the activity, since unbindSyncService does
        // nothing without one.
        unbindSyncService();
        super.onDetach();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // A fresh MapContainer is made on every attach, so the isMapLoaded check below runs
        // against this new instance.
        mMapContainer = MapContainer.newInstance();
        mMapContainer.setActivityDefinition(getActivityDefinition());

        if(!mMapContainer.isMapLoaded()){
            ICheckIn checkIn = getOldestCheckIn();
            // The service is bound only when there is a check-in whose path can be loaded; with
            // none, no spinner is scheduled either.
            if(checkIn!=null){
                bindSyncService();
                // Shows the spinner only if loading is still running after PROGRESSBAR_SHOW_DELAY;
                // onMapLoadSuccess and onMapLoadError remove this runnable.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mProgressBar != null) {
                            mProgressBar.setVisibility(View.VISIBLE);
                        }
                    }
                }, PROGRESSBAR_SHOW_DELAY);
            }

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the current path to a file and stores only that file's path, which onCreate
        // reads back.
        outState.putString(SAVED_INSTANCE_STATE_KEY_MAP_FILE_PATH, mMapContainer.saveMapPathToFile());
    }

    private void bindSyncService() {
        final Activity activity = getActivity();
        try{
            // Binds only while the activity is not finishing, and BIND_AUTO_CREATE starts the
            // service if it is not running. Any failure is logged instead of thrown, so no load
            // starts.
            if(ContextUtils.isNotFinishing(activity)){
                if(mServiceConnection==null) mServiceConnection = new ServiceConnectionImplementation();
                activity.bindService(new Intent(activity, CheckInsSyncService.class),
                        mServiceConnection,
                        Context.BIND_ABOVE_CLIENT | Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
            }

        } catch (Throwable t){
            Log.w(LOG_TAG, "Could not bind sync service!", t);
        }

    }

    private void unbindSyncService() {
        if(mServiceConnection!=null){
            final Activity activity = getActivity();
            try{
                // The field is cleared only after a real unbind. Without an activity, it stays set.
                if(activity!=null){
                    activity.unbindService(mServiceConnection);
                    mServiceConnection = null;
                }
            } catch (Throwable t){
                Log.w(LOG_TAG, "Could not unbind sync service!", t);
            }
        }
    }

    @Override
    public int getBackgroundColor(){
        // Besides returning the resolved colour, this applies it to the root view when one exists,
        // so calling it is also what paints the background.
        int color = DetailsBackgroundColorResolver.getBackgroundColor(getActivityDefinition());
        View view = getView();
        if(view!=null){
            view.setBackgroundColor(color);
        }
        return color;
    }

    private void loadMap(final CheckInsFragmentsLoader syncService, final ICheckIn checkIn) {
        // A cached "path" property is used at once when present. Only a cache miss starts a
        // request, and its callbacks are delivered through mHandler.
        ArrayNode fragmentProperty = syncService.loadFragmentPropertyFromCache(checkIn, ArrayNode.class, "path");
        if(fragmentProperty==null){
            syncService.loadFragmentPropertyAsynchronous(checkIn,
                    ArrayNode.class,
                    "path",
                    new API.OnAPIAsyncResponse<ArrayNode>() {


                        @Override
                        public void onAPIRequestSuccess(APIRequest<ArrayNode> apiRequest, ArrayNode responseObject) {
                            onMapLoadSuccess(responseObject);
                        }

                        @Override
                        public void onAPIRequestFailure(APIRequest<ArrayNode> apiRequest, APIException exception) {
                            onMapLoadError();
                        }
                    },
                    mHandler);
        } else {
            onMapLoadSuccess(fragmentProperty);
        }
    }

    private void onMapLoadSuccess(ArrayNode path) {
        // Sets the path and moves the camera to it before tearing down the loading state.
        mMapContainer.setMapPath(path);
        mMapContainer.moveCameraToNewPlace(false, false);
        if (mHandler != null) {
            // Removes every pending message, including the delayed progress-bar show, so the
            // spinner cannot appear after loading is done.
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
        // The service is needed only for this one load, so it is released right away, which also
        // clears mServiceConnection.
        unbindSyncService();
    }

    /**
     * Runs the same cleanup as success without touching the map: the spinner is cancelled and
     * hidden, and the service is released.
     */
    public void onMapLoadError() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
        unbindSyncService();
    }

    @Override
    public boolean isFabAttached() {
        return true;
    }

    @Override
    public Editability getEditability() {
        return Editability.NONE;
    }

    @Override
    public String getDetailFragmentTag() {
        return TAG;
    }

    @Override
    public boolean shouldShowFragment() {
        ICheckIn checkIn = getOldestCheckIn();
        // Shown when the oldest check-in has a "path" property, either under that name or under
        // the name produced by APIObjectUtils.createFragmentForProperty("path").
        return checkIn!=null && (checkIn.containsProperty("path") || checkIn.containsProperty(APIObjectUtils.createFragmentForProperty("path")));
    }

    private class ServiceConnectionImplementation
            implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to CheckInsSyncServiceBinder. Its service is passed to loadMap
            // together with the oldest check-in as it is at connection time.
            CheckInsSyncServiceBinder binder = (CheckInsSyncServiceBinder) iBinder;
            loadMap(binder.getService(), getOldestCheckIn());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // A non-null connection means no unbind has happened yet, so the fragment binds again
            // to retry. After success or error the field is null and nothing happens.
            if(mServiceConnection!=null){
                bindSyncService();
            }
        }
    }
}
