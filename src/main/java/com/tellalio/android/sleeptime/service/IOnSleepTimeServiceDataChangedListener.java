/*
 * Carries four callbacks across processes as call numbers 0 to 3. A Proxy writes the arguments as
 * Parcel values and sends transaction FIRST_CALL_TRANSACTION + n. The Stub's dispatch reads the
 * arguments back in the same order and calls the matching method. Each call waits for the reply
 * before it returns.
 */
package com.tellalio.android.sleeptime.service;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback binder interface of {@link ISleepTimeService}, written in the shape the aidl tool generates.
 */
public interface IOnSleepTimeServiceDataChangedListener extends IInterface {

    void onSleepTimeServiceStateChanged(int oldState) throws RemoteException;

    void onSleepTimeServiceAudioPlayerStateChanged(int audioPlayerState) throws RemoteException;

    void onSleepTimeServiceSnoozeRequested(String snoozeTypeName, int snoozeCount) throws RemoteException;

    void onDeviceOrientationChanged(int deviceOrientation) throws RemoteException;

    abstract class Stub extends BinderCalls.Stub implements IOnSleepTimeServiceDataChangedListener {
        private static final String DESCRIPTOR = "com.tellalio.android.sleeptime.service.IOnSleepTimeServiceDataChangedListener";

        public Stub() {
            // The count 4 tells BinderCalls.Stub which transaction codes to accept, so adding a
            // callback means raising it and adding a case.
            super(DESCRIPTOR, 4);
        }

        public static IOnSleepTimeServiceDataChangedListener asInterface(IBinder binder) {
            // Returns the local Stub when the binder lives in this process, and a Proxy otherwise.
            return BinderCalls.asInterface(binder, DESCRIPTOR, IOnSleepTimeServiceDataChangedListener.class, Proxy::new);
        }

        @Override
        Object dispatch(int method, Parcel data, ClassLoader loader) throws RemoteException {
            switch (method) {
                // Int arguments travel boxed through Parcel.writeValue, which is why they are cast
                // to Integer. The read order must match the order in which Proxy passes them.
                case 0: onSleepTimeServiceStateChanged((Integer) data.readValue(loader)); break;
                case 1: onSleepTimeServiceAudioPlayerStateChanged((Integer) data.readValue(loader)); break;
                case 2: onSleepTimeServiceSnoozeRequested((String) data.readValue(loader), (Integer) data.readValue(loader)); break;
                // Only call 3 reaches default, because BinderCalls.Stub refuses codes beyond the
                // count before dispatch.
                default: onDeviceOrientationChanged((Integer) data.readValue(loader)); break;
            }
            // No callback returns a value, so the reply carries a null value.
            return null;
        }

        private static class Proxy extends BinderCalls.Proxy implements IOnSleepTimeServiceDataChangedListener {
            Proxy(IBinder remote) {
                super(remote, DESCRIPTOR);
            }

            @Override
            public void onSleepTimeServiceStateChanged(int oldState) throws RemoteException {
                call(0, oldState);
            }

            @Override
            public void onSleepTimeServiceAudioPlayerStateChanged(int audioPlayerState) throws RemoteException {
                call(1, audioPlayerState);
            }

            @Override
            public void onSleepTimeServiceSnoozeRequested(String snoozeTypeName, int snoozeCount) throws RemoteException {
                // The name goes before the count, in the order dispatch reads them.
                call(2, snoozeTypeName, snoozeCount);
            }

            @Override
            public void onDeviceOrientationChanged(int deviceOrientation) throws RemoteException {
                call(3, deviceOrientation);
            }
        }
    }
}
