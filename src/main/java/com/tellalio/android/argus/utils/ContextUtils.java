package com.tellalio.android.argus.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

/**
 * Null-safe checks of activity and fragment life state, and activity starts from any context.
 */
public final class ContextUtils {

    private ContextUtils() {
    }

    public static boolean isGoneOrFinishing(Activity activity) {
        return activity == null || activity.isFinishing()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
    }

    /**
     * A context that is not an activity counts as not finishing when it is not null.
     */
    public static boolean isNotFinishing(Context context) {
        if (context instanceof Activity) {
            return !isGoneOrFinishing((Activity) context);
        }
        return context != null;
    }

    public static boolean isAttachedToNotFinishing(Fragment fragment) {
        return fragment != null && fragment.isAdded() && !fragment.isDetached() && !fragment.isRemoving()
                && !isGoneOrFinishing(fragment.getActivity());
    }

    public static boolean isDetachedOrAttachedToFinishing(Fragment fragment) {
        return !isAttachedToNotFinishing(fragment);
    }

    public static void finishIfActivity(Context context) {
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /**
     * Outside an activity the intent gets FLAG_ACTIVITY_NEW_TASK, as the platform requires.
     */
    public static void startActivity(Context context, Intent intent, Bundle options) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ContextCompat.startActivity(context, intent, options);
    }
}
