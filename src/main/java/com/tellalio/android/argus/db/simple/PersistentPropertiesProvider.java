package com.tellalio.android.argus.db.simple;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one {@link PersistentProperties} per file, so all users of a file share its state.
 */
public final class PersistentPropertiesProvider {

    private static final Map<String, PersistentProperties> sInstances = new HashMap<>();

    private PersistentPropertiesProvider() {
    }

    public static synchronized PersistentProperties getInstance(File file) {
        String key = file.getAbsolutePath();
        PersistentProperties properties = sInstances.get(key);
        if (properties == null) {
            properties = new PersistentProperties(file);
            sInstances.put(key, properties);
        }
        return properties;
    }
}
