/*
 * Keeps an in-memory set of pipelines, each paired with its processor and a task submitter, in
 * step with the pipeline definitions cached by a Zookeeper-backed listener. init loads every
 * cached pipeline, registers a listener for create, state, config and remove events, and schedules
 * a full reconciliation; both the event path and the periodic path end in the same load, remove
 * and sync methods. Changes to one pipeline are serialized through a per-UUID reentrant lock. The
 * volatile running flag gates the event callbacks and the periodic sync so nothing is loaded or
 * restarted once stop has begun.
 */
package com.dorsadex.connector.trigger.supervisor;

import com.google.common.annotations.VisibleForTesting;
import com.dorsadex.connector.trigger.api.IPipelineProcessor;
import com.dorsadex.connector.trigger.api.PipelineContext;
import com.dorsadex.connector.trigger.api.TaskSubmitter;
import com.dorsadex.connector.trigger.configuration.TriggerConfiguration;
import com.dorsadex.connector.trigger.control.TriggerDeathPillActionClientCallback;
import com.dorsadex.spa.core.execution.connectors.api.ExternalConnectorPipeline;
import com.dorsadex.spa.core.execution.connectors.api.ExternalConnectorPipelineListener;
import com.dorsadex.spa.core.execution.connectors.api.ExternalConnectorPipelineStatus;
import com.dorsadex.spa.core.execution.connectors.impl.ExternalConnectorPipelinesZKNodeCachedListener;
import com.dorsadex.spa.core.execution.connectors.impl.ZookeeperExternalConnectorConfigService;
import com.dorsadex.spa.core.execution.control.state.AppStateService;

import jakarta.annotation.PreDestroy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The TriggerSupervisor is responsible for loading and unloading pipelines. It periodically syncs the current
 * configuration and state of pipelines with the cached configuration.
 * The TriggerSupervisor will monitor pipelines configurations existence and status ({@link ExternalConnectorPipelinesZKNodeCachedListener}).
 * If new configuration the TriggerSupervisor will load it and activate it when its status is ACTIVE. If configuration is removed,
 * the TriggerSupervisor will deactivate and remove pipeline.
 */
public class TriggerSupervisor {

    private static final Logger logger = LoggerFactory.getLogger(TriggerSupervisor.class);

    @Autowired
    private ExternalConnectorPipelinesZKNodeCachedListener pipelinesConfigListener;

    @Autowired
    private ZookeeperExternalConnectorConfigService zookeeperExternalConnectorConfigService;

    @Autowired
    private AppStateService appStateService;

    @Autowired
    private PipelineProcessorRegistry pipelineProcessorRegistry;

    @Autowired
    private RecordSendingService recordSendingService;

    @Autowired(required = false)
    private TriggerDeathPillActionClientCallback triggerDeathPillActionClientCallback;

    @Autowired
    private TriggerConfiguration triggerConfiguration;

    /**
     * Written by init and stop and read by the scheduled sync and the listener callbacks, which is
     * why it is volatile.
     */
    private volatile boolean running;
    /**
     * Id of the thread that called init; it is marked active there and released in
     * afterPipelinesStopped, so both calls use the same id even when stop runs on another thread.
     */
    private long supervisorThreadId;

    /**
     * Keyed by pipeline UUID; an entry means a TaskSubmitter exists for the pipeline, whether or
     * not its processor is currently running.
     */
    private final Map<String, Pair<PipelineContext, IPipelineProcessor>> pipelineContextMap = new ConcurrentHashMap<>();
    /**
     * Locks are created on first use and never removed, so a UUID that is removed and later
     * recreated reuses the same lock.
     */
    private final Map<String, Lock> pipelineOperationLocks = new ConcurrentHashMap<>();

    /**
     * A single thread means one sync run never overlaps the next; with scheduleAtFixedRate a slow
     * run delays later runs instead.
     */
    private final ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * The death-pill callback is wired first so it can call stop. Cached pipelines are loaded
     * before the event listener is added; creation events for pipelines already loaded are
     * rejected by the duplicate check in loadPipeline, and anything missed in between is picked up
     * by the periodic sync.
     */
    public void init() {
        if (triggerDeathPillActionClientCallback != null) {
            triggerDeathPillActionClientCallback.init(v -> stop());
        }

        supervisorThreadId = Thread.currentThread().getId();

        running = true;
        appStateService.markThreadAsActive(supervisorThreadId);

        // The listener is started before its cache is read for the initial load.
        pipelinesConfigListener.start();

        Map<String, ExternalConnectorPipeline> availablePipelines = pipelinesConfigListener.getFullCacheRepresentation();
        availablePipelines.values().forEach(this::loadPipeline);

        PipelinesEventClientListener eventListener = new PipelinesEventClientListener();
        pipelinesConfigListener.addClientListener(eventListener);
        // First sync after 60 seconds, then every 120 seconds, both expressed in seconds.
        scheduledExecutor.scheduleAtFixedRate(this::syncConfiguration,
                TimeUnit.MINUTES.toSeconds(1), TimeUnit.MINUTES.toSeconds(2), TimeUnit.SECONDS);
    }


    /**
     * A call made after a completed stop returns without doing anything. The config listener and
     * the scheduler are shut down before pipelines are torn down, so no event or sync can reload
     * or restart a pipeline midway. Only ACTIVE pipelines get stopPipeline, but every loaded
     * pipeline has its task submitter shut down.
     */
    @PreDestroy
    public void stop() {
        if (running) {
            running = false;
        } else {
            return;
        }
        pipelinesConfigListener.close();
        scheduledExecutor.shutdownNow();

        // Processors are stopped before any task submitter is shut down.
        pipelineContextMap.values().stream()
                .filter(pair -> ExternalConnectorPipelineStatus.ACTIVE.equals(pair.getLeft().getPipeline().getPipelineStatus()))
                .map(Pair::getRight)
                .forEach(IPipelineProcessor::stopPipeline);
        pipelineContextMap.values().forEach(pair -> pair.getLeft().getTaskSubmitter().shutdown());

        afterPipelinesStopped();
    }

    /**
     * Reconciles in two passes. Example: cache {a, b} and map {b, c} loads a, syncs the config and
     * state of b, and removes c. Exceptions are caught because an exception escaping a
     * scheduleAtFixedRate task would suppress every later run.
     */
    @VisibleForTesting
    void syncConfiguration() {
        if (running) {
            try {
                Map<String, ExternalConnectorPipeline> currentPipelines = pipelinesConfigListener.getFullCacheRepresentation();
                currentPipelines.forEach((uuid, pipeline) -> {
                    if (!pipelineContextMap.containsKey(uuid)) {
                        logger.info("Configuration sync: pipeline {} does not exist and will be loaded", uuid);
                        loadPipeline(pipeline);
                    } else {
                        // Config is synced before state. Example: b is stored ACTIVE and the cache
                        // has a new config with status STOPPED. The config step stops b, stores
                        // the config and starts it. The state step then sees STOPPED and stops it
                        // again.
                        syncPipelineConfig(uuid, pipeline.getPipelineConfig());
                        syncPipelineState(uuid, pipeline.getPipelineStatus());
                    }
                });
                // The ConcurrentHashMap key set tolerates removePipeline deleting entries during
                // this iteration.
                pipelineContextMap.keySet().forEach(key -> {
                    if (!currentPipelines.containsKey(key)) {
                        removePipeline(key);
                    }
                });
            } catch (Exception e) {
                logger.error("Configuration sync failed, the next sync will try again", e);
            }
        }
    }

    /**
     * Overridable hook run at the end of stop; releases the thread id recorded in init.
     */
    protected void afterPipelinesStopped() {
        appStateService.releaseThread(supervisorThreadId);
    }

    /**
     * The processor is looked up by the pipeline's processor id. When none matches, nothing is
     * stored, so every periodic sync tries the load again and logs the error again.
     */
    private void loadPipeline(ExternalConnectorPipeline externalConnectorPipeline) {
        IPipelineProcessor pipelineProcessor = pipelineProcessorRegistry.getProcessorByPipelineProcessorId(externalConnectorPipeline.getPipelineProcessorId());
        if (pipelineProcessor != null) {
            String pipelineUuid = externalConnectorPipeline.getPipelineUuid();
            // The lock is taken before the map check so a listener event and a sync cannot both
            // create a context for the same UUID.
            Lock lock = pipelineOperationLocks.computeIfAbsent(pipelineUuid, v -> new ReentrantLock());
            try {
                lock.lock();
                if (pipelineContextMap.containsKey(pipelineUuid)) {
                    logger.warn("Trying to load already existing pipeline {}", pipelineUuid);
                    return;
                }

                TaskSubmitter taskSubmitter = new TaskSubmitter(recordSendingService, externalConnectorPipeline, triggerConfiguration);
                PipelineContext pipelineContext = new PipelineContext(externalConnectorPipeline, taskSubmitter);
                // The entry is stored even when the status is not ACTIVE, so a later change to
                // ACTIVE can start it through syncPipelineState.
                pipelineContextMap.put(externalConnectorPipeline.getPipelineUuid(), Pair.of(pipelineContext, pipelineProcessor));
                if (ExternalConnectorPipelineStatus.ACTIVE.equals(externalConnectorPipeline.getPipelineStatus())) {
                    pipelineProcessor.startPipeline(pipelineContext);
                }
            } finally {
                lock.unlock();
            }
        } else {
            logger.error("Pipeline {} configured, but trigger application does not contain processor for it, " +
                    "pipeline will be skipped", externalConnectorPipeline.getPipelineUuid());
        }
    }

    /**
     * The processor is stopped whatever its stored status, then its submitter is shut down, and
     * only then is the entry removed; an absent UUID is only logged.
     */
    private void removePipeline(String pipelineUuid) {
        Lock lock = pipelineOperationLocks.computeIfAbsent(pipelineUuid, v -> new ReentrantLock());
        try {
            lock.lock();
            if (!pipelineContextMap.containsKey(pipelineUuid)) {
                logger.warn("Trying to delete absent {} pipeline in supervisor", pipelineUuid);
                return;
            }

            Pair<PipelineContext, IPipelineProcessor> pipelineContextProcessorPair = pipelineContextMap.get(pipelineUuid);
            pipelineContextProcessorPair.getRight().stopPipeline();
            pipelineContextProcessorPair.getLeft().getTaskSubmitter().shutdown();
            pipelineContextMap.remove(pipelineUuid);

        } finally {
            lock.unlock();
        }
    }

    /**
     * Compares the incoming status with the one stored on the context's pipeline and stores the
     * new one. A change to ACTIVE starts the processor with the existing context. A change to
     * STOPPED or COMPLETED stops it. Any other status is only recorded. Example: STOPPED to ACTIVE
     * calls startPipeline, while ACTIVE to ACTIVE returns at once.
     */
    private void syncPipelineState(String pipelineUuid, ExternalConnectorPipelineStatus currentState) {
        if (!pipelineContextMap.containsKey(pipelineUuid)) {
            logger.warn("State changed for absent {} pipeline in supervisor", pipelineUuid);
            return;
        }

        Pair<PipelineContext, IPipelineProcessor> pipelineContextProcessorPair = pipelineContextMap.get(pipelineUuid);
        PipelineContext context = pipelineContextProcessorPair.getLeft();
        ExternalConnectorPipeline pipeline = context.getPipeline();

        Lock lock = pipelineOperationLocks.computeIfAbsent(pipelineUuid, v -> new ReentrantLock());
        try {
            lock.lock();
            if (currentState.equals(pipeline.getPipelineStatus())) {   // No changes
                return;
            }

            // Stored before acting, so a repeat event or sync carrying the same status becomes a
            // no-op.
            pipeline.setPipelineStatus(currentState);
            if (!ExternalConnectorPipelineStatus.ACTIVE.equals(currentState)) {
                if (ExternalConnectorPipelineStatus.STOPPED.equals(currentState) || ExternalConnectorPipelineStatus.COMPLETED.equals(currentState)) {
                    logger.info("Stopping {} pipeline due to it's state changed to {}", pipelineUuid, currentState);
                    pipelineContextProcessorPair.getRight().stopPipeline();
                }
            } else {
                logger.info("Starting {} pipeline due to it's state changed to ACTIVE", pipelineUuid);
                pipelineContextProcessorPair.getRight().startPipeline(context);
            }

        } finally {
            lock.unlock();
        }
    }

    /**
     * Config strings are compared with equals. When the stored pipeline is ACTIVE, it is restarted
     * around the change. Otherwise, for any non-ACTIVE status, only the stored config is replaced.
     */
    private void syncPipelineConfig(String pipelineUuid, String currentConfig) {
        if (!pipelineContextMap.containsKey(pipelineUuid)) {
            logger.warn("Trying to sync configuration for absent {} pipeline in supervisor", pipelineUuid);
            return;
        }

        Pair<PipelineContext, IPipelineProcessor> pipelineContextProcessorPair = pipelineContextMap.get(pipelineUuid);
        PipelineContext context = pipelineContextProcessorPair.getLeft();
        ExternalConnectorPipeline pipeline = context.getPipeline();
        Lock lock = pipelineOperationLocks.computeIfAbsent(pipelineUuid, v -> new ReentrantLock());
        try {
            lock.lock();
            if (!pipeline.getPipelineConfig().equals(currentConfig)) {
                if (ExternalConnectorPipelineStatus.ACTIVE.equals(pipeline.getPipelineStatus())) {
                    logger.info("Stopping {} pipeline to apply configuration changes", pipelineUuid);
                    pipelineContextProcessorPair.getRight().stopPipeline();

                    // Replaced between stop and start, so startPipeline, given the same context
                    // whose pipeline object now holds the new config, runs with it.
                    pipeline.setPipelineConfig(currentConfig);

                    logger.info("Starting {} pipeline with new configuration", pipelineUuid);
                    pipelineContextProcessorPair.getRight().startPipeline(context);
                } else {
                    logger.info("Configuration changed for STOPPED {} pipeline", pipelineUuid);
                    pipeline.setPipelineConfig(currentConfig);
                }
            }

        } finally {
            lock.unlock();
        }

    }

    /**
     * Forwards cache events to the same methods the periodic sync uses, ignoring each event once
     * running is false.
     */
    private final class PipelinesEventClientListener implements ExternalConnectorPipelineListener {

        @Override
        public void pipelineCreated(ExternalConnectorPipeline externalConnectorPipeline) {
            if (running) {
                loadPipeline(externalConnectorPipeline);
            }
        }

        @Override
        public void pipelineStateChanged(String pipelineUuid, ExternalConnectorPipelineStatus externalConnectorPipelineStatus) {
            if (running) {
                syncPipelineState(pipelineUuid, externalConnectorPipelineStatus);
            }
        }

        @Override
        public void pipelineConfigChanged(String pipelineUuid, String newConfig) {
            if (running) {
                syncPipelineConfig(pipelineUuid, newConfig);
            }
        }

        @Override
        public void pipelineRemoved(String pipelineUuid) {
            if (running) {
                removePipeline(pipelineUuid);
            }
        }
    }

}
