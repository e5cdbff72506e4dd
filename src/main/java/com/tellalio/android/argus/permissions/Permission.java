/*
 * Each constant wraps one manifest permission name and reports it as a one-element array, so a
 * single permission fits anywhere a Permissions set is expected, including Permissions.combined.
 */
package com.tellalio.android.argus.permissions;

import android.Manifest;

/**
 * A single Android permission.
 */
public enum Permission implements Permissions {
    CAMERA(Manifest.permission.CAMERA),
    FLASHLIGHT(Manifest.permission.FLASHLIGHT),
    GET_ACCOUNTS(Manifest.permission.GET_ACCOUNTS),
    ACCESS_FINE_LOCATION(Manifest.permission.ACCESS_FINE_LOCATION);

    private final String mAndroidPermission;

    Permission(String androidPermission) {
        mAndroidPermission = androidPermission;
    }

    @Override
    public String[] getAndroidPermissions() {
        // A new array on every call, so a caller that changes it does not affect the constant.
        return new String[]{mAndroidPermission};
    }
}
