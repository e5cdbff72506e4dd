package com.tellalio.android.argus.db.simple;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Named objects kept in one file as a Smile-encoded object (one field per name). The file is
 * read on first use; each applied edit rewrites it through a temporary file and a rename, so a
 * crash leaves either the old or the new content.
 */
public class PersistentProperties {

    private static final String LOG_TAG = PersistentProperties.class.getSimpleName();

    private final File mFile;
    private ObjectNode mValues;

    PersistentProperties(File file) {
        mFile = file;
    }

    private static ObjectMapper mapper() {
        return ObjectMapperProvider.getSharedSmileInstance();
    }

    private ObjectNode values() {
        if (mValues == null) {
            mValues = mapper().createObjectNode();
            if (mFile.length() > 0) {
                try {
                    JsonNode stored = mapper().readTree(mFile);
                    if (stored instanceof ObjectNode) {
                        mValues = (ObjectNode) stored;
                    }
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Could not read " + mFile, e);
                }
            }
        }
        return mValues;
    }

    /**
     * @return the stored object, or the default when there is none or it cannot be mapped
     */
    public synchronized <T> T getObject(String key, Class<T> type, T defaultValue) {
        JsonNode node = values().get(key);
        if (node == null || node.isNull()) {
            return defaultValue;
        }
        try {
            return mapper().treeToValue(node, type);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not read \"" + key + "\" as " + type.getSimpleName(), e);
            return defaultValue;
        }
    }

    public Editor edit() {
        return new Editor();
    }

    private synchronized void apply(ObjectNode changes, Iterable<String> removals) {
        ObjectNode values = values();
        for (String key : removals) {
            values.remove(key);
        }
        values.setAll(changes);
        File temporary = new File(mFile.getPath() + ".tmp");
        try {
            mapper().writeValue(temporary, values);
            if (!temporary.renameTo(mFile)) {
                throw new IOException("Could not rename " + temporary + " to " + mFile);
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not write " + mFile, e);
        }
    }

    /**
     * Collects changes; nothing is stored before {@link #apply()}.
     */
    public class Editor {
        private final ObjectNode mChanges = mapper().createObjectNode();
        private final List<String> mRemovals = new ArrayList<>();

        public Editor putObject(String key, Object value) {
            mRemovals.remove(key);
            mChanges.set(key, mapper().valueToTree(value));
            return this;
        }

        public Editor remove(String key) {
            mChanges.remove(key);
            mRemovals.add(key);
            return this;
        }

        public void apply() {
            PersistentProperties.this.apply(mChanges, mRemovals);
        }
    }
}
