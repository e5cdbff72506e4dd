/*
 * Puts the installed app's version into a text view, as the version name followed by the version
 * code in parentheses; the text is cleared when the package cannot be found.
 */
package com.tellalio.android.argus.settings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;

/**
 * Shows the version of the installed app.
 */
final class VersionPresenter {

    private VersionPresenter() {
    }

    static void setVersion(TextView textView) {
        if (textView == null) {
            return;
        }
        Context context = textView.getContext();
        try {
            // Looks up this app's own package through the view's context.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            textView.setText(packageInfo.versionName + " (" + packageInfo.versionCode + ")");
        } catch (PackageManager.NameNotFoundException e) {
            textView.setText(null);
        }
    }
}
