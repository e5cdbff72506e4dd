package com.tellalio.android.argus.main_menu;

import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Glyphs of the Material Design icon font (R.string.font_path_material_design_set) by icon name.
 * The name table ships as an asset beside the font; "arrow_left" and "arrow-left" name the same icon.
 */
public class MaterialDesignIconMap {

    private static final String LOG_TAG = MaterialDesignIconMap.class.getSimpleName();
    private static final String GLYPH_TABLE_ASSET = "fonts/material_design_set.txt";
    private static MaterialDesignIconMap sInstance;

    private final Map<String, String> mGlyphs = new HashMap<>();

    public static synchronized MaterialDesignIconMap getInstance() {
        if (sInstance == null) {
            sInstance = new MaterialDesignIconMap();
        }
        return sInstance;
    }

    private MaterialDesignIconMap() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                ApplicationContextProvider.getApplicationContext().getAssets().open(GLYPH_TABLE_ASSET), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int space = line.indexOf(' ');
                if (space > 0) {
                    mGlyphs.put(line.substring(0, space), new String(Character.toChars(Integer.parseInt(line.substring(space + 1), 16))));
                }
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Cannot read " + GLYPH_TABLE_ASSET, e);
        }
    }

    /** The glyph of the named icon, or "" for an unknown name. */
    public String get(String name) {
        String glyph = name == null ? null : mGlyphs.get(name.toLowerCase(Locale.US).replace('_', '-'));
        return glyph != null ? glyph : "";
    }
}
