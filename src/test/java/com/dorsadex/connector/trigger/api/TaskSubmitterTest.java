/*
 * Drives the TaskSubmitter of the boot-active-1 pipeline against the real broker and the input
 * connector consumer that TriggerTestSupport starts, and checks what each send variant returns.
 * Most checks read the captured standard output, where the consumer prints a line for each record
 * it receives, with its signal, group, synchronous and withRetry flags. The received helper finds
 * that line by request id. The context sets a payload soft limit of 2000 and a hard limit of
 * 10000, a 3-second confirmation timeout and one-second monitoring. The payload sizes and waits
 * here are sized against those values.
 */
package com.dorsadex.connector.trigger.api;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsadex.connector.input.api.RecordProcessingStatus;
import com.dorsadex.connector.input.api.RecordResult;
import com.dorsadex.connector.trigger.exception.TriggerRecordSendingException;
import com.dorsadex.connector.trigger.supervisor.RecordSendingService;
import com.dorsadex.spa.core.execution.api.exception.PayloadSizeLimitException;
import com.dorsadex.testing.TriggerTestSupport;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.validation.ConstraintViolationException;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

@ExtendWith(OutputCaptureExtension.class)
class TaskSubmitterTest extends TriggerTestSupport {

    /**
     * One non-empty item, so the record is accepted; Map.of() is used below wherever an empty
     * record must fail.
     */
    private static final Map<String, Object> DATA = Map.of("item", "x");

    @Autowired
    private RecordSendingService recordSendingService;

    private TaskSubmitter taskSubmitter() {
        // boot-active-1 is put in ZooKeeper before the context starts and uses the recording
        // processor.
        return pipelines(supervisor).get("boot-active-1").getLeft().getTaskSubmitter();
    }

    /**
     * Returns the first captured line for this request id, or "" when none was printed, so a
     * contains check on a missing line fails instead of throwing.
     */
    private static String received(CapturedOutput output, RecordResult result) {
        return output.getOut().lines().filter(line -> line.contains("Record " + result.getRequestId() + ": signal"))
                .findFirst().orElse("");
    }

    @Test
    void asynchronousRecordIsConfirmedInProgressWithItsGroup(CapturedOutput output) throws Exception {
        RecordResult result = taskSubmitter().sendRecord(DATA);
        assertEquals(RecordProcessingStatus.IN_PROGRESS, result.getStatus());
        // An ungrouped record shows group null, and the signal is the pipeline's bpUuid.
        assertTrue(received(output, result).contains("signal bp-boot-active-1, group null, synchronous false"));

        RecordResult grouped = taskSubmitter().sendRecord("group-1", DATA);
        assertEquals(RecordProcessingStatus.IN_PROGRESS, grouped.getStatus());
        assertTrue(received(output, grouped).contains("group group-1"));
    }

    @Test
    void synchronousRecordCompletes() throws Exception {
        // The sync variants wait for the final status, so COMPLETED comes back rather than
        // IN_PROGRESS.
        assertEquals(RecordProcessingStatus.COMPLETED, taskSubmitter().sendRecordSync(DATA).getStatus());
        assertEquals(RecordProcessingStatus.COMPLETED, taskSubmitter().sendRecordSync("group-2", DATA).getStatus());
    }

    @Test
    void recordsWithRetryAreRetriedOnFailureAndExceptions(CapturedOutput output) throws Exception {
        RecordResult sent = taskSubmitter().sendRecordWithRetry("group-3", DATA);
        assertEquals(RecordProcessingStatus.IN_PROGRESS, sent.getStatus());
        assertTrue(received(output, sent).contains("group group-3, synchronous false, withRetry true"));

        // Both sends run on other threads so they proceed together; send wraps the checked
        // exception so that supplyAsync can carry it.
        CompletableFuture<RecordResult> failing = CompletableFuture.supplyAsync(() -> send(() -> taskSubmitter().sendRecordSyncWithRetry(Map.of())));
        // 20000 characters exceed the 10000 hard limit, so this send throws instead of returning a
        // result.
        CompletableFuture<RecordResult> throwing = CompletableFuture.supplyAsync(() -> send(() -> taskSubmitter().sendRecordWithRetry(Map.of("big", "y".repeat(20000)))));

        RecordResult failed = failing.get();
        assertEquals(RecordProcessingStatus.FAILED, failed.getStatus());
        // An empty record fails every attempt, and the consumer printed six received lines with
        // withRetry true for it before FAILED came back.
        assertEquals(6, output.getOut().lines()
                .filter(line -> line.contains("Record " + failed.getRequestId() + ": signal") && line.contains("withRetry true")).count());
        CompletionException thrown = assertThrows(CompletionException.class, throwing::join);
        // join wraps the failure in a CompletionException whose cause is the sender's own
        // exception.
        assertInstanceOf(TriggerRecordSendingException.class, thrown.getCause());
    }

    @Test
    void callbackGetsTheFinalStatus() {
        CompletableFuture<RecordResult> monitored = new CompletableFuture<>();
        // The callback gets the status found by the monitoring, which polls every second after a
        // one-second delay.
        taskSubmitter().sendRecord(DATA, monitored::complete);
        assertEquals(RecordProcessingStatus.COMPLETED, monitored.orTimeout(15, TimeUnit.SECONDS).join().getStatus());

        // a callback that throws is called once, and the monitoring goes on for the records sent after it
        AtomicInteger calls = new AtomicInteger();
        Consumer<RecordResult> throwing = result -> {
            calls.incrementAndGet();
            throw new IllegalStateException("callback failed");
        };
        taskSubmitter().sendRecord(Map.of(), throwing);
        // An empty record is refused before it is sent, so the callback has already run once when
        // sendRecord returns; the count is reset for the next check.
        assertEquals(1, calls.getAndSet(0));
        taskSubmitter().sendRecord(DATA, throwing);
        // The first wait gives the monitoring time to reach the record; the second holds for three
        // seconds to show the throwing callback is not called again.
        await().atMost(Duration.ofSeconds(15)).until(() -> calls.get() > 0);
        await().during(Duration.ofSeconds(3)).until(() -> calls.get() == 1);
        CompletableFuture<RecordResult> next = new CompletableFuture<>();
        taskSubmitter().sendRecord(DATA, next::complete);
        assertEquals(RecordProcessingStatus.COMPLETED, next.orTimeout(15, TimeUnit.SECONDS).join().getStatus());

        CompletableFuture<RecordResult> failed = new CompletableFuture<>();
        taskSubmitter().sendRecord(Map.of(), failed::complete);
        // getNow(null) needs no wait, because a refused empty record completes the callback before
        // sendRecord returns.
        assertEquals("record data is empty", failed.getNow(null).getStatusDetails());

        CompletableFuture<RecordResult> refused = new CompletableFuture<>();
        taskSubmitter().sendRecord(Map.of("big", "z".repeat(20000)), refused::complete);
        // With a callback, an over-limit payload comes back as FAILED instead of the exception
        // that the call without a callback throws.
        assertEquals(RecordProcessingStatus.FAILED, refused.getNow(null).getStatus());
        assertTrue(refused.getNow(null).getStatusDetails().contains("PayloadSizeLimitException"));
    }

    @Test
    void statusCheckReadsTheRecordsStatus() throws Exception {
        RecordResult sent = taskSubmitter().sendRecord(DATA);
        assertEquals(RecordProcessingStatus.COMPLETED, taskSubmitter().checkAsyncRecordStatus(sent.getRequestId()).getStatus());
        // A request id that was never sent gives FAILED with the detail "unknown request", not an
        // exception.
        RecordResult unknown = taskSubmitter().checkAsyncRecordStatus("no-such-request");
        assertEquals(RecordProcessingStatus.FAILED, unknown.getStatus());
        assertEquals("unknown request", unknown.getStatusDetails());
    }

    @Test
    void pipelineCompletionEventReachesTheInputConnector(CapturedOutput output) throws Exception {
        taskSubmitter().sendPipelineCompletionEvent();
        // The consumer's log line naming the trigger and the pipeline shows that the control event
        // arrived.
        await().atMost(Duration.ofSeconds(10)).until(() -> output.getOut()
                .contains("Control event PIPELINE_COMPLETED: trigger trigger-test, pipeline boot-active-1"));
    }

    @Test
    void payloadOverTheSoftLimitIsSentWithAWarningAndOverTheHardLimitRefused(CapturedOutput output) throws Exception {
        // 3000 characters exceed the 2000 soft limit but not the 10000 hard limit, so the record
        // is sent and only a warning with its request id and signal is logged.
        RecordResult large = taskSubmitter().sendRecord(Map.of("large", "w".repeat(3000)));
        assertEquals(RecordProcessingStatus.IN_PROGRESS, large.getStatus());
        assertTrue(output.getOut().contains("Input record request [" + large.getRequestId() + "] with signal id [bp-boot-active-1] payload size"));

        TriggerRecordSendingException refused = assertThrows(TriggerRecordSendingException.class,
                () -> taskSubmitter().sendRecord(Map.of("huge", "v".repeat(20000))));
        assertInstanceOf(PayloadSizeLimitException.class, ExceptionUtils.getRootCause(refused));
        // No received line may hold part of the refused payload, which shows it was never put on
        // the queue.
        assertFalse(output.getOut().lines().anyMatch(line -> line.contains(": signal") && line.contains("vvvvvvvv")));
    }

    @Test
    void nullDataIsRefused() {
        // Null data is rejected by bean validation as a ConstraintViolationException, not as a
        // TriggerRecordSendingException.
        assertThrows(ConstraintViolationException.class, () -> taskSubmitter().sendRecord((Map<String, Object>) null));
    }

    @Test
    void withoutInputConnectorTheSendTimesOut() throws Exception {
        // With no consumer, the send gets no answer within the 3-second confirmation timeout, and
        // the TimeoutException is the root cause.
        stopStandIn();
        try {
            TriggerRecordSendingException thrown = assertThrows(TriggerRecordSendingException.class, () -> taskSubmitter().sendRecord(DATA));
            assertInstanceOf(TimeoutException.class, ExceptionUtils.getRootCause(thrown));
        } finally {
            // Restarted in finally so the consumer is back for the other tests even when the
            // assertions fail.
            startStandIn();
        }
    }

    @Test
    void maxStringLengthReachesTheRecordMapper() {
        // The service bean may be a proxy; the jsonMapper field lives on its target.
        Object target = AopTestUtils.getTargetObject(recordSendingService);
        ObjectMapper mapper = (ObjectMapper) ReflectionTestUtils.getField(target, "jsonMapper");
        // 1234567 is the value set by json.max.string.length in TriggerTestSupport.
        assertEquals(1234567, mapper.getFactory().streamReadConstraints().getMaxStringLength());
    }

    /**
     * Like a Supplier, but allowed to throw TriggerRecordSendingException.
     */
    private interface Send {
        RecordResult call() throws TriggerRecordSendingException;
    }

    private static RecordResult send(Send send) {
        try {
            return send.call();
        } catch (TriggerRecordSendingException e) {
            // supplyAsync keeps a thrown CompletionException as the future's failure, so join
            // rethrows it with the original exception as its cause.
            throw new CompletionException(e);
        }
    }
}
