/*
 * Fetches weather from v2/myweather with a GET, sending the coordinates as "long" and "lat" query
 * parameters, and returns true once the reply passes the error check. The nested Builder either
 * takes coordinates directly or derives them from the device's last known GPS or network fix. Its
 * build() then hands them and an optional session to the constructor. Nothing from the reply body
 * is returned to the caller.
 */
package com.tellalio.android.argus.api.request;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.utils.Log;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class WeatherRequest extends AbstractAPIRequest<Boolean> {

    private static final String LOG_TAG = "WeatherRequest";

    public static class Builder implements AbstractAPIRequest.Builder<Boolean> {
        private final double mLongitude;
        private final double mLatitude;
        /**
         * Stays null unless addSession is called, which gives a request without a session.
         */
        private Session mSession;

        public Builder(double longitude, double latitude) {
            this.mLongitude = longitude;
            this.mLatitude = latitude;
        }

        /**
         * Uses the newer of the two last-known fixes, falling back to whichever one exists, and to
         * 0.0/0.0 when neither does. On Android, getLastKnownLocation throws SecurityException
         * without location permission.
         */
        public Builder(@NonNull Context context) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location lastKnownLocationViaGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location lastKnownLocationViaNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            if (lastKnownLocationViaGps != null && lastKnownLocationViaNetwork != null) {
                // The test is strictly greater, so ties go to the network fix; GPS and network
                // both at time 1000 pick the network fix.
                if (lastKnownLocationViaGps.getTime() > lastKnownLocationViaNetwork.getTime()) {
                    mLatitude = lastKnownLocationViaGps.getLatitude();
                    mLongitude = lastKnownLocationViaGps.getLongitude();
                } else{
                    mLatitude = lastKnownLocationViaNetwork.getLatitude();
                    mLongitude = lastKnownLocationViaNetwork.getLongitude();
                }
            } else if (lastKnownLocationViaGps != null) {
                mLatitude = lastKnownLocationViaGps.getLatitude();
                mLongitude = lastKnownLocationViaGps.getLongitude();
            } else if (lastKnownLocationViaNetwork != null) {
                mLatitude = lastKnownLocationViaNetwork.getLatitude();
                mLongitude = lastKnownLocationViaNetwork.getLongitude();
            } else{
                // 0.0/0.0 is a real coordinate, so the request still goes out with those values
                // rather than failing.
                Log.w(LOG_TAG, "No last know location could be extracted... Setting location to lat:0.0 long:0.0.");
                mLongitude = 0.0;
                mLatitude = 0.0;
            }
        }

        public Builder addSession(Session session) {
            this.mSession = session;

            return this;
        }

        @Override
        public WeatherRequest build() {
            // Arguments go in the order session, longitude, latitude, matching the three-argument
            // constructor.
            return new WeatherRequest(mSession, mLongitude, mLatitude);
        }
    }

    private double mLongitude;
    private double mLatitude;

    public WeatherRequest(double longitude, double latitude) {
        this(null, longitude, latitude);
    }

    public WeatherRequest(Session session, double longitude, double latitude) {
        super("GET", session);

        this.mLongitude = longitude;
        this.mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    @Override
    public String getEncodedPath() {
        return "v2/myweather";
    }

    @Override
    public Map<String, String> getHttpParameters() {
        HashMap<String, String> res = new HashMap<String, String>();
        // String.valueOf(double) gives "13.405" for 13.405, but an exponent form such as "1.0E-4"
        // for 0.0001.
        res.put("long", String.valueOf(mLongitude));
        res.put("lat", String.valueOf(mLatitude));

        return res;
    }

    @Override
    public Boolean parseResponse(InputStream content) throws APIException {
        try {
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode root = objectMapper.readTree(content);

            ensureNotErrorOrThrowException(root);
        } catch (IOException ioEx) {
            throw new APIException(ioEx);
        }

        // Reached only when the error check returns normally, so the result is never false.
        return true;
    }
}
