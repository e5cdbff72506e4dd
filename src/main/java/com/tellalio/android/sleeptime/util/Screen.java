/*
 * Applies one brightness level to an activity's window, setting both screen and button brightness
 * and switching the window to full screen.
 */
package com.tellalio.android.sleeptime.util;

import android.app.Activity;
import android.view.WindowManager;

public class Screen {
    public static void setBrightness(float brightness, Activity act){
        float b = brightness; // 0.0f == OFF, 1.0f == MAX
        WindowManager.LayoutParams lp = act.getWindow().getAttributes();
        lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        lp.dimAmount=32.0f;
        lp.screenBrightness = b;
        lp.buttonBrightness = b;
        // Changes to the attributes only take effect once they are written back to the window.
        act.getWindow().setAttributes(lp);
    }
}
