/*
 * Checks whether a set of runtime permissions is already held. When it is not, it passes only the
 * missing permissions to DialogActivity together with both callbacks. A handler comes from one of
 * the withContextOf factories, and the fragment form takes the fragment's activity, which can be
 * null. Both the query and the request path treat a null context as "not granted", and both rely
 * on missing() for the actual check.
 */
package com.tellalio.android.argus.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Obtains runtime permissions for a context: runs the granted action at once when all are held,
 * otherwise asks the user through {@link DialogActivity} and runs one of the actions with the
 * answer.
 */
public class PermissionsHandler {

    private final Context mContext;

    private PermissionsHandler(Context context) {
        mContext = context;
    }

    public static PermissionsHandler withContextOf(Context context) {
        return new PermissionsHandler(context);
    }

    public static PermissionsHandler withContextOf(Fragment fragment) {
        return new PermissionsHandler(fragment.getActivity());
    }

    public boolean hasPermissionsAlready(Permissions permissions) {
        return mContext != null && missing(permissions).length == 0;
    }

    public void tryToObtain(Permissions permissions, IfGrantedThen ifGranted, IfNotGrantedThen ifNotGranted) {
        // Uses the behaviour that the permission set reports from behavingAsUsual().
        tryToObtain(permissions, permissions.behavingAsUsual(), ifGranted, ifNotGranted);
    }

    public void tryToObtain(Permissions permissions, Permissions.Behaviour behaviour, IfGrantedThen ifGranted,
                            IfNotGrantedThen ifNotGranted) {
        // Without a context nothing can be checked or requested, so the denial callback runs at
        // once, on the caller's thread.
        if (mContext == null) {
            ifNotGranted.run();
            return;
        }
        String[] missing = missing(permissions);
        if (missing.length == 0) {
            ifGranted.run();
        } else {
            // Only the names not yet granted are passed on. For example, if two permissions are
            // asked for and one is already held, the request covers only the other.
            DialogActivity.requestPermissions(mContext, missing, behaviour, ifGranted, ifNotGranted);
        }
    }

    /**
     * Collects each permission whose checkSelfPermission result is not PERMISSION_GRANTED, keeping
     * the order of getAndroidPermissions. An empty result means everything is held, and that
     * includes a set that lists no permissions at all.
     */
    private String[] missing(Permissions permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions.getAndroidPermissions()) {
            if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[missing.size()]);
    }
}
