/*
 * Carries sixteen service calls across processes, numbered 0 to 15 in the order the methods are
 * declared. A Proxy packs each argument into a Parcel value and sends transaction
 * FIRST_CALL_TRANSACTION + n. The Stub's dispatch runs the matching method and returns its result
 * boxed. BinderCalls writes that result into the reply, and the Proxy reads it and unboxes it. A
 * listener argument crosses as a binder and is rebuilt on the service side with the listener
 * Stub's asInterface, so a listener in another process can register.
 */
package com.tellalio.android.sleeptime.service;

import android.net.Uri;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.tellalio.android.argus.api.model.CheckIn;

/**
 * Binder interface of {@link SleepTimeService}, written in the shape the aidl tool generates.
 */
public interface ISleepTimeService extends IInterface {

    String getSnoozeTypeName() throws RemoteException;

    boolean isSnoozeEnabled() throws RemoteException;

    int getSnoozeCount() throws RemoteException;

    int getAudioPlayerState() throws RemoteException;

    long getEffectiveWakeUpTime() throws RemoteException;

    boolean isSnoozing() throws RemoteException;

    void pauseAudioPlayer() throws RemoteException;

    void resumeAudioPlayer() throws RemoteException;

    void registerOnSleepTimeServiceDataChangedListener(IOnSleepTimeServiceDataChangedListener listener) throws RemoteException;

    void unregisterOnSleepTimeServiceDataChangedListener(IOnSleepTimeServiceDataChangedListener listener) throws RemoteException;

    void updateCheckInSocialData(String note, Uri imageUri, int privacy) throws RemoteException;

    int getWakeUpPhase() throws RemoteException;

    long getWakeUpTime() throws RemoteException;

    int getDeviceOrientation() throws RemoteException;

    CheckIn getCheckInWithoutFragments() throws RemoteException;

    int getState() throws RemoteException;

    abstract class Stub extends BinderCalls.Stub implements ISleepTimeService {
        private static final String DESCRIPTOR = "com.tellalio.android.sleeptime.service.ISleepTimeService";

        public Stub() {
            // 16 is the number of accepted calls. Adding a method means raising it and giving the
            // method the next number in both dispatch and Proxy.
            super(DESCRIPTOR, 16);
        }

        public static ISleepTimeService asInterface(IBinder binder) {
            // Returns the service object itself when it lives in this process, so calls go
            // directly to it, and a Proxy otherwise.
            return BinderCalls.asInterface(binder, DESCRIPTOR, ISleepTimeService.class, Proxy::new);
        }

        @Override
        Object dispatch(int method, Parcel data, ClassLoader loader) throws RemoteException {
            Object result = null;
            // Case numbers must match the numbers Proxy passes to call. A mismatch would run a
            // different method and read its arguments with the wrong types.
            switch (method) {
                case 0: result = getSnoozeTypeName(); break;
                case 1: result = isSnoozeEnabled(); break;
                case 2: result = getSnoozeCount(); break;
                case 3: result = getAudioPlayerState(); break;
                case 4: result = getEffectiveWakeUpTime(); break;
                case 5: result = isSnoozing(); break;
                case 6: pauseAudioPlayer(); break;
                case 7: resumeAudioPlayer(); break;
                // Proxy.call sends a listener as its binder, so it is read as an IBinder and
                // wrapped again. For a listener in this process, asInterface returns the listener
                // object itself.
                case 8: registerOnSleepTimeServiceDataChangedListener(
                        IOnSleepTimeServiceDataChangedListener.Stub.asInterface((IBinder) data.readValue(loader))); break;
                case 9: unregisterOnSleepTimeServiceDataChangedListener(
                        IOnSleepTimeServiceDataChangedListener.Stub.asInterface((IBinder) data.readValue(loader))); break;
                // The arguments are read in the order Proxy writes them: note, image Uri, privacy.
                case 10: updateCheckInSocialData((String) data.readValue(loader), (Uri) data.readValue(loader),
                        (Integer) data.readValue(loader)); break;
                case 11: result = getWakeUpPhase(); break;
                case 12: result = getWakeUpTime(); break;
                case 13: result = getDeviceOrientation(); break;
                // The CheckIn goes through Parcel.writeValue, so it has to be a type Parcel can
                // write, such as a Parcelable or a Serializable.
                case 14: result = getCheckInWithoutFragments(); break;
                // Only call 15 reaches default, because BinderCalls.Stub refuses codes outside 0
                // to 15 before dispatch.
                default: result = getState(); break;
            }
            return result;
        }

        private static class Proxy extends BinderCalls.Proxy implements ISleepTimeService {
            Proxy(IBinder remote) {
                super(remote, DESCRIPTOR);
            }

            /**
             * The casts expect the boxed types that dispatch returns: String, Boolean, Integer and
             * Long, matching the declared return types.
             */
            @Override public String getSnoozeTypeName() throws RemoteException { return (String) call(0); }
            @Override public boolean isSnoozeEnabled() throws RemoteException { return (Boolean) call(1); }
            @Override public int getSnoozeCount() throws RemoteException { return (Integer) call(2); }
            @Override public int getAudioPlayerState() throws RemoteException { return (Integer) call(3); }
            @Override public long getEffectiveWakeUpTime() throws RemoteException { return (Long) call(4); }
            @Override public boolean isSnoozing() throws RemoteException { return (Boolean) call(5); }
            /**
             * Calls without a result still wait for the reply and check it with readException.
             */
            @Override public void pauseAudioPlayer() throws RemoteException { call(6); }
            @Override public void resumeAudioPlayer() throws RemoteException { call(7); }

            @Override
            public void registerOnSleepTimeServiceDataChangedListener(IOnSleepTimeServiceDataChangedListener listener) throws RemoteException {
                // Passes the listener itself, and BinderCalls.Proxy.call converts it to its
                // binder.
                call(8, listener);
            }

            @Override
            public void unregisterOnSleepTimeServiceDataChangedListener(IOnSleepTimeServiceDataChangedListener listener) throws RemoteException {
                call(9, listener);
            }

            @Override
            public void updateCheckInSocialData(String note, Uri imageUri, int privacy) throws RemoteException {
                call(10, note, imageUri, privacy);
            }

            @Override public int getWakeUpPhase() throws RemoteException { return (Integer) call(11); }
            @Override public long getWakeUpTime() throws RemoteException { return (Long) call(12); }
            @Override public int getDeviceOrientation() throws RemoteException { return (Integer) call(13); }
            @Override public CheckIn getCheckInWithoutFragments() throws RemoteException { return (CheckIn) call(14); }
            @Override public int getState() throws RemoteException { return (Integer) call(15); }
        }
    }
}
