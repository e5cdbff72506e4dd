// Stand-in for Play services' Api (play-services-base): names an API added to a GoogleApiClient.
package com.google.android.gms.common.api;

public class Api<O extends Api.ApiOptions> {
    public interface ApiOptions {
        interface HasOptions extends ApiOptions {
        }
    }
}
