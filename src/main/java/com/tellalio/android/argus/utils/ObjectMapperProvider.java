package com.tellalio.android.argus.utils;

import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Process-wide Jackson mappers for JSON and for the binary Smile format. Both ignore unknown
 * properties.
 */
public final class ObjectMapperProvider {

    private static ObjectMapper sJsonInstance;
    private static ObjectMapper sSmileInstance;

    private ObjectMapperProvider() {
    }

    public static synchronized ObjectMapper getSharedJsonInstance() {
        if (sJsonInstance == null) {
            sJsonInstance = configure(new ObjectMapper());
        }
        return sJsonInstance;
    }

    /**
     * Needs jackson-dataformat-smile on the class path; throws IllegalStateException without it.
     */
    public static synchronized ObjectMapper getSharedSmileInstance() {
        if (sSmileInstance == null) {
            sSmileInstance = configure(new ObjectMapper(new SmileFactory()));
        }
        return sSmileInstance;
    }

    private static ObjectMapper configure(ObjectMapper mapper) {
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }
}
