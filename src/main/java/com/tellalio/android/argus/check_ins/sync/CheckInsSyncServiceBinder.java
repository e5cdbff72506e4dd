/*
 * Forwards each ICheckInsSyncService call to the service that created it. getService gives
 * in-process clients the service object itself, for the queries and loads the interface lacks.
 */
package com.tellalio.android.argus.check_ins.sync;

import android.os.IBinder;

import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;

/**
 * The binder {@link CheckInsSyncService} hands to its clients.
 */
public class CheckInsSyncServiceBinder extends ICheckInsSyncService.Stub {

    private final CheckInsSyncService mService;

    /**
     * Package-private: the service builds its binder in onCreate.
     */
    CheckInsSyncServiceBinder(CheckInsSyncService service) {
        mService = service;
    }

    public CheckInsSyncService getService() {
        return mService;
    }

    public static ICheckInsSyncService asInterface(IBinder binder) {
        return ICheckInsSyncService.Stub.asInterface(binder);
    }

    @Override
    public UserProfile getUserProfile() {
        return mService.getUserProfile();
    }

    @Override
    public Session getSession() {
        return mService.getSession();
    }

    /**
     * Returns at once; the ping is queued on the service's executor.
     */
    @Override
    public void sendStepsPing(int steps, long day, long timestamp, double utcOffset) {
        mService.sendStepsPing(steps, day, timestamp, utcOffset);
    }
}
