/*
 * Once injection is done, this bean copies the configured JSON string length limit into the static
 * JacksonObjectMapperFactory. The limit is 100000000 when the property is not set.
 */
package com.dorsadex.connector.trigger.configuration;

import com.dorsadex.connector.trigger.util.JacksonObjectMapperFactory;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class JacksonObjectMapperFactoryInitializer {

    @Value("${json.max.string.length:100000000}")
    private int maxStringLength;

    @PostConstruct
    public void setUp() {
        JacksonObjectMapperFactory.setMaxStringLength(maxStringLength);
    }
}
