/*
 * Checks how the supervisor follows the pipeline nodes under the connector's path in ZooKeeper. It
 * covers which pipelines are loaded and started at boot, and how creating a node, changing its
 * state or config, or deleting it starts, stops or restarts its processor. It also covers how
 * syncConfiguration catches up when change notifications were not delivered. Each test reads the
 * ordered processor calls that RecordingProcessor records through events. Each test uses its own
 * pipeline uuids so the shared context's pipelines are not disturbed.
 */
package com.dorsadex.connector.trigger.supervisor;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsadex.connector.trigger.TriggerApplication;
import com.dorsadex.connector.trigger.api.TaskSubmitter;
import com.dorsadex.spa.core.execution.connectors.impl.ExternalConnectorPipelinesZKNodeCachedListener;
import com.dorsadex.testing.TriggerTestSupport;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.test.util.ReflectionTestUtils;

class TriggerSupervisorTest extends TriggerTestSupport {

    /**
     * Base path of this connector's pipeline nodes; putPipeline writes under the same path.
     */
    private static final String PIPELINES = "/dorsadex/connectors/" + CONNECTOR + "/pipelines/";

    @Autowired
    private ExternalConnectorPipelinesZKNodeCachedListener pipelinesConfigListener;

    private static void awaitEvents(String pipelineUuid, String... expected) {
        // Compares the whole list, so an extra start or stop keeps the wait going until it fails
        // after 10 seconds.
        await().atMost(Duration.ofSeconds(10)).until(() -> events(pipelineUuid).equals(List.of(expected)));
    }

    private String config(String pipelineUuid) {
        // Reads the config the supervisor holds for the pipeline, not the node in ZooKeeper.
        return pipelines(supervisor).get(pipelineUuid).getLeft().getPipeline().getPipelineConfig();
    }

    @Test
    void everyPipelineIsLoadedAtStartAndOnlyTheActiveOnesStarted() {
        // Both active pipelines use the same processor id, yet each gets its own processor
        // instance.
        assertEquals(List.of("start one"), events("boot-active-1"));
        assertEquals(List.of("start two"), events("boot-active-2"));
        assertNotSame(pipelines(supervisor).get("boot-active-1").getRight(), pipelines(supervisor).get("boot-active-2").getRight());
        // Stopped and completed pipelines are loaded into the map but not started.
        assertTrue(pipelines(supervisor).containsKey("boot-stopped"));
        assertTrue(pipelines(supervisor).containsKey("boot-completed"));
        assertEquals(List.of(), events("boot-stopped"));
        assertEquals(List.of(), events("boot-completed"));
        // boot-unknown names the processor id "nobody", which no bean has, so it is not loaded.
        assertFalse(pipelines(supervisor).containsKey("boot-unknown"));
    }

    @Test
    void twoProcessorsWithOneIdFailTheStart() {
        IllegalStateException thrown = assertThrows(IllegalStateException.class,
                () -> new SpringApplication(TriggerApplication.class, SameId.class, SameIdAgain.class).run());
        assertTrue(thrown.getMessage().endsWith("have same ID: same"));
    }

    @Test
    void createdPipelineIsLoadedAndStarted() throws Exception {
        putPipeline(CONNECTOR, "live-created", "recording", "c", "ACTIVE");
        awaitEvents("live-created", "start c");
    }

    @Test
    void stateChangesStopAndStartTheProcessor() throws Exception {
        putPipeline(CONNECTOR, "live-state", "recording", "s", "ACTIVE");
        awaitEvents("live-state", "start s");
        putPipeline(CONNECTOR, "live-state", "recording", "s", "STOPPED");
        awaitEvents("live-state", "start s", "stop");
        putPipeline(CONNECTOR, "live-state", "recording", "s", "ACTIVE");
        awaitEvents("live-state", "start s", "stop", "start s");
        // COMPLETED stops the processor just as STOPPED does.
        putPipeline(CONNECTOR, "live-state", "recording", "s", "COMPLETED");
        awaitEvents("live-state", "start s", "stop", "start s", "stop");
    }

    @Test
    void configChangeRestartsAnActivePipelineAndOnlyUpdatesAStoppedOne() throws Exception {
        putPipeline(CONNECTOR, "live-config", "recording", "a", "ACTIVE");
        awaitEvents("live-config", "start a");
        // A config change on an active pipeline stops the processor and starts it again with the
        // new config.
        putPipeline(CONNECTOR, "live-config", "recording", "b", "ACTIVE");
        awaitEvents("live-config", "start a", "stop", "start b");
        putPipeline(CONNECTOR, "live-config", "recording", "b", "STOPPED");
        awaitEvents("live-config", "start a", "stop", "start b", "stop");
        putPipeline(CONNECTOR, "live-config", "recording", "c", "STOPPED");
        // On a stopped pipeline the new config is only stored; the wait ends once the supervisor
        // holds it, and no start follows.
        await().atMost(Duration.ofSeconds(10)).until(() -> config("live-config").equals("c"));
        assertEquals(List.of("start a", "stop", "start b", "stop"), events("live-config"));
    }

    @Test
    void deletedPipelineIsStoppedAndRemoved() throws Exception {
        putPipeline(CONNECTOR, "live-deleted", "recording", "d", "ACTIVE");
        awaitEvents("live-deleted", "start d");
        TaskSubmitter taskSubmitter = pipelines(supervisor).get("live-deleted").getLeft().getTaskSubmitter();
        CURATOR.delete().forPath(PIPELINES + "live-deleted");
        awaitEvents("live-deleted", "start d", "stop");
        assertFalse(pipelines(supervisor).containsKey("live-deleted"));
        // Removing the pipeline also shuts down its task submitter's monitoring.
        assertTrue(monitoringShutDown(taskSubmitter));
    }

    @Test
    void syncConfigurationCatchesUpWithUnreportedChanges() throws Exception {
        putPipeline(CONNECTOR, "sync-state", "recording", "s", "ACTIVE");
        putPipeline(CONNECTOR, "sync-config", "recording", "a", "ACTIVE");
        putPipeline(CONNECTOR, "sync-deleted", "recording", "d", "ACTIVE");
        awaitEvents("sync-deleted", "start d");
        @SuppressWarnings("unchecked")
        List<Object> clientListeners = (List<Object>) ReflectionTestUtils.getField(pipelinesConfigListener, "clientListeners");
        List<Object> detached = new ArrayList<>(clientListeners);
        clientListeners.clear();
        try {
            putPipeline(CONNECTOR, "sync-created", "recording", "c", "ACTIVE");
            putPipeline(CONNECTOR, "sync-failing", "recording", "throw", "ACTIVE");
            putPipeline(CONNECTOR, "sync-state", "recording", "s", "STOPPED");
            putPipeline(CONNECTOR, "sync-config", "recording", "b", "ACTIVE");
            CURATOR.delete().forPath(PIPELINES + "sync-deleted");
            // Waits until the cache has seen the deletion and both creations before syncing from
            // it.
            await().atMost(Duration.ofSeconds(10)).until(() -> !pipelinesConfigListener.getFullCacheRepresentation().containsKey("sync-deleted")
                    && pipelinesConfigListener.getFullCacheRepresentation().containsKey("sync-created")
                    && pipelinesConfigListener.getFullCacheRepresentation().containsKey("sync-failing"));

            // the processor that throws ends the first pass, the next one catches up with the rest
            supervisor.syncConfiguration();
            supervisor.syncConfiguration();
        } finally {
            // The listeners are restored even on failure, since the later tests of this class
            // share the context.
            clientListeners.addAll(detached);
        }
        // The failing processor was started only once across both passes.
        assertEquals(List.of("start throw"), events("sync-failing"));
        assertEquals(List.of("start c"), events("sync-created"));
        assertEquals(List.of("start s", "stop"), events("sync-state"));
        // On the active pipeline the config change restarts the processor with config b.
        assertEquals(List.of("start a", "stop", "start b"), events("sync-config"));
        assertEquals(List.of("start d", "stop"), events("sync-deleted"));
        assertFalse(pipelines(supervisor).containsKey("sync-deleted"));
    }
}
