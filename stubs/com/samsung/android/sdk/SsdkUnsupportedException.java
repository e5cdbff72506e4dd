// Stand-in for the Samsung SDK's SsdkUnsupportedException (Samsung motion SDK, not served).
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
    public SsdkUnsupportedException(String message) {
        super(message);
    }
}
