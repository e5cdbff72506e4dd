/*
 * Callbacks that the recorder delivers to registered listeners: state changes as State ordinals,
 * step totals with details, new route points and GPS accuracy, and Google service connection
 * failures. A listener extends Stub, whose asBinder returns itself, so the service's
 * RemoteCallbackList can key the registration by that binder.
 */
package com.tellalio.android.argus.sensor;

import android.app.PendingIntent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.tellalio.matlab.MotionProcessorLocation;
import com.tellalio.matlab.MotionProcessorStepCounterDetail;

/**
 * Callback interface of {@link MotionMonitorService} in the aidl shape.
 */
public interface IOnMotionMonitorServiceDataChangedListener extends IInterface {

    /**
     * newState is an ordinal of MotionMonitorService.State, so reordering that enum changes what
     * the values mean.
     */
    void onMotionProcessorStateChanged(int newState) throws RemoteException;

    void onNewMotionProcessorStepCounterDetails(double totalStepsCount, MotionProcessorStepCounterDetail[] newStepCounterDetails) throws RemoteException;

    void onNewMotionProcessorLocations(MotionProcessorLocation[] newLocations) throws RemoteException;

    /**
     * MotionMonitorService sends -1 when a fix carries no accuracy.
     */
    void onLocationAccuracyChanged(float locationAccuracy) throws RemoteException;

    void onGoogleServiceConnectionFailed(int connectionResultErrorCode, PendingIntent connectionResultPendingIntent) throws RemoteException;

    abstract class Stub extends Binder implements IOnMotionMonitorServiceDataChangedListener {
        private static final String DESCRIPTOR = "com.tellalio.android.argus.sensor.IOnMotionMonitorServiceDataChangedListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
