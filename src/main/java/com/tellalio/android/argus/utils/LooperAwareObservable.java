/*
 * Registrations live in a list guarded by its own lock. notifyObservers copies the list and either
 * calls each observer directly or posts the call to that observer's Handler, so callbacks run
 * without the lock held.
 */
package com.tellalio.android.argus.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Observable that calls each observer on the looper it was added with, or at once on the
 * notifying thread when added without one.
 */
public class LooperAwareObservable<T> {

    private final List<Registration<T>> mRegistrations = new ArrayList<>();

    public void addObserver(Observer<T> observer, Looper looper) {
        if (observer == null) {
            throw new NullPointerException("observer");
        }
        synchronized (mRegistrations) {
            for (Registration<T> registration : mRegistrations) {
                // Observers are matched by identity; adding one again, even with another looper,
                // keeps the first registration.
                if (registration.observer == observer) {
                    return;
                }
            }
            mRegistrations.add(new Registration<>(observer, looper != null ? new Handler(looper) : null));
        }
    }

    public void deleteObserver(Observer<T> observer) {
        synchronized (mRegistrations) {
            // Walks backwards so removing an entry does not skip the next one.
            for (int i = mRegistrations.size() - 1; i >= 0; i--) {
                if (mRegistrations.get(i).observer == observer) {
                    mRegistrations.remove(i);
                }
            }
        }
    }

    public void notifyObservers(final T data) {
        List<Registration<T>> registrations;
        synchronized (mRegistrations) {
            // A snapshot is taken, so observers may add or delete observers during update without
            // disturbing this loop.
            registrations = new ArrayList<>(mRegistrations);
        }
        for (final Registration<T> registration : registrations) {
            // On the matching looper the call is synchronous; posted calls run later and still
            // reach an observer deleted in between.
            if (registration.handler == null || registration.handler.getLooper() == Looper.myLooper()) {
                registration.observer.update(this, data);
            } else {
                registration.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        registration.observer.update(LooperAwareObservable.this, data);
                    }
                });
            }
        }
    }

    private static class Registration<T> {
        final Observer<T> observer;
        final Handler handler;

        Registration(Observer<T> observer, Handler handler) {
            this.observer = observer;
            this.handler = handler;
        }
    }
}
