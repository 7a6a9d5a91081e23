/*
 * Builds Jackson JsonFactory and ObjectMapper instances whose stream-read constraints cap string
 * value length at a limit held in a static field. The limit defaults to Integer.MAX_VALUE.
 * setMaxStringLength affects only factories and mappers created afterwards; instances already
 * built keep the limit they were built with.
 */
package com.dorsadex.connector.trigger.util;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonFactoryBuilder;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JacksonObjectMapperFactory {

    private static int maxStringLength = Integer.MAX_VALUE;

    public static void setMaxStringLength(int maxStringLengthBytes) {
        maxStringLength = maxStringLengthBytes;
    }

    /**
     * Reads the static limit at call time.
     */
    public static JsonFactory createJsonFactory() {
        return new JsonFactoryBuilder()
                .streamReadConstraints(StreamReadConstraints.builder()
                        .maxStringLength(maxStringLength)
                        .build())
                .build();
    }

    public static ObjectMapper createObjectMapper() {
        return new ObjectMapper(createJsonFactory());
    }
}
