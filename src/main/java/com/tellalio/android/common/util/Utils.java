package com.tellalio.android.common.util;

/**
 * The shared display helpers (getInstance, dp2px, listDividerColors) under their common name; they
 * live in {@link com.tellalio.android.instantheartrate.utils.Utils}.
 */
public class Utils extends com.tellalio.android.instantheartrate.utils.Utils {
}
