/*
 * Starts separate trigger contexts, each with its own connector uuid, through
 * TriggerTestSupport.startTrigger, so closing or ending them leaves the shared test context alone.
 * The first test closes a context and checks that each started processor was stopped once. It also
 * checks that monitoring and the broker connection were shut down and that the reply-to queues and
 * their ZooKeeper nodes were removed. The other two tests enable death-pill mode and put the pill
 * count in ZooKeeper, either while the context runs or before it starts. They check that the
 * DeathPillProcessor calls exit with code 0 after stopping the pipelines, resetting the count and
 * releasing the queues.
 */
package com.dorsadex.connector.trigger.control;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsadex.connector.trigger.api.TaskSubmitter;
import com.dorsadex.connector.trigger.exception.TriggerRecordSendingException;
import com.dorsadex.connector.trigger.supervisor.RecordSendingService;
import com.dorsadex.connector.trigger.supervisor.TriggerSupervisor;
import com.dorsadex.spa.core.execution.control.deathpill.DeathPillProcessor;
import com.dorsadex.spa.core.execution.control.event.trigger.TriggerPipelineCompletedControlEvent;
import com.dorsadex.spa.core.execution.control.state.AppStateService;
import com.dorsadex.testing.TriggerTestSupport;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;

import org.apache.curator.framework.recipes.shared.SharedCount;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

class StopAndDeathPillTest {

    @Test
    void stopStopsEachStartedProcessorOnceAndReleasesTheQueues() throws Exception {
        TriggerTestSupport.putPipeline("trigger-stop", "stop-active", "recording", "a", "ACTIVE");
        // stop-paused starts ACTIVE and is switched to STOPPED once the context runs, so it gets
        // one start and one stop; stop-stopped is never started.
        TriggerTestSupport.putPipeline("trigger-stop", "stop-paused", "recording", "p", "ACTIVE");
        TriggerTestSupport.putPipeline("trigger-stop", "stop-stopped", "recording", "s", "STOPPED");
        ConfigurableApplicationContext context = TriggerTestSupport.startTrigger("trigger-stop");
        AppStateService appStateService = context.getBean(AppStateService.class);
        TriggerTestSupport.putPipeline("trigger-stop", "stop-paused", "recording", "p", "STOPPED");
        // The two events, start and stop, show that the supervisor applied the STOPPED state
        // before the close.
        await().atMost(Duration.ofSeconds(10)).until(() -> TriggerTestSupport.events("stop-paused").size() == 2);
        // Taken before the close so they can be checked afterwards; all three pipelines, started
        // or not, have a task submitter.
        List<TaskSubmitter> taskSubmitters = TriggerTestSupport.pipelines(context.getBean(TriggerSupervisor.class)).values().stream()
                .map(pair -> pair.getLeft().getTaskSubmitter()).toList();
        // Kept as the unwrapped target, since it is called after the context is closed.
        RecordSendingService recordSendingService = AopTestUtils.getTargetObject(context.getBean(RecordSendingService.class));

        context.close();

        // Each started processor got exactly one stop.
        assertEquals(List.of("start a", "stop"), TriggerTestSupport.events("stop-active"));
        assertEquals(List.of("start p", "stop"), TriggerTestSupport.events("stop-paused"));
        // AppStateService keeps no active thread after the close.
        assertEquals(Set.of(), ReflectionTestUtils.getField(appStateService, "activeThreads"));
        assertEquals(3, taskSubmitters.size());
        // Monitoring is shut down for every submitter, including the one for the never-started
        // stop-stopped.
        assertTrue(taskSubmitters.stream().allMatch(TriggerTestSupport::monitoringShutDown));
        // the connection to the broker is closed now, and the sender is told so
        assertThrows(TriggerRecordSendingException.class, () -> recordSendingService.sendTriggerControlEvent(
                new TriggerPipelineCompletedControlEvent("trigger-stop", "stop-active")));
        for (String replyTo : new String[] {"connector.trigger-stop.record.reply-to", "connector.trigger-stop.status.reply-to"}) {
            // queueDeclarePassive throws IOException once the queue is gone.
            assertThrows(IOException.class, () -> TriggerTestSupport.RABBITMQ.createChannel().queueDeclarePassive(replyTo));
            assertNull(TriggerTestSupport.CURATOR.checkExists().forPath("/dorsadex/queues/" + replyTo));
        }
    }

    @Test
    void deathPillPutWhileRunningStopsThePipelinesAndEndsTheApplication() throws Exception {
        TriggerTestSupport.putPipeline("trigger-pill", "pill-active", "recording", "a", "ACTIVE");
        // Death-pill mode must be switched on by argument; without it there is no SharedCount
        // bean.
        ConfigurableApplicationContext context = TriggerTestSupport.startTrigger("trigger-pill", "--death-pill.enabled=true");
        // Replaced before the pill is put, so the processor's exit completes the future instead of
        // ending the JVM.
        CompletableFuture<Integer> exitCode = replaceExit(context);

        // A count of 1 is the pill.
        context.getBean(SharedCount.class).setCount(1);

        // taken at once by the count listener, before the first scheduled check
        assertEquals(0, exitCode.get(4, TimeUnit.SECONDS));
        assertPillApplied(context, "trigger-pill", "pill-active");
    }

    @Test
    void deathPillFoundByTheScheduledCheckEndsTheApplication() throws Exception {
        TriggerTestSupport.putPipeline("trigger-pill-scheduled", "scheduled-active", "recording", "a", "ACTIVE");
        // The count is stored as a 4-byte big-endian int, the form ByteBuffer writes by default,
        // and is already 1 when the context starts.
        TriggerTestSupport.CURATOR.create().creatingParentsIfNeeded()
                .forPath("/dorsadex/connectors/trigger-pill-scheduled/death-pill", ByteBuffer.allocate(4).putInt(1).array());
        ConfigurableApplicationContext context = TriggerTestSupport.startTrigger("trigger-pill-scheduled",
                "--death-pill.enabled=true", "--trigger.schedule.death-pill-check-fixed-delay=1000");
        CompletableFuture<Integer> exitCode = replaceExit(context);

        assertEquals(0, exitCode.get(15, TimeUnit.SECONDS));
        assertPillApplied(context, "trigger-pill-scheduled", "scheduled-active");
    }

    private static CompletableFuture<Integer> replaceExit(ConfigurableApplicationContext context) {
        CompletableFuture<Integer> exitCode = new CompletableFuture<>();
        // exit is a private IntConsumer field of DeathPillProcessor, and the method reference to
        // complete replaces it.
        ReflectionTestUtils.setField(context.getBean(DeathPillProcessor.class), "exit", (IntConsumer) exitCode::complete);
        return exitCode;
    }

    private static void assertPillApplied(ConfigurableApplicationContext context, String connector, String pipeline) throws Exception {
        // The context is no longer active once exit has been called.
        assertFalse(context.isActive());
        assertEquals(List.of("start a", "stop"), TriggerTestSupport.events(pipeline));
        byte[] count = TriggerTestSupport.CURATOR.getData().forPath("/dorsadex/connectors/" + connector + "/death-pill");
        // The count was reset to 0 when the pill was handled.
        assertEquals(0, ByteBuffer.wrap(count).getInt());
        assertNull(TriggerTestSupport.CURATOR.checkExists().forPath("/dorsadex/queues/connector." + connector + ".record.reply-to"));
    }
}
