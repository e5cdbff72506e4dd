// Stand-in for the Samsung motion SDK's Smotion (not served); no Samsung device is present.
package com.samsung.android.sdk.motion;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Smotion {
    public void initialize(Context context) throws SsdkUnsupportedException {
        throw new SsdkUnsupportedException("Samsung motion is not supported on this device");
    }

    public boolean isFeatureEnabled(int type) {
        return false;
    }
}
