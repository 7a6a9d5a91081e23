/*
 * Binds the connector's queue names, timeouts and async monitoring periods from Spring properties
 * and exposes them through getters. Every setting except the connector UUID has a default. It also
 * registers a ZooKeeper pipeline listener that is built with this connector's UUID.
 */
package com.dorsadex.connector.trigger.configuration;

import com.dorsadex.spa.core.execution.common.ZooKeeperPathService;
import com.dorsadex.spa.core.execution.connectors.impl.ExternalConnectorPipelinesZKNodeCachedListener;

import java.time.Duration;

import org.apache.curator.framework.CuratorFramework;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Contains Spring beans and settings for trigger processing.
 */
@Configuration
public class TriggerConfiguration {

    /**
     * There is no default here, so context startup fails when connector.uuid cannot be resolved.
     */
    @Value("${connector.uuid}")
    private String connectorUuid;

    @Value("${connector.recordQueue:ct-record-queue}")
    private String recordQueue;

    @Value("${connector.recordStatusQueue:ct-record-status-queue}")
    private String recordStatusQueue;

    /**
     * The default is a SpEL lookup of a static constant, which is evaluated only when the property
     * is absent.
     */
    @Value("${connector.controlEventQueue:#{T(com.dorsadex.spa.core.execution.control.event.ControlEventConstants).TRIGGER_CONTROL_EVENT_QUEUE_NAME}}")
    private String controlEventQueue;

    /**
     * Each Duration default is built by a SpEL call, for example Duration.ofMinutes(12) when the
     * property is missing.
     */
    @Value("${connector.queue.confirmation.timeout:#{T(java.time.Duration).ofMinutes(12)}}")
    private Duration confirmationTimeout;

    @Value("${connector.queue.check-status.timeout:#{T(java.time.Duration).ofMinutes(1)}}")
    private Duration checkRecordStatusTimeout;

    @Value("${connector.queue.sync-processing.timeout:#{T(java.time.Duration).ofMinutes(60)}}")
    private Duration syncProcessingRequestTimeout;

    /**
     * TaskSubmitter reads this as seconds, so with the default its first poll of pending async
     * records comes 30 seconds after it is created.
     */
    @Value("${connector.processing.monitoring.initial-delay-seconds:30}")
    private int monitorAsyncRecordsProcessingInitialDelay;

    /**
     * TaskSubmitter uses this as the fixed-rate period in seconds. With both defaults, checks run
     * at 30, 60 and 90 seconds, and so on. A run that overruns delays the next one rather than
     * overlapping it.
     */
    @Value("${connector.processing.monitoring.interval:30}")
    private int monitorAsyncRecordsProcessingInterval;

    public String getConnectorUuid() {
        return connectorUuid;
    }

    public String getRecordQueue() {
        return recordQueue;
    }

    public String getRecordStatusQueue() {
        return recordStatusQueue;
    }

    public String getControlEventQueue() {
        return controlEventQueue;
    }

    public Duration getConfirmationTimeout() {
        return confirmationTimeout;
    }

    public Duration getCheckRecordStatusTimeout() {
        return checkRecordStatusTimeout;
    }

    public Duration getSyncProcessingRequestTimeout() {
        return syncProcessingRequestTimeout;
    }

    public int getMonitorAsyncRecordsProcessingInitialDelay() {
        return monitorAsyncRecordsProcessingInitialDelay;
    }

    public int getMonitorAsyncRecordsProcessingInterval() {
        return monitorAsyncRecordsProcessingInterval;
    }

    /**
     * The listener is given the injected connector UUID, which ties it to this connector's
     * pipeline configuration.
     */
    @Bean
    ExternalConnectorPipelinesZKNodeCachedListener pipelinesConfigListener(ZooKeeperPathService pathService, CuratorFramework curator) {
        return new ExternalConnectorPipelinesZKNodeCachedListener(pathService, curator, connectorUuid);
    }
}
