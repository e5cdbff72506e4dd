package com.tellalio.android.sleeptime.service;

import android.os.Binder;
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

    abstract class Stub extends Binder implements IOnSleepTimeServiceDataChangedListener {
        private static final String DESCRIPTOR = "com.tellalio.android.sleeptime.service.IOnSleepTimeServiceDataChangedListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IOnSleepTimeServiceDataChangedListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IOnSleepTimeServiceDataChangedListener
                    ? (IOnSleepTimeServiceDataChangedListener) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < FIRST_CALL_TRANSACTION || code > FIRST_CALL_TRANSACTION + 3) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code - FIRST_CALL_TRANSACTION) {
                case 0: onSleepTimeServiceStateChanged(data.readInt()); break;
                case 1: onSleepTimeServiceAudioPlayerStateChanged(data.readInt()); break;
                case 2: onSleepTimeServiceSnoozeRequested(data.readString(), data.readInt()); break;
                default: onDeviceOrientationChanged(data.readInt()); break;
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IOnSleepTimeServiceDataChangedListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            private void call(int method, String text, int value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (method == 2) {
                        data.writeString(text);
                    }
                    data.writeInt(value);
                    mRemote.transact(FIRST_CALL_TRANSACTION + method, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onSleepTimeServiceStateChanged(int oldState) throws RemoteException {
                call(0, null, oldState);
            }

            @Override
            public void onSleepTimeServiceAudioPlayerStateChanged(int audioPlayerState) throws RemoteException {
                call(1, null, audioPlayerState);
            }

            @Override
            public void onSleepTimeServiceSnoozeRequested(String snoozeTypeName, int snoozeCount) throws RemoteException {
                call(2, snoozeTypeName, snoozeCount);
            }

            @Override
            public void onDeviceOrientationChanged(int deviceOrientation) throws RemoteException {
                call(3, null, deviceOrientation);
            }
        }
    }
}
