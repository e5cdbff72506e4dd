/*
 * Wraps one app-wide SharedPreferences file in static getters and setters. init must run first.
 * Until it does, every put is skipped without notice and every get returns its default. Each put
 * commits right away, on the calling thread, through a single shared editor.
 */
package com.tellalio.android.sleeptime.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {

  private static SharedPreferences pref;
  private static SharedPreferences.Editor prefEdit;

  public static void init(Context ctx) {
    // Only the first call's context is used; later calls do nothing.
    if(pref == null) {
      pref = ctx.getSharedPreferences("SleepTimePrefs", Context.MODE_PRIVATE);
      prefEdit = pref.edit();
    }
  }

  public static boolean isInitialized() {
    return pref != null;
  }

  public static void putInt(String k, int v) {
    if(prefEdit != null) {
      prefEdit.putInt(k, v);
      // commit writes synchronously, and its success result is ignored.
      prefEdit.commit();
    }
  }

  public static int getInt(String k, int def) {
    return pref != null ? pref.getInt(k, def) : def;
  }

  public static void putString(String k, String v) {
    if(prefEdit != null) {
      prefEdit.putString(k, v);
      prefEdit.commit();
    }
  }

  public static String getString(String k, String def) {
    return pref != null ? pref.getString(k, def) : def;
  }

  public static void putLong(String k, long v) {
    if(prefEdit != null) {
      prefEdit.putLong(k, v);
      prefEdit.commit();
    }
  }

  public static long getLong(String k, long def) {
    return pref != null ? pref.getLong(k, def) : def;
  }

  public static void putBoolean(String k, boolean v) {
    if(prefEdit != null) {
      prefEdit.putBoolean(k, v);
      prefEdit.commit();
    }
  }

  public static boolean getBoolean(String k, boolean def) {
    return pref != null ? pref.getBoolean(k, def) : def;
  }

  public static void putFloat(String k, float v) {
    if(prefEdit != null) {
      prefEdit.putFloat(k, v);
      prefEdit.commit();
    }
  }

  public static float getFloat(String k, float def) {
    return pref != null ? pref.getFloat(k, def) : def;
  }

}
