// Stand-in for the platform core: the JSON form of the messages sent over RabbitMQ.
package com.dorsadex.spa.core.execution.amqp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class MessageUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private MessageUtils() {
    }

    public static byte[] serialize(Object message) throws JsonProcessingException {
        return MAPPER.writeValueAsBytes(message);
    }
}
