// Stand-in for Play services' GoogleMap (play-services-maps; no support-library build is served): only the map type constants.
package com.google.android.gms.maps;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private GoogleMap() {
    }
}
