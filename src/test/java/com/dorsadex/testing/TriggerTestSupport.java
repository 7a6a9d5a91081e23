/*
 * Builds the shared test setup once per JVM in the static block. That setup is an in-process
 * ZooKeeper with a Curator client, a broker connection with the client's default settings, the
 * input connector consumer on the three test queues, and six pipelines for the test connector.
 * Subclasses share one Spring Boot context, which gets the ZooKeeper address through a dynamic
 * property, and the supervisor autowired from it. The static helpers write pipeline nodes and read
 * the calls that RecordingProcessor records. They also reach private supervisor and submitter
 * state by reflection and start further trigger contexts with their own connector uuid.
 */
package com.dorsadex.testing;

import com.dorsadex.connector.input.InputConnectorStandIn;
import com.dorsadex.connector.trigger.TriggerApplication;
import com.dorsadex.connector.trigger.api.IPipelineProcessor;
import com.dorsadex.connector.trigger.api.PipelineContext;
import com.dorsadex.connector.trigger.api.PipelineProcessor;
import com.dorsadex.connector.trigger.api.TaskSubmitter;
import com.dorsadex.connector.trigger.supervisor.RecordSendingService;
import com.dorsadex.connector.trigger.supervisor.TriggerSupervisor;
import com.dorsadex.example.EchoTriggerApplication;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * What the tests share: an in-process ZooKeeper, the input connector stand-in consuming on the real broker, and the
 * trigger's context started through TriggerApplication with the example and a recording processor.
 */
@SpringBootTest(classes = {TriggerTestSupport.EarlyRecordSendingServiceUser.class, TriggerApplication.class,
        EchoTriggerApplication.class, TriggerTestSupport.RecordingProcessor.class}, properties = {
        "connector.uuid=" + TriggerTestSupport.CONNECTOR,
        "connector.recordQueue=test-record-queue",
        "connector.recordStatusQueue=test-record-status-queue",
        "connector.controlEventQueue=test-control-event-queue",
        "connector.queue.confirmation.timeout=3s",
        "connector.processing.monitoring.initial-delay-seconds=1",
        "connector.processing.monitoring.interval=1",
        "queue.payload-size.soft-limit=2000",
        "queue.payload-size.hard-limit=10000",
        "json.max.string.length=1234567"})
public abstract class TriggerTestSupport {

    public static final String CONNECTOR = "trigger-test";
    public static final TestingServer ZOOKEEPER;
    public static final CuratorFramework CURATOR;
    public static final Connection RABBITMQ;
    // Shared by every RecordingProcessor instance and every context in the JVM, hence a
    // thread-safe list; each entry is "uuid start config" or "uuid stop".
    public static final List<String> EVENTS = new CopyOnWriteArrayList<>();
    // The consumer's channel, replaced by each startStandIn call; stopStandIn closes the current
    // one.
    private static Channel standIn;

    static {
        try {
            ZOOKEEPER = new TestingServer();
            // RetryOneTime(100) retries a failed operation once after 100 ms.
            CURATOR = CuratorFrameworkFactory.newClient(ZOOKEEPER.getConnectString(), new RetryOneTime(100));
            CURATOR.start();
            // Needs a broker reachable with the client's default connection settings.
            RABBITMQ = new ConnectionFactory().newConnection();
            startStandIn();
            // The pipelines exist before any context starts, so the boot tests see them at load
            // time.
            putPipeline(CONNECTOR, "echo-pipeline", "echo", "a,b", "ACTIVE");
            putPipeline(CONNECTOR, "boot-active-1", "recording", "one", "ACTIVE");
            putPipeline(CONNECTOR, "boot-active-2", "recording", "two", "ACTIVE");
            putPipeline(CONNECTOR, "boot-stopped", "recording", "three", "STOPPED");
            putPipeline(CONNECTOR, "boot-completed", "recording", "four", "COMPLETED");
            // "nobody" is a processor id that no bean has.
            putPipeline(CONNECTOR, "boot-unknown", "nobody", "five", "ACTIVE");
        } catch (Exception e) {
            // Any failure here fails class initialization, so every test using this class errors.
            throw new ExceptionInInitializerError(e);
        }
    }

    @Autowired
    protected TriggerSupervisor supervisor;

    @DynamicPropertySource
    static void zooKeeper(DynamicPropertyRegistry registry) {
        // Given as a supplier, read when the context starts, after the static block has started
        // the server.
        registry.add("zookeeper.connect-string", ZOOKEEPER::getConnectString);
    }

    public static void startStandIn() throws Exception {
        standIn = new InputConnectorStandIn().start(RABBITMQ, "test-record-queue", "test-record-status-queue",
                "test-control-event-queue");
    }

    public static void stopStandIn() throws Exception {
        standIn.close();
    }

    public static void putPipeline(String connector, String uuid, String processorId, String config, String status)
            throws Exception {
        // The values go into the JSON unescaped, so none may contain a quote or backslash; bpUuid
        // is "bp-" plus the uuid.
        String json = String.format("{\"pipelineUuid\":\"%s\",\"bpUuid\":\"bp-%s\",\"pipelineProcessorId\":\"%s\","
                + "\"pipelineConfig\":\"%s\",\"pipelineStatus\":\"%s\"}", uuid, uuid, processorId, config, status);
        // orSetData overwrites an existing node, which is how the tests change a pipeline's state
        // or config.
        CURATOR.create().orSetData().creatingParentsIfNeeded()
                .forPath("/dorsadex/connectors/" + connector + "/pipelines/" + uuid, json.getBytes(StandardCharsets.UTF_8));
    }

    /** The processor calls of one pipeline, in order: "start config" and "stop"; a start with config "throw" throws. */
    public static List<String> events(String pipelineUuid) {
        // Matches the uuid plus a space, so "live-state" does not pick up "live-state-2 start";
        // the prefix is cut, turning "live-state start s" into "start s".
        return EVENTS.stream().filter(e -> e.startsWith(pipelineUuid + " "))
                .map(e -> e.substring(pipelineUuid.length() + 1)).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Pair<PipelineContext, IPipelineProcessor>> pipelines(TriggerSupervisor supervisor) {
        // The supervisor's private map from pipeline uuid to its context and processor, returned
        // as the field holds it.
        return (Map<String, Pair<PipelineContext, IPipelineProcessor>>) ReflectionTestUtils.getField(supervisor, "pipelineContextMap");
    }

    /** Whether the task submitter's monitoring of async records was shut down. */
    public static boolean monitoringShutDown(TaskSubmitter taskSubmitter) {
        // scheduledExecutionChecker is the submitter's private executor for checking async
        // records.
        return ((ExecutorService) ReflectionTestUtils.getField(taskSubmitter, "scheduledExecutionChecker")).isShutdown();
    }

    public static ConfigurableApplicationContext startTrigger(String connector, String... args) {
        // The connector uuid and the ZooKeeper address always come first, and the caller's
        // arguments, such as the death-pill switches, are copied after them.
        String[] all = new String[args.length + 2];
        all[0] = "--connector.uuid=" + connector;
        all[1] = "--zookeeper.connect-string=" + ZOOKEEPER.getConnectString();
        System.arraycopy(args, 0, all, 2, args.length);
        // Started outside the test context, so the caller owns the returned context and must close
        // it.
        return TriggerApplication.run(RecordingProcessor.class, all);
    }

    @PipelineProcessor(id = "recording")
    public static class RecordingProcessor implements IPipelineProcessor {

        /**
         * Set on start and used in stop, so a stop without a prior start would record "null stop".
         */
        private String pipelineUuid;

        @Override
        public void startPipeline(PipelineContext pipelineContext) {
            pipelineUuid = pipelineContext.getPipeline().getPipelineUuid();
            // Recorded before the throw check, so a failing start still shows up as an event.
            EVENTS.add(pipelineUuid + " start " + pipelineContext.getPipeline().getPipelineConfig());
            if ("throw".equals(pipelineContext.getPipeline().getPipelineConfig())) {
                throw new IllegalStateException("processor failed to start");
            }
        }

        @Override
        public void stopPipeline() {
            EVENTS.add(pipelineUuid + " stop");
        }
    }

    // Two classes with one id, used only to check that such a start fails.
    @PipelineProcessor(id = "same")
    public static class SameId extends RecordingProcessor {
    }

    @PipelineProcessor(id = "same")
    public static class SameIdAgain extends RecordingProcessor {
    }

    /** A bean of the application that needs RecordSendingService before the framework's beans are made. */
    public static class EarlyRecordSendingServiceUser {

        @Autowired
        RecordSendingService recordSendingService;
    }
}
