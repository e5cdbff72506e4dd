package com.tellalio.android.sleeptime.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.function.Function;

/**
 * What the hand-written binder interfaces of this package share: call n goes as transaction
 * FIRST_CALL_TRANSACTION + n after the interface token; its arguments and its result travel as
 * Parcel values.
 */
final class BinderCalls {

    private BinderCalls() {
    }

    /**
     * The local object behind binder when it is a type, else a proxy to it; null for no binder.
     */
    static <T extends IInterface> T asInterface(IBinder binder, String descriptor, Class<T> type, Function<IBinder, T> proxy) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(descriptor);
        return type.isInstance(local) ? type.cast(local) : proxy.apply(binder);
    }

    abstract static class Stub extends Binder implements IInterface {
        private final String mDescriptor;
        private final int mCallCount;

        Stub(String descriptor, int callCount) {
            mDescriptor = descriptor;
            mCallCount = callCount;
            attachInterface(this, descriptor);
        }

        /**
         * Runs call number method with its arguments read from data; returns the result (null for none).
         */
        abstract Object dispatch(int method, Parcel data, ClassLoader loader) throws RemoteException;

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(mDescriptor);
                return true;
            }
            if (code < FIRST_CALL_TRANSACTION || code >= FIRST_CALL_TRANSACTION + mCallCount) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(mDescriptor);
            Object result = dispatch(code - FIRST_CALL_TRANSACTION, data, BinderCalls.class.getClassLoader());
            reply.writeNoException();
            reply.writeValue(result);
            return true;
        }
    }

    static class Proxy implements IInterface {
        private final IBinder mRemote;
        private final String mDescriptor;

        Proxy(IBinder remote, String descriptor) {
            mRemote = remote;
            mDescriptor = descriptor;
        }

        @Override
        public IBinder asBinder() {
            return mRemote;
        }

        Object call(int method, Object... args) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(mDescriptor);
                for (Object arg : args) {
                    data.writeValue(arg instanceof IInterface ? ((IInterface) arg).asBinder() : arg);
                }
                mRemote.transact(IBinder.FIRST_CALL_TRANSACTION + method, data, reply, 0);
                reply.readException();
                return reply.readValue(BinderCalls.class.getClassLoader());
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }
}
