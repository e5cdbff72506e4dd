/*
 * Holds the state of one sleep time session and exposes it through the ISleepTimeService binder,
 * so other components can read it and register change listeners. The service side writes values
 * through the plain setters. Changes of state, audio player state or device orientation, and each
 * snooze count increase, are also pushed to every registered listener. Pausing or resuming the
 * player and editing the check-in are posted to the SleepTimeHandler given by setHandler, and they
 * are skipped while no handler is set. The listener list is guarded by this object's monitor and
 * copied before each dispatch.
 */
package com.tellalio.android.sleeptime.service;

import android.net.Uri;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;

import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.SnoozeType;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.sleeptime.service.SleepTimeService.State;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Binder for the sleep time service
 */
final class SleepTimeBinder extends ISleepTimeService.Stub {

    private static final String LOG_TAG = "SleepTimeBinder";

    /**
     * The constructor sets IDLE; getStateEnum and getState still treat null as IDLE, ordinal 0.
     */
    private State mState;
    private long mEffectiveWakeUpTime;
    private long mWakeUpTime;
    private int mWakeUpPhase;
    private SnoozeType mSnoozeType;
    private int mSnoozeCount;
    /**
     * The constructor does not set this, so it stays 0 until setSnoozeTypeAndDuration. At 0,
     * isSnoozeEnabled reports false.
     */
    private int mSnoozeDuration;
    private int mAudioPlayerState;
    private int mDeviceOrientation;
    /**
     * Register, unregister and the dispatch copy are all synchronized on this object.
     */
    private Collection<IOnSleepTimeServiceDataChangedListener> mOnSleepTimeServiceDataChangedListeners;
    private CheckIn mCheckIn;
    /**
     * This is null until setHandler runs; the methods that post to it check for null first.
     */
    private SleepTimeHandler mHandler;

    public SleepTimeBinder() {
        mState = State.IDLE;
        mEffectiveWakeUpTime = 0;
        mWakeUpTime = 0;
        mWakeUpPhase = 0;
        mSnoozeType = null;
        mSnoozeCount = 0;
        mAudioPlayerState = 0;
        mDeviceOrientation = 0;

        mOnSleepTimeServiceDataChangedListeners = new LinkedList<>();
    }

    // For internal use

    public void setHandler(SleepTimeHandler handler) {
        mHandler = handler;
    }

    public void setSnoozeTypeAndDuration(SnoozeType snoozeType, int snoozeDuration) {
        mSnoozeType = snoozeType;
        mSnoozeDuration = snoozeDuration;
    }

    public SnoozeType getSnoozeType() {
        return mSnoozeType;
    }

    public int getSnoozeDuration() {
        return mSnoozeDuration;
    }

    @Override
    public String getSnoozeTypeName() throws RemoteException {
        return mSnoozeType != null ? mSnoozeType.name() : null;
    }

    public void setSnoozeCount(int snoozeCount) {
        this.mSnoozeCount = snoozeCount;
    }

    /**
     * Snooze stays enabled while the remaining duration is positive, and for AUTOMATIC each snooze
     * taken cuts it by 2. With a duration of 9 and AUTOMATIC, counts 0 to 4 give 9, 7, 5, 3 and 1,
     * which keep it enabled, while count 5 gives -1 and disables it. Other types need only a
     * positive duration, and no type means disabled.
     */
    @Override
    public boolean isSnoozeEnabled() throws RemoteException {
        boolean rv = false;

        if (mSnoozeType != null) {
            int snoozeDurationInMinutes = mSnoozeDuration;

            if (mSnoozeType == SnoozeType.AUTOMATIC) {
                snoozeDurationInMinutes = snoozeDurationInMinutes - (mSnoozeCount * 2);
            }
            if (snoozeDurationInMinutes > 0) {
                rv = true;
            } else {
                rv = false;
            }
        }
        return rv;
    }

    /**
     * Listeners receive the count after the increment. setSnoozeCount, by contrast, changes the
     * count without notifying anyone.
     */
    public void increaseSnoozeCount() {
        this.mSnoozeCount++;
        dispatchCallOnSnoozeRequestedListeners(mSnoozeType, mSnoozeCount);
    }

    @Override
    public int getSnoozeCount() throws RemoteException {
        return this.mSnoozeCount;
    }

    public void setAudioPlayerState(int state) {
        this.mAudioPlayerState = state;
        dispatchCallOnAudioPlayerStateChangedListeners(state);
    }

    @Override
    public int getAudioPlayerState() throws RemoteException {
        return this.mAudioPlayerState;
    }

    @Override
    public long getEffectiveWakeUpTime() throws RemoteException {
        return mEffectiveWakeUpTime;
    }

    public void setEffectiveWakeUpTime(long effectiveWakeUpTimeMillis) {
        this.mEffectiveWakeUpTime = effectiveWakeUpTimeMillis;
    }

    /**
     * This is true from the first snooze on, and false again only after setSnoozeCount brings the
     * count back to 0.
     */
    @Override
    public boolean isSnoozing() throws RemoteException {
        return this.mSnoozeCount > 0;
    }

    @Override
    public void pauseAudioPlayer() throws RemoteException {
        // Binder calls arrive on a binder thread, so the pause is posted to run on the handler's
        // thread. Reading mHandler once into a final local keeps the null check and the posted
        // call on the same handler.
        final SleepTimeHandler handler = mHandler;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handler.pauseAudioPlayer();
                }
            });
        }
    }

    @Override
    public void resumeAudioPlayer() throws RemoteException {
        final SleepTimeHandler handler = mHandler;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handler.resumeAudioPlayer();
                }
            });
        }
    }

    @Override
    public synchronized void registerOnSleepTimeServiceDataChangedListener(
            IOnSleepTimeServiceDataChangedListener listener) throws RemoteException {
        mOnSleepTimeServiceDataChangedListeners.add(listener);
    }

    @Override
    public synchronized void unregisterOnSleepTimeServiceDataChangedListener(
            IOnSleepTimeServiceDataChangedListener listener) throws RemoteException {
        // A listener that comes in through a binder call may be a different proxy object than the
        // one registered, so matching also compares asBinder(). A null listener matches only null
        // entries.
        IBinder binder = listener != null ? listener.asBinder() : null;
        Iterator<IOnSleepTimeServiceDataChangedListener> iterator =
                mOnSleepTimeServiceDataChangedListeners.iterator();

        // Every matching entry is removed, so a listener registered twice is fully removed in one
        // call.
        while (iterator.hasNext()) {
            IOnSleepTimeServiceDataChangedListener registered = iterator.next();

            if (registered == listener
                    || (registered != null && binder != null && registered.asBinder() == binder)) {
                iterator.remove();
            }
        }
    }

    @Override
    public void updateCheckInSocialData(final String note, final Uri imageUri, final int privacy) throws RemoteException {
        // The edit runs on the handler's thread and reads mCheckIn only when it runs. If there is
        // no handler, or no check-in at that moment, nothing changes.
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCheckIn != null) {
                        // Each edit bumps the version by 1, even when only the privacy changes;
                        // for example, version 3 becomes 4.
                        mCheckIn.setVersion(mCheckIn.getVersion() + 1);

                        // A null or empty note keeps the previous note. A note of only spaces
                        // passes this check and is saved as an empty string after trim.
                        if(note != null && !note.isEmpty()) {
                            mCheckIn.setNote(note.trim());
                        }
                        if (imageUri != null) {
                            mCheckIn.setProperty("photos", APIObjectUtils.createPhotoJsonObject(imageUri));
                        }

                        mCheckIn.setPrivacy(privacy);
                    }
                }
            });
        }
    }

    /**
     * Applies the transition table below. Allowed moves are IDLE to IDLE or LAUNCHING, LAUNCHING
     * to LAUNCHED or STOPPING, LAUNCHED to STOPPING, and STOPPING to IDLE, LAUNCHING or LAUNCHED.
     * Any other move, such as LAUNCHED to IDLE, is logged and returns false without notifying. On
     * success, listeners receive the previous state's ordinal, not the new one.
     */
    public boolean setState(State newState) {
        boolean allow = false;
        State currentState = mState;

        switch (currentState) {
            case IDLE:
                switch (newState) {
                    case IDLE:
                        allow = true;
                        break;
                    case LAUNCHING:
                        allow = true;
                        break;
                }
                break;
            case LAUNCHING:
                switch (newState) {
                    case LAUNCHED:
                        allow = true;
                        break;
                    case STOPPING:
                        // Sleep Time could be aborted while getting ready.
                        allow = true;
                        break;
                }
                break;
            case LAUNCHED:
                switch (newState) {
                    case STOPPING:
                        // Stop was requested. After this stop won't be able to be prevented.
                        allow = true;
                        break;
                }
                break;
            case STOPPING:
                switch (newState) {
                    case IDLE:
                        allow = true;
                        break;
                    case LAUNCHING:
                        // Could happen if stop was requested. Could happen.
                        allow = true;
                        break;
                    case LAUNCHED:
                        // Could happen if stop was requested. Could happen.
                        allow = true;
                        break;
                }
        }

        if (allow) {
            mState = newState;
            dispatchCallOnStateChangedListeners(currentState);
        } else {
            Log.e(LOG_TAG, "Cannot move from state " + currentState + " to state " + newState);
        }
        return allow;
    }

    @Override
    public int getWakeUpPhase() throws RemoteException {
        return mWakeUpPhase;
    }

    @Override
    public long getWakeUpTime() throws RemoteException {
        return mWakeUpTime;
    }

    public void setWakeUpTimeAndPhase(long wakeUpTime, int wakeUpPhase) {
        mWakeUpTime = wakeUpTime;
        mWakeUpPhase = wakeUpPhase;
    }

    public void setDeviceOrientation(int deviceOrientation) {
        this.mDeviceOrientation = deviceOrientation;
        dispatchCallOnDeviceOrientationChangedListeners(deviceOrientation);
    }

    @Override
    public int getDeviceOrientation() throws RemoteException {
        return mDeviceOrientation;
    }

    public void setCheckIn(CheckIn checkIn) {
        this.mCheckIn = checkIn;
    }

    @Override
    public CheckIn getCheckInWithoutFragments() throws RemoteException {
        CheckIn checkIn = null;

        if (mCheckIn != null) {
            Map<String, Object> primaryValues = mCheckIn.getPrimaryValues();

            Map<String, Object> secondaryValues = new HashMap<>(mCheckIn.getSecondaryValues());

            for (String property : APIObjectUtils.FRAGMENTS_PROPERTIES_SET) {
                if (secondaryValues.remove(property) != null) {
                    secondaryValues.put(APIObjectUtils.createFragmentForProperty(property), 0);
                }
            }
            checkIn = new CheckIn(primaryValues, secondaryValues);
        }
        return checkIn;
    }

    public SleepTimeService.State getStateEnum() {
        return mState != null ? mState : State.IDLE;
    }

    @Override
    public int getState() throws RemoteException {
        // Remote callers receive the enum ordinal, so reordering State changes the numbers they
        // read.
        return mState != null ? mState.ordinal() : 0;
    }

    /**
     * Copying under the lock lets dispatch run without holding it. A listener that registers or
     * unregisters during its callback, or a dead one removed in the loop, changes only the
     * original list, not the one being iterated.
     */
    private synchronized Collection<IOnSleepTimeServiceDataChangedListener>
        getLocalListenersDispatchCollection() {
        return new LinkedList<>(mOnSleepTimeServiceDataChangedListeners);
    }

    private void dispatchCallOnStateChangedListeners(State oldState) {
        Collection<IOnSleepTimeServiceDataChangedListener> listeners =
                getLocalListenersDispatchCollection();

        Iterator<IOnSleepTimeServiceDataChangedListener> iterator = listeners.iterator();

        while (iterator.hasNext()) {
            IOnSleepTimeServiceDataChangedListener listener = iterator.next();

            try {
                // DeadObjectException means the listener's process is gone, so the listener is
                // dropped. The inner try catches it before the outer RemoteException catch, which
                // only logs other remote failures.
                try {
                    listener.onSleepTimeServiceStateChanged(oldState != null ? oldState.ordinal() : 0);
                } catch (DeadObjectException doe) {
                    unregisterOnSleepTimeServiceDataChangedListener(listener);
                }
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "Could not inform listener!", e);
            }
        }
    }

    /**
     * setAudioPlayerState calls this after storing the field, so a listener that reads
     * getAudioPlayerState during the callback sees the new value.
     */
    private void dispatchCallOnAudioPlayerStateChangedListeners(int newState) {
        Collection<IOnSleepTimeServiceDataChangedListener> listeners =
                getLocalListenersDispatchCollection();

        Iterator<IOnSleepTimeServiceDataChangedListener> iterator = listeners.iterator();

        while (iterator.hasNext()) {
            IOnSleepTimeServiceDataChangedListener listener = iterator.next();

            try {
                try {
                    listener.onSleepTimeServiceAudioPlayerStateChanged(newState);
                } catch (DeadObjectException doe) {
                    unregisterOnSleepTimeServiceDataChangedListener(listener);
                }
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "Could not inform listener!", e);
            }
        }
    }

    /**
     * increaseSnoozeCount calls this with the count after the increment, for example 1 for the
     * first snooze.
     */
    private void dispatchCallOnSnoozeRequestedListeners(SnoozeType snoozeType, int snoozeCount) {
        Collection<IOnSleepTimeServiceDataChangedListener> listeners =
                getLocalListenersDispatchCollection();

        Iterator<IOnSleepTimeServiceDataChangedListener> iterator = listeners.iterator();

        while (iterator.hasNext()) {
            IOnSleepTimeServiceDataChangedListener listener = iterator.next();

            try {
                try {
                    String snoozeTypeName = snoozeType != null ? snoozeType.name() : null;
                    listener.onSleepTimeServiceSnoozeRequested(snoozeTypeName, snoozeCount);
                } catch (DeadObjectException doe) {
                    unregisterOnSleepTimeServiceDataChangedListener(listener);
                }
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "Could not inform listener!", e);
            }
        }
    }

    /**
     * setDeviceOrientation calls this after storing the field, so getDeviceOrientation already
     * returns the new value.
     */
    private void dispatchCallOnDeviceOrientationChangedListeners(int newDeviceOrientation) {
        Collection<IOnSleepTimeServiceDataChangedListener> listeners =
                getLocalListenersDispatchCollection();

        Iterator<IOnSleepTimeServiceDataChangedListener> iterator = listeners.iterator();

        while (iterator.hasNext()) {
            IOnSleepTimeServiceDataChangedListener listener = iterator.next();

            try {
                try {
                    listener.onDeviceOrientationChanged(newDeviceOrientation);
                } catch (DeadObjectException doe) {
                    unregisterOnSleepTimeServiceDataChangedListener(listener);
                }
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "Could not inform listener!", e);
            }
        }
    }

}
