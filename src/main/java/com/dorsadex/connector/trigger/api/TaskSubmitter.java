package com.dorsadex.connector.trigger.api;

import com.dorsadex.connector.input.api.RecordProcessingStatus;
import com.dorsadex.connector.input.api.RecordResult;
import com.dorsadex.connector.trigger.configuration.TriggerConfiguration;
import com.dorsadex.connector.trigger.exception.TriggerRecordSendingException;
import com.dorsadex.connector.trigger.supervisor.RecordSendingService;
import com.dorsadex.spa.core.execution.connectors.api.ExternalConnectorPipeline;
import com.dorsadex.spa.core.execution.control.event.trigger.TriggerPipelineCompletedControlEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.retry.backoff.ExponentialBackOffPolicy;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;

/**
 * Provides record sending and processing methods.
 */
public class TaskSubmitter {

    private static final Logger logger = LoggerFactory.getLogger(TaskSubmitter.class);

    private final RecordSendingService recordSendingService;
    private final ExternalConnectorPipeline externalConnectorPipeline;
    private final TriggerConfiguration triggerConfiguration;
    private final ScheduledExecutorService scheduledExecutionChecker;
    /**
     * Keyed by request ID; callers add entries from their own threads while the monitor thread
     * iterates and removes them, hence a concurrent map. A repeated request ID replaces the
     * earlier callback.
     */
    private final Map<String, Consumer<RecordResult>> callbackMap = new ConcurrentHashMap<>();
    private final RetryTemplate checkStatusRetryTemplate;

    public TaskSubmitter(RecordSendingService recordSendingService,
                         ExternalConnectorPipeline externalConnectorPipeline,
                         TriggerConfiguration triggerConfiguration) {
        this.recordSendingService = recordSendingService;
        this.externalConnectorPipeline = externalConnectorPipeline;
        this.triggerConfiguration = triggerConfiguration;
        // One thread serves all checks, so monitoring passes never overlap; a slow pass delays the
        // next one instead of running alongside it.
        this.scheduledExecutionChecker = Executors.newSingleThreadScheduledExecutor();
        this.checkStatusRetryTemplate = buildRetryTemplate();
        // Both values are read as seconds; the interval must be positive or scheduling throws and
        // construction fails.
        scheduledExecutionChecker.scheduleAtFixedRate(this::monitorAsyncRecordsProcessing,
                triggerConfiguration.getMonitorAsyncRecordsProcessingInitialDelay(),
                triggerConfiguration.getMonitorAsyncRecordsProcessingInterval(), TimeUnit.SECONDS);
    }

    /**
     * Used to send a record to the connector input queue.
     * @param data record metadata - data map that contains serializable object values.
     * @return request result - information about record processing.
     * @throws TriggerRecordSendingException in case of errors during sending of a record, the thrown exception contains appropriate cause complex check.
     */
    public RecordResult sendRecord(Map<String, Object> data) throws TriggerRecordSendingException {
        // Sends with a null group id.
        return sendRecord(null, data);
    }

    /**
     * Used to send a record to the connector input queue with some groupId to mark the same origin.
     * @param recordGroupId group id to group an separate same resources together.
     * @param data record metadata - data map that contains serializable object values.
     * @return request result - information about record processing.
     * @throws TriggerRecordSendingException in case of errors during sending of a record, the thrown exception contains appropriate cause complex check.
     */
    public RecordResult sendRecord(String recordGroupId, Map<String, Object> data) throws TriggerRecordSendingException {
        return recordSendingService
                .sendRecordAndWaitForResponse(externalConnectorPipeline.getBpUuid(), data, false, recordGroupId);
    }

    /**
     * Used to send a record to the connector input queue with retries.
     *
     * @param data record metadata - data map that contains serializable object values.
     * @return request result - information about record processing.
     * @throws TriggerRecordSendingException in case of errors during sending of a record, the thrown exception contains appropriate cause complex check.
     */
    public RecordResult sendRecordWithRetry(Map<String, Object> data) throws TriggerRecordSendingException {
        return sendRecordWithRetry(null, data);
    }

    /**
     * Used to send a record to the connector input queue with retries and some groupId to mark the same origin.
     *
     * @param recordGroupId group id to group an separate same resources together.
     * @param data record metadata - data map that contains serializable object values.
     * @return request result - information about record processing.
     * @throws TriggerRecordSendingException in case of errors during sending of a record, the thrown exception contains appropriate cause complex check.
     */
    public RecordResult sendRecordWithRetry(String recordGroupId, Map<String, Object> data) throws TriggerRecordSendingException {
        return recordSendingService
                .sendRecordAndWaitForResponseWithRetry(externalConnectorPipeline.getBpUuid(), data, false, recordGroupId);
    }

    /**
     * Send async record and schedule execution result check.
     * Can be used in case when dataset pipeline took some time to process record.
     * The request ID returned for an in-progress record is used for request status check.
     * When the execution will finish and scheduled checker will receive terminal response,
     * the result callback will be called with received execution result.
     * Each status check is retried up to 3 attempts in total.
     *
     * @param data record metadata - data map that contains serializable object values.
     * @param resultCallback  callback method that will be notified about async record processing result.
     */
    public void sendRecord(Map<String, Object> data,
                           Consumer<RecordResult> resultCallback) {
        try {
            RecordResult recordSendResult = sendRecord(data);
            // Only IN_PROGRESS results are left for the scheduled checker; a null request ID here
            // makes the map put throw, which lands in the catch below.
            if (recordSendResult.getStatus() == RecordProcessingStatus.IN_PROGRESS) {
                callbackMap.put(recordSendResult.getRequestId(), resultCallback);
            } else {
                // Any other status is final, so the callback is invoked at once and nothing is
                // registered.
                logger.warn("Send record call return negative status {} details: {}",
                        recordSendResult.getStatus(), recordSendResult.getStatusDetails());
                notifyCallback(recordSendResult.getRequestId(), resultCallback, recordSendResult);
            }
        } catch (Exception e) {
            // The callback is called directly here, not through notifyCallback, so an exception it
            // throws reaches the caller.
            String message = String.format("Error while record sending, cause: %s",
                    ExceptionUtils.getStackTrace(e));
            resultCallback.accept(buildFailedResult(message));
        }
    }

    /**
     * Used to send a record and wait for the response.
     *
     * @param data record metadata.
     * @return request result - information about record processing.
     * @throws TriggerRecordSendingException in case of errors during sending of a record, the thrown
     *                                exception contains appropriate cause complex check.
     */
    public RecordResult sendRecordSync(Map<String, Object> data) throws TriggerRecordSendingException {
        return sendRecordSync(null, data);
    }

    /**
     * Used to send a record and wait for the response.
     *
     * @param recordGroupId group id to group an separate same resources together.
     * @param data record metadata.
     * @return request result - information about record processing.
     * @throws TriggerRecordSendingException in case of errors during sending of a record, the thrown
     *                                exception contains appropriate cause complex check.
     */
    public RecordResult sendRecordSync(String recordGroupId, Map<String, Object> data) throws TriggerRecordSendingException {
        // Same call as sendRecord except the flag passed is true.
        return recordSendingService
                .sendRecordAndWaitForResponse(externalConnectorPipeline.getBpUuid(), data, true, recordGroupId);
    }

    /**
     * Used to send a record with retries and wait for the response.
     *
     * @param data record metadata.
     * @return request result - information about record processing.
     * @throws TriggerRecordSendingException in case of errors during sending of a record, the thrown
     *                                exception contains appropriate cause complex check.
     */
    public RecordResult sendRecordSyncWithRetry(Map<String, Object> data) throws TriggerRecordSendingException {
        return sendRecordSyncWithRetry(null, data);
    }

    /**
     * Used to send a record with retries and wait for the response.
     *
     * @param recordGroupId group id to group an separate same resources together.
     * @param data record metadata.
     * @return request result - information about record processing.
     * @throws TriggerRecordSendingException in case of errors during sending of a record, the thrown
     *                                exception contains appropriate cause complex check.
     */
    public RecordResult sendRecordSyncWithRetry(String recordGroupId, Map<String, Object> data) throws TriggerRecordSendingException {
        return recordSendingService
                .sendRecordAndWaitForResponseWithRetry(externalConnectorPipeline.getBpUuid(), data, true, recordGroupId);
    }

    /**
     * Send request to check status of some previously sent asynchronous request.
     *
     * @param requestId ID of the request sent to one of the connector input queues.
     * @return request result - information about record processing.
     * @throws TriggerRecordSendingException in case of errors during the check execution, the thrown
     *                                exception contains appropriate cause complex check.
     */
    public RecordResult checkAsyncRecordStatus(String requestId) throws TriggerRecordSendingException {
        return recordSendingService.checkRecordStatusAndWaitForResponse(requestId);
    }

    /**
     * Send dataset pipeline completion event to inform connector about pipeline collection finish.
     *
     * @throws TriggerRecordSendingException in case of errors during the event sending, the thrown
     *                                       exception contains appropriate cause complex check.
     */
    public void sendPipelineCompletionEvent() throws TriggerRecordSendingException {
        // The event names the connector from configuration and the pipeline by its pipeline UUID,
        // while records are sent under the BP UUID.
        TriggerPipelineCompletedControlEvent triggerPipelineCompletedControlEvent = new TriggerPipelineCompletedControlEvent(
                triggerConfiguration.getConnectorUuid(), externalConnectorPipeline.getPipelineUuid());
        recordSendingService.sendTriggerControlEvent(triggerPipelineCompletedControlEvent);
    }

    /**
     * Stops the monitoring of async records; called when the pipeline is removed or the trigger stops.
     */
    public void shutdown() {
        // Lets a running pass finish but starts no new ones; callbacks still waiting in
        // callbackMap are never notified.
        scheduledExecutionChecker.shutdown();
    }

    /**
     * Entries for which the check returns true are removed; still-running requests stay for the
     * next pass. Because the map's iteration is weakly consistent, entries added mid-pass may wait
     * until the next pass.
     */
    private void monitorAsyncRecordsProcessing() {
        callbackMap.entrySet().removeIf(entry -> checkMonitorableRecord(entry.getKey(), entry.getValue()));
    }

    private boolean checkMonitorableRecord(String requestId, Consumer<RecordResult> callback) {
        try {
            // Retries only when the status call throws; a plain IN_PROGRESS answer returns false
            // without a retry.
            return checkStatusRetryTemplate.execute(context -> {
                RecordResult recordResult = checkAsyncRecordStatus(requestId);
                if (recordResult.getStatus() != RecordProcessingStatus.IN_PROGRESS) {
                    logger.info("Request {} record processed with status {}", requestId, recordResult.getStatus());
                    // notifyCallback swallows callback errors, so a throwing callback cannot
                    // trigger a retry and a second notification.
                    notifyCallback(requestId, callback, recordResult);
                    return true;
                }
                return false;
            });
        } catch (Exception e) {
            String message = String.format("Error while checking processing status for request %s, cause: %s",
                    requestId, ExceptionUtils.getStackTrace(e));
            notifyCallback(requestId, callback, buildFailedResult(message));
            return true;
        }
    }

    /**
     * Callback errors are logged and absorbed so one bad callback cannot abort removeIf or, by
     * escaping the scheduled task, cancel all later passes.
     */
    private void notifyCallback(String requestId, Consumer<RecordResult> callback, RecordResult recordResult) {
        try {
            callback.accept(recordResult);
        } catch (Exception e) {
            logger.error("Result callback of request {} failed", requestId, e);
        }
    }

    /**
     * Three attempts in total with two waits between them: 1000 ms, then 1000 × 1.5 = 1500 ms; the
     * 3000 ms cap is not reached. Checks run one record at a time, so each failing record adds
     * about 2.5 s to a pass.
     */
    private RetryTemplate buildRetryTemplate() {
        RetryTemplate retryTemplate = new RetryTemplate();
        retryTemplate.setRetryPolicy(new SimpleRetryPolicy(3));
        ExponentialBackOffPolicy backOffPolicy = new ExponentialBackOffPolicy();
        backOffPolicy.setInitialInterval(1000);
        backOffPolicy.setMaxInterval(3000);
        backOffPolicy.setMultiplier(1.5);
        retryTemplate.setBackOffPolicy(backOffPolicy);
        return retryTemplate;
    }

    /**
     * The result carries no request ID; the message is logged here as well as returned.
     */
    private RecordResult buildFailedResult(String message) {
        logger.error(message);
        RecordResult failedResult = new RecordResult();
        failedResult.setStatus(RecordProcessingStatus.FAILED);
        failedResult.setStatusDetails(message);
        return failedResult;
    }
}
