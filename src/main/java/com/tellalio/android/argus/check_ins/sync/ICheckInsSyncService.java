package com.tellalio.android.argus.check_ins.sync;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;

/**
 * Binder interface of {@link CheckInsSyncService}, in the shape the aidl tool generates. The
 * service runs in the app's main process, so clients always get the local object.
 */
public interface ICheckInsSyncService extends IInterface {

    UserProfile getUserProfile() throws RemoteException;

    Session getSession() throws RemoteException;

    /** Sends the day's step count (day = days since the epoch, utcOffset in hours) to the server. */
    void sendStepsPing(int steps, long day, long timestamp, double utcOffset) throws RemoteException;

    abstract class Stub extends Binder implements ICheckInsSyncService {
        private static final String DESCRIPTOR = "com.tellalio.android.argus.check_ins.sync.ICheckInsSyncService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind the binder, or null for a binder of another process or interface. */
        public static ICheckInsSyncService asInterface(IBinder binder) {
            IInterface local = binder != null ? binder.queryLocalInterface(DESCRIPTOR) : null;
            return local instanceof ICheckInsSyncService ? (ICheckInsSyncService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
