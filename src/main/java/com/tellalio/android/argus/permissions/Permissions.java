package com.tellalio.android.argus.permissions;

import android.Manifest;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A set of Android permissions that a feature needs together.
 */
public interface Permissions {

    String[] getAndroidPermissions();

    /**
     * The usual request: straight to the system dialog, with no explanation first.
     */
    default Behaviour behavingAsUsual() {
        return new Behaviour(0, 0);
    }

    static Permissions combined(final Permission... permissions) {
        final Set<String> androidPermissions = new LinkedHashSet<>();
        for (Permission permission : permissions) {
            for (String androidPermission : permission.getAndroidPermissions()) {
                androidPermissions.add(androidPermission);
            }
        }
        return new Permissions() {
            @Override
            public String[] getAndroidPermissions() {
                return androidPermissions.toArray(new String[androidPermissions.size()]);
            }
        };
    }

    /**
     * The permission sets of the app's features.
     */
    enum Preset implements Permissions {
        EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE),
        SETTING_PICTURES(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
        WIDGET(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        private final String[] mAndroidPermissions;

        Preset(String... androidPermissions) {
            mAndroidPermissions = androidPermissions;
        }

        @Override
        public String[] getAndroidPermissions() {
            return mAndroidPermissions.clone();
        }
    }

    /**
     * How a request goes. With a rationale, a user who refused before is told why the
     * permissions are needed (title and message string resources) before being asked again.
     */
    final class Behaviour {
        final int rationaleMessageRes;
        final int rationaleTitleRes;

        Behaviour(int rationaleMessageRes, int rationaleTitleRes) {
            this.rationaleMessageRes = rationaleMessageRes;
            this.rationaleTitleRes = rationaleTitleRes;
        }

        public Behaviour withRationale(int messageRes, int titleRes) {
            return new Behaviour(messageRes, titleRes);
        }
    }
}
