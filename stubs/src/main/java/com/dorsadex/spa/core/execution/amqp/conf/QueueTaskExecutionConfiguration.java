// Stand-in for the platform core: the size limits of a message's payload.
package com.dorsadex.spa.core.execution.amqp.conf;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class QueueTaskExecutionConfiguration {

    @Value("${queue.payload-size.soft-limit:1048576}")
    private int payloadSizeSoftLimit;

    @Value("${queue.payload-size.hard-limit:16777216}")
    private int payloadSizeHardLimit;

    public int getPayloadSizeSoftLimit() {
        return payloadSizeSoftLimit;
    }

    public int getPayloadSizeHardLimit() {
        return payloadSizeHardLimit;
    }
}
