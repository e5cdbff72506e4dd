/*
 * Holds app-wide settings in static fields. initInstance runs its body once, guarded by
 * preferences being null. It records the package, version and device id, picks the variant from
 * the package name, enables Recorder for the research variant and caches preference values. It
 * also registers a listener that re-caches those values on every change. Methods that read
 * preferences or version need initInstance to have run first.
 */
package com.tellalio.android.instantheartrate.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

public class AppParams {

	enum Variant {
		FREE, FULL, RESEARCH
	}

	public static final int GOOD_QUALITY = 5;

	public static final int MEDIUM_QUALITY = 3;

	public static final int TOTAL_MEASURE_TIME = 15;

	public static SharedPreferences preferences;
	
	public static Uri storeLink;

	public static String appPackage;

	public static String mmKey = "27236";

	public static String deviceId = "BLANK";

	public static boolean ppgEnabled = true;

	public static boolean heartAnimationEnabled = true;

	public static boolean progressAnimationEnabled = true;

	public static boolean newAlgorithmEnabled = true;

	public static boolean manualClickStatus = false;

    public static Variant variant = Variant.FULL;

    public static AssetManager assets;

    /**
     * Kept in a static field because SharedPreferences holds registered listeners only weakly;
     * without this field the listener could be collected and re-caching would stop.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    private static String deviceModel;
    public static String version;

    public static void initInstance(Context context) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            assets = context.getAssets();
            appPackage = context.getPackageName();
            deviceModel = Build.DISPLAY;
            try {
                version =  context.getPackageManager().getPackageInfo(appPackage, 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // This fallback does not end in m, so isShopAndroidMarket is false and storeLink
                // stays null.
                version = "2.x.x";
            }
            if (context.getPackageName().equals("si.modula.android.instantheartrate")){
                variant = Variant.FREE;
            }
            if (context.getPackageName().equals("com.tellalio.instantheartrate.research")){
                variant = Variant.RESEARCH;
            }
            // Checked after both package comparisons, so only the research package enables
            // Recorder.
            if (AppParams.variant == Variant.RESEARCH) {
                Recorder.disabled = false;
            }
            updatePreferenceCache();
            preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    updatePreferenceCache();
                }
            };
            preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
            if(isShopAndroidMarket()) {
            	storeLink = Uri.parse("market://details?id=com.tellalio.android.sleeptime");
            }
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }

    public static void updatePreferenceCache() {
        // Any read that throws, such as a key stored with another type, ends the pass and leaves
        // the later fields unchanged.
        try {
            // Each read falls back to the current field value, so an absent key keeps the default
            // declared above; manualclick falls back to false instead.
            heartAnimationEnabled = preferences.getBoolean("heartAnimationEnabled", heartAnimationEnabled);
            progressAnimationEnabled = preferences.getBoolean("progressAnimationEnabled", progressAnimationEnabled);
            newAlgorithmEnabled = preferences.getBoolean("useImprovedAlgorithm", newAlgorithmEnabled);
            ppgEnabled = preferences.getBoolean("ppgEnabled", ppgEnabled);
            mmKey = preferences.getString("mmKey", mmKey);
            manualClickStatus = preferences.getBoolean("manualclick", false);
        } catch (Exception e){
        }
    }

	public static void setManualClickStatus(boolean status) {
		manualClickStatus = status;
		// Also persists the value, which fires the listener and re-reads the same value into
		// manualClickStatus.
		preferences.edit().putBoolean("manualclick", status).apply();
	}
	
	public static boolean isShopAndroidMarket() {
		// Throws if version is still null, that is, before initInstance has run.
		return version.endsWith("m");
	}

	public static SharedPreferences getPreferences() {
		return preferences;
	}

}
