package com.tellalio.android.argus.permissions;

/**
 * What to do when the permissions are refused.
 */
public interface IfNotGrantedThen {

    IfNotGrantedThen DO_NOTHING = new IfNotGrantedThen() {
        @Override
        public void run() {
        }
    };

    void run();
}
