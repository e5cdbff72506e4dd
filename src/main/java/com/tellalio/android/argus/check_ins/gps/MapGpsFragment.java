/*
 * The recorder's map page. It inflates the shared motion processor layout and puts a full-size
 * frame into its content container for MapContainer's route view. It stores the built root as the
 * container's tag, then returns the superclass's onCreateView result. Each non-empty location
 * batch is forwarded to the hosting MotionProcessorActivity, which is then asked to recentre.
 * Accuracy changes reach the indicator only once the view exists.
 */
package com.tellalio.android.argus.check_ins.gps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tellalio.android.argus.MapContainer;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.view.LocationAccuracyIndicator;
import com.tellalio.matlab.MotionProcessorLocation;

/**
 * Map page of the recorder: the route so far, following the newest position.
 */
public class MapGpsFragment extends AbstractMotionProcessorFragment {
    private LocationAccuracyIndicator mLocationAccuracyIndicator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_motion_processor, container, false);
        FrameLayout mapFrame = new FrameLayout(inflater.getContext());
        ((ViewGroup) rootView.findViewById(R.id.abstract_dynamic_gps_inflater_fragment_container)).addView(mapFrame,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The route view is attached through the fragment manager into the frame just added.
        MapContainer.attachRouteView(getFragmentManager(), mapFrame);
        mLocationAccuracyIndicator = (LocationAccuracyIndicator) rootView.findViewById(R.id.location_accuracy_indicator);
        // Requires arguments carrying the GPS flag. INVISIBLE, rather than GONE, keeps the
        // indicator's space when GPS is off.
        mLocationAccuracyIndicator.setVisibility(getArguments().getBoolean(MotionProcessorActivity.EXTRA_GPS_ENABLED_KEY) ? View.VISIBLE : View.INVISIBLE);
        // The root goes into the container's tag before the superclass's onCreateView is called,
        // and that call's result is what this method returns.
        container.setTag(rootView);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onNewMotionProcessorLocations(MotionProcessorLocation[] newLocations) {
        // Batches are dropped when the host is another activity or when the batch is null or
        // empty.
        if (getActivity() instanceof MotionProcessorActivity && newLocations != null && newLocations.length > 0) {
            MotionProcessorActivity activity = (MotionProcessorActivity) getActivity();
            activity.onNewMotionProcessorLocations(newLocations);
            // Recentres after every non-empty batch, so the map keeps following the newest
            // position.
            activity.centerOnMyLocation(true);
        }
    }

    @Override
    public void onLocationAccuracyChanged(float accuracy) {
        updateLocationAccuracy(accuracy);
    }

    @Override
    public boolean showDescription() {
        return false;
    }

    /** The map page shows no value holders, so a new value layout leaves it as it is. */
    @Override
    public void changeLayout(int layoutId) {
    }

    @Override
    public void updateLocationAccuracy(float accuracy) {
        // Before onCreateView the indicator is null, and accuracy updates are ignored.
        if (mLocationAccuracyIndicator != null) {
            mLocationAccuracyIndicator.onLocationAccuracyChanged(accuracy);
        }
    }
}
