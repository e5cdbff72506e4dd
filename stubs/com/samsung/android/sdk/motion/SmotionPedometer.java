// Stand-in for the Samsung motion SDK's SmotionPedometer (not served); Smotion never initializes here.
package com.samsung.android.sdk.motion;

import android.os.Looper;

public class SmotionPedometer {
    public SmotionPedometer(Looper looper, Smotion motion) {
        throw new IllegalArgumentException("Smotion is not initialized");
    }

    public void start(ChangeListener listener) {
    }

    public void stop() {
    }

    public Info getInfo() {
        return null;
    }

    public interface ChangeListener {
        void onChanged(Info info);
    }

    public static class Info {
        public long getCount(int type) {
            return 0;
        }
    }
}
