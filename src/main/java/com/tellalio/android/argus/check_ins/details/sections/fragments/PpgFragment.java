/*
 * Draws a PPG graph from the oldest check-in's "wavedata" values. The sync service is bound in
 * onViewCreated and unbound in onDestroyView. When it connects, the binder is kept and loadDetails
 * asks the CheckInPropertyProvider to fetch the property through it. Each successful fetch hands
 * its list of numbers to PpgGraphPresenter.addSeries. The presenter and provider are built in
 * onCreateView, before binding starts.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.check_ins.details.DetailsBackgroundColorResolver;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.view.charts.CheckInPropertyProvider;
import com.tellalio.android.argus.view.charts.heartrate.PpgGraphPresenter;

import java.util.List;

public class PpgFragment extends CheckinDetailFragment implements CheckInPropertyProvider.CheckInPropertyFetchListener<Number> {
    public static final String TAG = PpgFragment.class.getSimpleName();

    private PpgGraphPresenter mPpgGraphPresenter;
    private ServiceConnection mServiceConnection;
    /**
     * Set on connection and cleared on disconnect or view destruction; it is handed to the
     * property provider as the source for the fetch.
     */
    private CheckInsSyncServiceBinder mSyncServiceBinder;
    private CheckInPropertyProvider<Number> mCheckInPropertyProvider;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_ppg_graph, container, false);

        mPpgGraphPresenter = new PpgGraphPresenter(root);
        // The provider fetches the "wavedata" property and reports back to this fragment's
        // listener methods.
        mCheckInPropertyProvider = new CheckInPropertyProvider<>("wavedata", this);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mServiceConnection = new ServiceConnectionImplementation();
        // Binding starts only after onCreateView has built the presenter and provider that the
        // connection callback uses.
        getActivity().bindService(new Intent(getActivity(), CheckInsSyncService.class),
                mServiceConnection, Context.BIND_ABOVE_CLIENT | Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }

    @Override
    public void onDestroyView() {
        if (mServiceConnection != null) {
            // Cleared after unbinding so that a late onServiceConnected sees null and skips the
            // load.
            getActivity().unbindService(mServiceConnection);
            mServiceConnection = null;
        }
        mSyncServiceBinder = null;
        super.onDestroyView();
    }

    @Override
    public String getDetailFragmentTag() {
        return TAG;
    }

    @Override
    public boolean shouldShowFragment() {
        return true;
    }

    private void loadDetails(ICheckIn checkIn) {
        // A fetch starts only for a check-in that exists and has a type.
        if (checkIn != null && checkIn.getType() != null) {
            mCheckInPropertyProvider.fetchProperty(checkIn, mSyncServiceBinder);
        }
    }

    @Override
    public void onPropertyFetchSuccess(List<Number> properties) {
        // Each successful fetch adds one series of the returned values to the graph.
        mPpgGraphPresenter.addSeries(properties);
    }

    /**
     * A failed fetch leaves the graph as it is.
     */
    @Override
    public void onPropertyFetchError(String error) {

    }

    @Override
    public boolean isFabAttached() {
        return false;
    }

    @Override
    public Editability getEditability() {
        return Editability.NONE;
    }

    @Override
    public int getBackgroundColor(){
        // Uses the chart background colour rather than the details one, and paints it onto the
        // root view when one exists.
        int color = DetailsBackgroundColorResolver.getChartBackgroundColor(getActivityDefinition());
        View view = getView();
        if(view!=null){
            view.setBackgroundColor(color);
        }
        return color;
    }

    private class ServiceConnectionImplementation
            implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Ignores a connection that arrives after onDestroyView has cleared
            // mServiceConnection.
            if(mServiceConnection!=null){
                mSyncServiceBinder = (CheckInsSyncServiceBinder) iBinder;
                loadDetails(getOldestCheckIn());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mSyncServiceBinder = null;
        }
    }
}
