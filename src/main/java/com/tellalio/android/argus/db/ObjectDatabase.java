package com.tellalio.android.argus.db;

import java.util.List;

/**
 * A local store of objects of one type that tells listeners about its changes.
 */
public interface ObjectDatabase<T> {

    /**
     * Called with the objects concerned after each change of the store.
     */
    interface OnObjectDatabaseChangeListener<T> {
        void onObjectsChanged(List<T> changedObjects);

        void onObjectsRemoved(List<T> removedObjects);

        void onObjectsAdded(List<T> newObjects);
    }
}
