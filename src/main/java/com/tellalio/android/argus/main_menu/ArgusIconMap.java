package com.tellalio.android.argus.main_menu;

import java.util.HashMap;
import java.util.Map;

/**
 * Glyphs of the app's icon font (R.string.font_path_argus_set, the Material Design icon set) by the app's icon
 * names; a name without an entry of its own is looked up as a Material Design icon name.
 */
public class ArgusIconMap {

    private static final Map<String, String> MATERIAL_NAMES = new HashMap<>();
    private static final ArgusIconMap INSTANCE = new ArgusIconMap();

    static {
        MATERIAL_NAMES.put("COMMENTS", "comment-multiple-outline");
        MATERIAL_NAMES.put("HEART", "heart-outline");
        MATERIAL_NAMES.put("HEART_FILLED", "heart");
        MATERIAL_NAMES.put("FB-maschine", "tune");
        MATERIAL_NAMES.put("USER_CUSTOM_TAG", "tag");
        MATERIAL_NAMES.put("SHARE_FROM_WEBVIEW", "share-variant");
        MATERIAL_NAMES.put("grains", "barley");
        MATERIAL_NAMES.put("oils", "oil");
        MATERIAL_NAMES.put("protein", "fish");
        MATERIAL_NAMES.put("hex", "hexagon");
        MATERIAL_NAMES.put("next", "chevron-right");
        MATERIAL_NAMES.put("prev", "chevron-left");
        MATERIAL_NAMES.put("running", "run");
    }

    public static ArgusIconMap getInstance() {
        return INSTANCE;
    }

    /** The glyph of the named icon, or "" for an unknown name. */
    public String get(String name) {
        String materialName = MATERIAL_NAMES.get(name);
        return MaterialDesignIconMap.getInstance().get(materialName != null ? materialName : name);
    }
}
