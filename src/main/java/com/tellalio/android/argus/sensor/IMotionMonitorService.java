/*
 * Declares the calls that clients make on the running recorder, plus a Stub base class that the
 * service implements. The Stub attaches itself under a descriptor string, so asInterface returns
 * the same object only when the binder belongs to the caller's process. There is no proxy, so a
 * binder from another process gives null. The methods still declare RemoteException, as aidl-style
 * signatures do.
 */
package com.tellalio.android.argus.sensor;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.CheckInSocialDataBundle;
import com.tellalio.android.argus.api.model.ICheckIn;

/**
 * Binder interface of {@link MotionMonitorService} in the aidl shape; the service runs in the app's process.
 */
public interface IMotionMonitorService extends IInterface {

    void registerOnMotionMonitorServiceDataChangedListener(IOnMotionMonitorServiceDataChangedListener listener) throws RemoteException;

    void unregisterOnMotionMonitorServiceDataChangedListener(IOnMotionMonitorServiceDataChangedListener listener) throws RemoteException;

    /** Ordinal of the current {@link MotionMonitorService.State}. */
    int getState() throws RemoteException;

    /**
     * MotionMonitorService returns its live check-in as it is, without refreshing totals or
     * attaching the path.
     */
    ICheckIn getCheckInWithoutFragments() throws RemoteException;

    /**
     * MotionMonitorService refreshes durations, distance and steps and attaches the recorded path
     * before returning the same check-in object.
     */
    CheckIn getCheckIn() throws RemoteException;

    /**
     * MotionMonitorService returns -1 when the last fix had no accuracy or no fix has arrived yet.
     */
    float getLocationAccuracy() throws RemoteException;

    void updateCheckInSocialData(CheckInSocialDataBundle bundle) throws RemoteException;

    abstract class Stub extends Binder implements IMotionMonitorService {
        private static final String DESCRIPTOR = "com.tellalio.android.argus.sensor.IMotionMonitorService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMotionMonitorService asInterface(IBinder binder) {
            // A null binder gives null rather than an exception.
            IInterface local = binder != null ? binder.queryLocalInterface(DESCRIPTOR) : null;
            // A foreign binder, or one registered under a different descriptor, gives null.
            return local instanceof IMotionMonitorService ? (IMotionMonitorService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
