/*
 * Keeps a route as [latitude, longitude] pairs and draws it as a polyline on a plain background in
 * a custom RouteView, not on a map widget. GoogleMap supplies only the map-type constants. A
 * retained, view-less RouteFragment links the container to a screen: attachMapFragment adds the
 * fragment, and on each onStart the fragment moves the single RouteView into the activity's
 * R.id.map_container. Points come from a JSON path, a file written by saveMapPathToFile, or live
 * locations one at a time, and each change invalidates the view. Scale, centring and panning are
 * recomputed on every draw.
 */
package com.tellalio.android.argus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.GoogleMap;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.tellalio.matlab.MotionProcessorLocation;

import java.io.File;
import java.util.ArrayList;

/**
 * Holds a route (latitude/longitude points) and draws it, in the activity definition's colour, into the
 * {@code R.id.map_container} of the screen; the route goes through a cache file between screens.
 */
public class MapContainer {
    private static final String LOG_TAG = "MapContainer";
    private static final String FRAGMENT_TAG = "MapContainer:RouteFragment";

    /**
     * Each entry is {latitude, longitude}. onDraw and saveMapPathToFile read index 0 and index 1
     * in that order.
     */
    private final ArrayList<double[]> mPoints = new ArrayList<>();
    /**
     * Replaced by the activity definition's icon colour; blue only until one is set.
     */
    private int mColor = Color.BLUE;
    private int mMapType = GoogleMap.MAP_TYPE_NORMAL;
    private boolean mGesturesEnabled = true;
    private boolean mCenterOnLastPoint;
    /**
     * Set only by setMapPath, so live points from addNewPoint do not count as a loaded map.
     */
    private boolean mMapLoaded;
    private RouteView mRouteView;

    public static MapContainer newInstance() {
        return new MapContainer();
    }

    public void setActivityDefinition(ActivityDefinition activityDefinition) {
        if (activityDefinition != null) {
            mColor = activityDefinition.getIconColor();
        }
    }

    public void setMapPath(ArrayNode path) {
        mPoints.clear();
        // A missing latitude or longitude field reads as 0.0, because path() gives a missing node
        // whose asDouble is 0.
        for (JsonNode point : path) {
            mPoints.add(new double[]{point.path("latitude").asDouble(), point.path("longitude").asDouble()});
        }
        mMapLoaded = true;
        invalidate();
    }

    public void addNewPoint(MotionProcessorLocation location) {
        mPoints.add(new double[]{location.latitude, location.longitude});
        invalidate();
    }

    public boolean isMapLoaded() {
        return mMapLoaded;
    }

    public void readMapPathFromFile(String filePath) {
        try {
            // A file whose root is not a JSON array fails the cast. The catch logs it and leaves
            // the current points untouched.
            setMapPath((ArrayNode) ObjectMapperProvider.getSharedJsonInstance().readTree(new File(filePath)));
        } catch (Exception e) {
            Log.e(LOG_TAG, "Could not read the map path from " + filePath, e);
        }
    }

    /** The route as a cache file, or null when it cannot be written. */
    public String saveMapPathToFile() {
        ArrayNode path = JsonNodeFactory.instance.arrayNode();
        for (double[] point : mPoints) {
            ObjectNode node = path.addObject();
            node.put("latitude", point[0]);
            node.put("longitude", point[1]);
        }
        try {
            // createTempFile adds a random part to the name, so each save makes a new file in the
            // cache directory and earlier files stay.
            File file = File.createTempFile("map_path", ".json", ApplicationContextProvider.getApplicationContext().getCacheDir());
            ObjectMapperProvider.getSharedJsonInstance().writeValue(file, path);
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Could not save the map path!", e);
            return null;
        }
    }

    public void attachMapFragment(FragmentManager fragmentManager, boolean animate) {
        attachMapFragment(mMapType, fragmentManager, animate);
    }

    /**
     * Adds a view-less fragment that puts the route view into {@code R.id.map_container} once the screen has one;
     * a container created later (a pager page) takes it with {@link #attachRouteView}.
     */
    public void attachMapFragment(int mapType, FragmentManager fragmentManager, boolean animate) {
        mMapType = mapType;
        // Looking the fragment up by tag first means a retained fragment that survived re-creation
        // is reused, and only its back-link is updated.
        RouteFragment fragment = (RouteFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new RouteFragment();
            // commitAllowingStateLoss lets this run even after the activity has saved its state,
            // instead of throwing.
            fragmentManager.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
        }
        // Set on every call, so the most recently attached MapContainer is the one that gets
        // drawn.
        fragment.mMapContainer = this;
    }

    /** Moves the route view of the screen's map into the given container. */
    public static void attachRouteView(FragmentManager fragmentManager, ViewGroup container) {
        RouteFragment fragment = (RouteFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        // Does nothing until attachMapFragment has added the fragment and linked it.
        if (fragment != null && fragment.mMapContainer != null) {
            fragment.mMapContainer.placeInto(container);
        }
    }

    public void setMapType(int mapType) {
        mMapType = mapType;
        invalidate();
    }

    public void setAllGesturesEnabled(boolean enabled) {
        mGesturesEnabled = enabled;
    }

    /** Shows the whole route, or the newest point in the middle. */
    public void moveCameraToNewPlace(boolean centerOnMyLocation, boolean animate) {
        mCenterOnLastPoint = centerOnMyLocation;
        if (mRouteView != null) {
            // Clears any user pan so the chosen centre lands in the middle of the view.
            mRouteView.mPanX = 0;
            mRouteView.mPanY = 0;
        }
        invalidate();
    }

    public void setTransitionName() {
        if (mRouteView != null) {
            ViewCompat.setTransitionName(mRouteView, "map");
        }
    }

    private void invalidate() {
        if (mRouteView != null) {
            mRouteView.invalidate();
        }
    }

    private void placeInto(ViewGroup container) {
        // Created lazily with the first container's context, then reused for every later
        // container.
        if (mRouteView == null) {
            mRouteView = new RouteView(container.getContext());
        }
        // A view may have only one parent, so it is removed from the old container before being
        // added. Adding it again to the same parent is skipped.
        if (mRouteView.getParent() != container) {
            if (mRouteView.getParent() != null) {
                ((ViewGroup) mRouteView.getParent()).removeView(mRouteView);
            }
            container.addView(mRouteView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public static class RouteFragment extends Fragment {
        MapContainer mMapContainer;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retained across configuration changes, so mMapContainer survives activity
            // re-creation.
            setRetainInstance(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The fragment has no view of its own. It exists only to get onStart callbacks and
            // hold the back-link.
            return null;
        }

        @Override
        public void onStart() {
            super.onStart();
            // Looked up on every start, because the container can be a new view after re-creation.
            // If the screen has no such view, or the id belongs to something that is not a
            // ViewGroup, nothing is placed.
            View container = getActivity().findViewById(R.id.map_container);
            if (container instanceof ViewGroup && mMapContainer != null) {
                mMapContainer.placeInto((ViewGroup) container);
            }
        }
    }

    private class RouteView extends View {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();
        private float mPanX, mPanY, mLastX, mLastY;

        RouteView(Context context) {
            super(context);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // One fixed colour for satellite and another for every other map type; no map tiles
            // are drawn.
            canvas.drawColor(mMapType == GoogleMap.MAP_TYPE_SATELLITE ? 0xFF33402F : 0xFFEDEAE2);
            if (mPoints.isEmpty()) {
                return;
            }
            // Bounding box of all points. Starting at the opposite extremes lets the first point
            // set every bound.
            double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE, minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
            for (double[] p : mPoints) {
                minLat = Math.min(minLat, p[0]);
                maxLat = Math.max(maxLat, p[0]);
                minLon = Math.min(minLon, p[1]);
                maxLon = Math.max(maxLon, p[1]);
            }
            // A degree of longitude shrinks with latitude, so horizontal offsets are multiplied by
            // the cosine of the middle latitude. At 60° that factor is 0.5, so a degree of
            // longitude is drawn half as wide as a degree of latitude.
            final double lonScale = Math.cos(Math.toRadians((minLat + maxLat) / 2));
            // Spans are clamped to 1e-4 degrees. This stops a single point, or a purely
            // north-south or east-west line, from dividing by zero and blowing up the scale.
            final double spanX = Math.max((maxLon - minLon) * lonScale, 1e-4);
            final double spanY = Math.max(maxLat - minLat, 1e-4);
            final float pad = mPaint.getStrokeWidth() * 4;
            // One scale for both axes keeps the shape, and the tighter axis decides. Example: a
            // 1000×500 px view with pad 64 and spans of 0.01 × 0.005 gives min(872/0.01,
            // 372/0.005) = min(87200, 74400) = 74400 px per degree.
            final double scale = Math.min((getWidth() - 2 * pad) / spanX, (getHeight() - 2 * pad) / spanY);
            // When centring on the newest point, the bounding box still sets the scale. Points on
            // the far side of the box may then fall off screen.
            final double[] center = mCenterOnLastPoint ? mPoints.get(mPoints.size() - 1)
                    : new double[]{(minLat + maxLat) / 2, (minLon + maxLon) / 2};
            mPath.reset();
            for (int i = 0; i < mPoints.size(); i++) {
                double[] p = mPoints.get(i);
                float x = (float) (getWidth() / 2d + (p[1] - center[1]) * lonScale * scale) + mPanX;
                // Screen y grows downward, so latitude is subtracted to put north at the top. The
                // pan offsets shift the whole path.
                float y = (float) (getHeight() / 2d - (p[0] - center[0]) * scale) + mPanY;
                if (i == 0) {
                    mPath.moveTo(x, y);
                } else {
                    mPath.lineTo(x, y);
                }
            }
            mPaint.setColor(mColor);
            canvas.drawPath(mPath, mPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // With gestures off the event is not consumed and goes on to the parent.
            if (!mGesturesEnabled) {
                return false;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Stops a scrolling parent from taking over the drag while the route is panned.
                getParent().requestDisallowInterceptTouchEvent(true);
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                mPanX += event.getX() - mLastX;
                mPanY += event.getY() - mLastY;
                invalidate();
            }
            // Recorded on every event, including DOWN, so the first MOVE measures from the touch
            // point and not from the previous gesture.
            mLastX = event.getX();
            mLastY = event.getY();
            return true;
        }
    }
}
