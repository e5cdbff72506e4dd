/*
 * Resolves a named list property of a check-in in stages. If the check-in holds the property
 * inline, it is used directly. Otherwise, if the check-in holds the matching fragment property,
 * the sync service's cache is tried first and then an asynchronous load. Inline, cached and error
 * outcomes reach the listener before fetchProperty returns. An asynchronous load reports back
 * later through the service's callback.
 */
package com.tellalio.android.argus.view.charts;

import android.os.Handler;
import android.os.Looper;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches a list property of a check-in: from the check-in itself, or, when it is kept as a separately
 * stored fragment, from the sync service's cache or the server. Results arrive on the main thread.
 */
public class CheckInPropertyProvider<T> {

    public interface CheckInPropertyFetchListener<T> {
        void onPropertyFetchSuccess(List<T> properties);

        void onPropertyFetchError(String error);
    }

    private final String mPropertyName;
    private final CheckInPropertyFetchListener<T> mListener;

    public CheckInPropertyProvider(String propertyName, CheckInPropertyFetchListener<T> listener) {
        mPropertyName = propertyName;
        mListener = listener;
    }

    @SuppressWarnings("unchecked")
    public void fetchProperty(ICheckIn checkIn, CheckInsSyncServiceBinder syncServiceBinder) {
        // Inline data comes first. The raw list is cast unchecked, so its element type is not
        // verified against T here.
        if (checkIn.containsProperty(mPropertyName)) {
            mListener.onPropertyFetchSuccess((List<T>) checkIn.getPropertyAsList(mPropertyName));
        } else if (!checkIn.containsProperty(APIObjectUtils.createFragmentForProperty(mPropertyName))) {
            mListener.onPropertyFetchError("Check-in has no property " + mPropertyName);
        } else if (syncServiceBinder == null) {
            mListener.onPropertyFetchError("Sync service not connected");
        } else {
            CheckInsSyncService service = syncServiceBinder.getService();
            // A cache hit is delivered synchronously, before fetchProperty returns.
            ArrayList cached = service.loadFragmentPropertyFromCache(checkIn, ArrayList.class, mPropertyName);
            if (cached != null) {
                mListener.onPropertyFetchSuccess(cached);
            } else {
                // A Handler on the main looper is handed to the service for delivering the
                // asynchronous result.
                service.loadFragmentPropertyAsynchronous(checkIn, ArrayList.class, mPropertyName,
                        new API.OnAPIAsyncResponse<ArrayList>() {
                            @Override
                            public void onAPIRequestSuccess(APIRequest<ArrayList> request, ArrayList response) {
                                mListener.onPropertyFetchSuccess(response);
                            }

                            @Override
                            public void onAPIRequestFailure(APIRequest<ArrayList> request, APIException exception) {
                                // String.valueOf turns a null exception message into the text
                                // "null", so the listener never receives null.
                                mListener.onPropertyFetchError(String.valueOf(exception.getMessage()));
                            }
                        }, new Handler(Looper.getMainLooper()));
            }
        }
    }
}
