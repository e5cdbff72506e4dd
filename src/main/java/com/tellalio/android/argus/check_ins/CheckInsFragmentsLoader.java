package com.tellalio.android.argus.check_ins;

import android.os.Handler;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.model.ICheckIn;

/**
 * Loads the large properties (fragments) a check-in is handed around without, such as its route.
 */
public interface CheckInsFragmentsLoader {

    /** The property from the local store, or null when it is not there. */
    <T> T loadFragmentPropertyFromCache(ICheckIn checkIn, Class<T> propertyClass, String property);

    /** The property from the local store or else the server; the callback runs on the handler. */
    <T> void loadFragmentPropertyAsynchronous(ICheckIn checkIn, Class<T> propertyClass, String property,
                                              API.OnAPIAsyncResponse<T> callback, Handler handler);
}
