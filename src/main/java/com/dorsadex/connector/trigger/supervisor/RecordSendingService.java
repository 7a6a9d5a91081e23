/*
 * Publishes input records and record-status queries over RabbitMQ as request-reply calls, and
 * publishes trigger control events without waiting for a reply. init builds one sender whose
 * connections all come from createConnection. It declares the record and status request queues
 * plus a reply-to queue per connector for each, registers those reply-to queues with the ZooKeeper
 * queue service, and builds one RPC client per request queue. Each public call serializes its
 * request to JSON, sends it through the matching client, blocks until a reply or a timeout, and
 * decodes the reply into a RecordResult. The sender and both clients are null until init has run,
 * so init must complete before any send.
 */
package com.dorsadex.connector.trigger.supervisor;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Delivery;
import com.rabbitmq.client.impl.ForgivingExceptionHandler;
import com.dorsadex.connector.input.api.CheckRecordStatusRequest;
import com.dorsadex.connector.input.api.InputRecord;
import com.dorsadex.connector.input.api.RecordProcessingStatus;
import com.dorsadex.connector.input.api.RecordResult;
import com.dorsadex.connector.trigger.configuration.AmqpProperties;
import com.dorsadex.connector.trigger.configuration.TriggerConfiguration;
import com.dorsadex.connector.trigger.exception.TriggerRecordSendingException;
import com.dorsadex.connector.trigger.exception.TriggerSendingRetryableException;
import com.dorsadex.connector.trigger.util.JacksonObjectMapperFactory;
import com.dorsadex.spa.core.execution.amqp.MessageUtils;
import com.dorsadex.spa.core.execution.amqp.conf.QueueTaskExecutionConfiguration;
import com.dorsadex.spa.core.execution.api.exception.PayloadSizeLimitException;
import com.dorsadex.spa.core.execution.constraints.impl.ZooKeeperConnectorQueueService;
import com.dorsadex.spa.core.execution.control.event.trigger.TriggerControlEvent;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.validation.constraints.NotNull;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

import reactor.core.publisher.Mono;
import reactor.rabbitmq.OutboundMessage;
import reactor.rabbitmq.QueueSpecification;
import reactor.rabbitmq.RabbitFlux;
import reactor.rabbitmq.RpcClientWithCustomReplyTo;
import reactor.rabbitmq.RpcClientWithCustomReplyTo.RpcRequest;
import reactor.rabbitmq.Sender;
import reactor.rabbitmq.SenderOptions;

/**
 * jsonMapper is created from JacksonObjectMapperFactory while this bean is constructed, so
 * DependsOn makes the named initializer bean be created first.
 */
@Service
@Validated
@DependsOn("jacksonObjectMapperFactoryInitializer")
public class RecordSendingService {

    private static final Logger logger = LoggerFactory.getLogger(RecordSendingService.class);

    /**
     * init passes these arguments to all four queues it declares, so each is declared as a durable
     * quorum queue with the client-local leader locator.
     */
    private static final String PARAM_QUEUE_CREATION_TYPE = "x-queue-type";
    private static final String PARAM_QUORUM_QUEUE_LEADER_BALANCING_MODE = "x-queue-leader-locator";

    private static final String VALUE_QUEUE_CREATION_TYPE_QUORUM = "quorum";
    private static final String VALUE_QUEUE_BALANCING_MODE_CLIENT_LOCAL = "client-local";

    /**
     * Reply-to names embed the connector UUID, so each connector gets its own pair of queues; UUID
     * "abc" yields connector.abc.status.reply-to and connector.abc.record.reply-to.
     */
    private static final String QUEUE_STATUS_REPLY_TO_PATTERN = "connector.%s.status.reply-to";
    private static final String QUEUE_RECORD_REPLY_TO_PATTERN = "connector.%s.record.reply-to";

    @Autowired
    private TriggerConfiguration configuration;
    @Autowired
    private AmqpProperties amqpProperties;
    @Autowired
    private ZooKeeperConnectorQueueService zooKeeperConnectorQueueService;
    @Autowired
    private QueueTaskExecutionConfiguration queueTaskExecutionConfiguration;

    /**
     * Shared by trigger control events and both RPC clients; all three send over the connections
     * this sender opens.
     */
    private Sender messageSender;
    private RpcClientWithCustomReplyTo rpcClientRecordStart;
    private RpcClientWithCustomReplyTo rpcClientRecordStatus;

    /**
     * NON_NULL drops null properties from outgoing JSON, so a null recordGroupId is left out of
     * the message rather than sent as null.
     */
    private final ObjectMapper jsonMapper = JacksonObjectMapperFactory.createObjectMapper()
            .setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL);

    /**
     * Up to 10 connection attempts with waits of 1, 2, 4, 8, 16, 32, 64, 128 and 256 seconds
     * between them; the 5 minute cap is never reached.
     */
    private final RetryTemplate openConnectionRetryTemplate = RetryTemplate.builder()
            .maxAttempts(10)
            .exponentialBackoff(
                    TimeUnit.SECONDS.toMillis(1),
                    2,
                    TimeUnit.MINUTES.toMillis(5))
            .build();

    /**
     * Up to 5 send attempts with waits of 5, 10, 20 and 40 seconds between them; the 1 minute cap
     * is never reached. After the fifth failure the recovery callback in
     * sendRecordAndWaitForResponseWithRetry decides the outcome.
     */
    private final RetryTemplate sendRecordRetryTemplate = RetryTemplate.builder()
            .maxAttempts(5)
            .exponentialBackoff(
                    TimeUnit.SECONDS.toMillis(5),
                    2,
                    TimeUnit.MINUTES.toMillis(1))
            .build();

    /**
     * Given to both RPC clients as the correlation id source, so each request carries a fresh
     * random UUID that its reply is matched against.
     */
    private final Supplier<String> uuidGenerator = () -> UUID.randomUUID().toString();
    /**
     * Both reply-to names are set in init and read in stop to delete and unregister the same
     * queues.
     */
    private String recordReplyToQueue;
    private String statusReplyToQueue;

    @PostConstruct
    public void init() throws Exception {
        final Map<String, Object> queueArgs = new HashMap<>();

        queueArgs.put(PARAM_QUEUE_CREATION_TYPE, VALUE_QUEUE_CREATION_TYPE_QUORUM);
        queueArgs.put(PARAM_QUORUM_QUEUE_LEADER_BALANCING_MODE, VALUE_QUEUE_BALANCING_MODE_CLIENT_LOCAL);

        // The connection supplier sends every connection the sender opens through
        // createConnection, so the configured address list and the connection retry template
        // apply.
        final SenderOptions senderOptions = new SenderOptions()
                .connectionFactory(buildConnectionFactory())
                .connectionSupplier((ConnectionFactory connectionFactory) -> createConnection(connectionFactory));

        this.messageSender = RabbitFlux.createSender(senderOptions);

        recordReplyToQueue = String.format(QUEUE_RECORD_REPLY_TO_PATTERN, configuration.getConnectorUuid());
        // The queue is registered under the connector UUID before it is declared on the broker.
        zooKeeperConnectorQueueService.registerConnectorQueue(recordReplyToQueue, configuration.getConnectorUuid());
        // block() makes init wait for each declaration; if one fails, the exception leaves init
        // and the bean does not start.
        messageSender.declareQueue(QueueSpecification.queue(configuration.getRecordQueue()).durable(true).arguments(queueArgs)).block();
        messageSender.declareQueue(QueueSpecification.queue(recordReplyToQueue).durable(true).arguments(queueArgs)).block();
        // The empty exchange name selects the default exchange, which routes by queue name, so
        // requests go straight to the record queue and replies arrive on recordReplyToQueue.
        rpcClientRecordStart = RpcClientWithCustomReplyTo.rpcForSender(messageSender, "", configuration.getRecordQueue(), recordReplyToQueue, uuidGenerator);

        statusReplyToQueue = String.format(QUEUE_STATUS_REPLY_TO_PATTERN, configuration.getConnectorUuid());
        zooKeeperConnectorQueueService.registerConnectorQueue(statusReplyToQueue, configuration.getConnectorUuid());
        messageSender.declareQueue(QueueSpecification.queue(configuration.getRecordStatusQueue()).durable(true).arguments(queueArgs)).block();
        messageSender.declareQueue(QueueSpecification.queue(statusReplyToQueue).durable(true).arguments(queueArgs)).block();
        rpcClientRecordStatus = RpcClientWithCustomReplyTo.rpcForSender(messageSender, "", configuration.getRecordStatusQueue(), statusReplyToQueue, uuidGenerator);
    }

    @PreDestroy
    public void stop() {
        // Both RPC clients are closed before the sender they were built on is closed.
        rpcClientRecordStart.close();
        rpcClientRecordStatus.close();
        // Both ifUnused and ifEmpty are false, so each reply-to queue is deleted even if it still
        // has consumers or messages.
        messageSender.deleteQueue(QueueSpecification.queue(recordReplyToQueue), false, false).block();
        messageSender.deleteQueue(QueueSpecification.queue(statusReplyToQueue), false, false).block();
        messageSender.close();
        // The ZooKeeper entries are removed only after the broker queues are gone.
        zooKeeperConnectorQueueService.unregisterConnectorQueue(recordReplyToQueue);
        zooKeeperConnectorQueueService.unregisterConnectorQueue(statusReplyToQueue);
    }


    public void sendTriggerControlEvent(
            final TriggerControlEvent triggerControlEvent)
            throws TriggerRecordSendingException {
        // The message goes through the default exchange straight to the control event queue;
        // block() waits for the publish to finish, not for any reply.
        try {
            logger.info("Sending trigger control event [{}]: trigger [{}] pipeline [{}]",
                    triggerControlEvent.getType().name(),
                    triggerControlEvent.getTriggerId(),
                    triggerControlEvent.getPipelineUuid());
            final byte[] messageBody = MessageUtils.serialize(triggerControlEvent);

            final Mono<OutboundMessage> outboundMessageMono = Mono.just(
                    new OutboundMessage("", configuration.getControlEventQueue(), messageBody)
            );
            messageSender.send(outboundMessageMono).block();
        } catch (final Exception e) {
            // Every failure, including serialization errors from MessageUtils, reaches the caller
            // as a TriggerRecordSendingException.
            throw new TriggerRecordSendingException("Can not send trigger control event", e);
        }
    }

    public RecordResult sendRecordAndWaitForResponse(
            final String bpUuid,
            @NotNull final Map<String, Object> data,
            final boolean synchronous) throws TriggerRecordSendingException {
      // Same as the four-argument form with no record group id.
      return sendRecordAndWaitForResponse(bpUuid, data, synchronous, null);
    }

    public RecordResult sendRecordAndWaitForResponse(
            final String bpUuid,
            @NotNull final Map<String, Object> data,
            final boolean synchronous,
            final String recordGroupId) throws TriggerRecordSendingException {
        // Each call builds a new InputRecord with a new random UUID, so two calls with equal data
        // send two separate records.
        InputRecord inputRecord = new InputRecord(bpUuid, UUID.randomUUID().toString(), synchronous, data);
        inputRecord.setRecordGroupId(recordGroupId);
        return performSend(inputRecord, synchronous);
    }

    public RecordResult sendRecordAndWaitForResponseWithRetry(
            final String bpUuid,
            @NotNull final Map<String, Object> data,
            final boolean synchronous) throws TriggerRecordSendingException {
      return sendRecordAndWaitForResponseWithRetry(bpUuid, data, synchronous, null);
    }

    public RecordResult sendRecordAndWaitForResponseWithRetry(
            final String bpUuid,
            @NotNull final Map<String, Object> data,
            final boolean synchronous,
            final String recordGroupId) throws TriggerRecordSendingException {
        // The record is built once, outside the retry callback, so all attempts and the final
        // extra send reuse the same record and its UUID.
        InputRecord inputRecord = new InputRecord(bpUuid, UUID.randomUUID().toString(), synchronous, data);
        inputRecord.setWithRetry(true);
        inputRecord.setRecordGroupId(recordGroupId);

        return sendRecordRetryTemplate.execute(
                context -> {
                    try {
                        RecordResult result = performSend(inputRecord, synchronous);

                        // A reply with FAILED status counts as a retryable failure, just like an
                        // exception.
                        if (result.getStatus() == RecordProcessingStatus.FAILED) {
                            throw new TriggerSendingRetryableException("Record sending failed: " + result.getStatusDetails());
                        }

                        return result;
                    }
                    catch (final TriggerRecordSendingException e) {
                        // Send errors are wrapped so the retry template sees one exception type;
                        // the recovery callback unwraps the original cause.
                        throw new TriggerSendingRetryableException(e);
                    }
                },
                context -> {
                    // The recovery callback runs only after all 5 attempts have failed, and it
                    // branches on how the last attempt failed.
                    final Throwable lastThrowable = context.getLastThrowable();

                    // If the last attempt threw a send error, that original
                    // TriggerRecordSendingException is rethrown.
                    if(lastThrowable instanceof TriggerSendingRetryableException
                       && lastThrowable.getCause() instanceof TriggerRecordSendingException) {
                        String message = "Failed to send record, all retries exhausted with exception";
                        logger.error(message, lastThrowable.getCause());
                        throw ((TriggerRecordSendingException) lastThrowable.getCause());
                    }

                    // retries exhausted on FAILED status: one last send, its result is returned as is
                    if(lastThrowable instanceof TriggerSendingRetryableException) {
                        // This sixth send is outside the retry template: a second FAILED reply is
                        // returned to the caller, and an exception from it propagates unchanged.
                        return performSend(inputRecord, synchronous);
                    }

                    // Reached only when the last throwable is not a
                    // TriggerSendingRetryableException.
                    String message = "Unknown exception - Failed to send record after exhausting retry attempts!";
                    logger.error(message, lastThrowable);
                    throw new TriggerRecordSendingException(message, lastThrowable);
                });
    }

    public RecordResult checkRecordStatusAndWaitForResponse(
            @NotNull final String requestId) throws TriggerRecordSendingException {
        try {
            final CheckRecordStatusRequest checkRecordStatusRequest = new CheckRecordStatusRequest(requestId);
            logger.info("Sending check record status request. Record request id [{}]", requestId);
            // block() waits at most the check-status timeout set in checkRecordStatus; a timeout
            // or any other error becomes a TriggerRecordSendingException.
            return this.checkRecordStatus(checkRecordStatusRequest).block();
        } catch (final Exception e) {
            throw new TriggerRecordSendingException("Can not send check record status request", e);
        }
    }

    public Mono<RecordResult> sendRecord(final InputRecord inputRecord) {
        // The timeout spans the whole chain, from serialization to decoding the reply. Synchronous
        // records wait for the sync processing timeout, other records only for the confirmation
        // timeout.
        return Mono.just(inputRecord)
                .flatMap(this::buildRpcRequestForInputRecord)  // create RpcRequest from the InputRecord
                .transform(this::sendStartRecordRequestAndReceiveResult)  // send RpcRequest and receive back Delivery
                .flatMap(this::convertResultToResponse)  // read JSON, convert to RecordResult
                .timeout(inputRecord.isSynchronous()
                        ? configuration.getSyncProcessingRequestTimeout()
                        : configuration.getConfirmationTimeout()
                )
                .onErrorResume(error -> Mono.error(
                        new RuntimeException(String.format("Error sending record to queue: %s", configuration.getRecordQueue()), error)
                        )
                )
                ;
    }

    public Mono<RecordResult> checkRecordStatus(final CheckRecordStatusRequest checkRecordStatusRequest) {
        // Uses the status RPC client and its own timeout; any error is rewrapped with the request
        // id and the status queue name.
        return Mono.just(checkRecordStatusRequest)
                .flatMap(this::buildRpcRequestForCheckStatus) // create RpcRequest from the CheckRecordStatusRequest
                .transform(this::sendCheckRecordStatusRequestAndReceiveResult) // send RpcRequest and receive back Delivery
                .flatMap(this::convertResultToResponse) // read JSON, convert to RecordResult
                .timeout(configuration.getCheckRecordStatusTimeout())
                .onErrorResume(error -> Mono.error(
                        new RuntimeException(
                                String.format(
                                    "Error sending check status request %s to queue: %s",
                                    checkRecordStatusRequest.getRequestId(), configuration.getRecordStatusQueue()),
                                error)
                        )
                )
                ;
    }

    private RecordResult performSend(InputRecord inputRecord, boolean synchronous) throws TriggerRecordSendingException {
        try {
            logger.info("Sending record. Signal id [{}], request id [{}], synchronous [{}]",
                    inputRecord.getSignalId(), inputRecord.getRequestId(), synchronous);
            // block() waits for sendRecord's Mono, so the timeout and error wrapping there apply
            // to this call.
            final RecordResult result = this.sendRecord(inputRecord).block();

            final String message = synchronous ?
                    "Synchronous record result received with status [{}], request id [{}]" :
                    "Asynchronous record send confirmation received, record status [{}], request id [{}]";
            logger.info(message, result.getStatus().name(), result.getRequestId());

            return result;
        } catch (final Exception e) {
            // The full stack trace goes into the log text, and the exception is also passed to the
            // logger.
            final String message = String.format("Error while record sending, cause: %s", ExceptionUtils.getStackTrace(e));
            logger.error(message, e);
            // Every failure, including a timeout, leaves as TriggerRecordSendingException, which
            // the retrying variant relies on to tell send errors apart from FAILED replies.
            throw new TriggerRecordSendingException("Can not send input record", e);
        }
    }

    private Mono<Delivery> sendStartRecordRequestAndReceiveResult(final Mono<RpcRequest> request) {
        // The RPC client publishes the request to the record queue and completes with the reply
        // Delivery whose correlation id matches.
        return rpcClientRecordStart.rpc(request);
    }

    private Mono<Delivery> sendCheckRecordStatusRequestAndReceiveResult(final Mono<RpcRequest> request) {
        return rpcClientRecordStatus.rpc(request);
    }

    /**
     * Errors are returned as Mono.error rather than thrown, so they pass through the pipeline's
     * onErrorResume like any other failure.
     */
    private Mono<RpcRequest> buildRpcRequestForInputRecord(final InputRecord inputRecord) {
        try {
            final byte[] messageBody = jsonMapper.writeValueAsBytes(inputRecord);
            // The limits are checked against the serialized JSON bytes, so they measure the
            // message as actually sent, not the map's contents.
            validatePayloadSize(inputRecord, messageBody,
                    queueTaskExecutionConfiguration.getPayloadSizeSoftLimit(),
                    queueTaskExecutionConfiguration.getPayloadSizeHardLimit());
            return Mono.just(new RpcRequest(messageBody));
        } catch (Exception e) {
            return Mono.error(e);
        }
    }

    /**
     * Status requests are serialized without a payload size check.
     */
    private Mono<RpcRequest> buildRpcRequestForCheckStatus(final CheckRecordStatusRequest checkStatusRequest) {
        try {
            final byte[] messageBody = jsonMapper.writeValueAsBytes(checkStatusRequest);
            return Mono.just(new RpcRequest(messageBody));
        } catch (Exception e) {
            return Mono.error(e);
        }
    }

    private Mono<RecordResult> convertResultToResponse(final Delivery delivery) {
        try {
            // The reply body is decoded as UTF-8 before it is parsed as a RecordResult.
            final String responseStr = new String(delivery.getBody(), StandardCharsets.UTF_8);
            final RecordResult result = jsonMapper.readValue(responseStr, RecordResult.class);
            return Mono.just(result);
        } catch (Exception e) {
            return Mono.error(e);
        }
    }

    private void validatePayloadSize(
            final InputRecord inputRecord,
            final byte[] body,
            final int payloadSizeSoftLimit,
            final int payloadSizeHardLimit) {
        final int payloadSize = body.length;
        // With a soft limit of 1000 and a hard limit of 2000: 1000 bytes passes silently, 1500 or
        // exactly 2000 bytes logs a warning but is still sent, and 2500 bytes skips the warning
        // and throws below.
        if (payloadSize > payloadSizeSoftLimit && payloadSize <= payloadSizeHardLimit) {
            logger.warn(
                    "Input record request [{}] with signal id [{}] payload size [{}] exceeds the soft limit of [{}] bytes",
                    inputRecord.getRequestId(),
                    inputRecord.getSignalId(),
                    payloadSize,
                    payloadSizeSoftLimit
            );
        }
        if (payloadSize > payloadSizeHardLimit) {
            // This exception rejects the record before anything reaches the broker.
            throw new PayloadSizeLimitException(String.format(
                    "Input record request [%s] with signal id [%s] payload size [%d] exceeds the hard limit of [%d] bytes. Sending message rejected!",
                    inputRecord.getRequestId(),
                    inputRecord.getSignalId(),
                    payloadSize,
                    payloadSizeHardLimit
            ));
        }
    }

    private ConnectionFactory buildConnectionFactory() {
        final ConnectionFactory connectionFactory = new ConnectionFactory();
        // Automatic and topology recovery reconnect after a lost connection and redeclare the
        // queues and consumers known to that connection.
        connectionFactory.setAutomaticRecoveryEnabled(true);
        connectionFactory.setTopologyRecoveryEnabled(true);
        connectionFactory.useNio();

        // No host is set here; the broker addresses are supplied on each connection in
        // createConnection.
        connectionFactory.setUsername(amqpProperties.getUsername());
        connectionFactory.setPassword(amqpProperties.getPassword());
        connectionFactory.setVirtualHost(amqpProperties.getVirtualHost());
        // ForgivingExceptionHandler logs errors from consumers and channels instead of closing the
        // connection.
        connectionFactory.setExceptionHandler(new ForgivingExceptionHandler());

        return connectionFactory;
    }

    @VisibleForTesting
    Connection createConnection(ConnectionFactory factory) throws Exception {
        logger.info("Connecting to RabbitMQ at [{}]", amqpProperties.getAddresses());
        // Parses the configured comma-separated host[:port] list on every call; each attempt
        // offers the factory the whole list.
        Address[] addresses = Address.parseAddresses(amqpProperties.getAddresses());
        // If all 10 attempts fail, the last exception from newConnection propagates to the sender
        // that asked for the connection.
        return this.openConnectionRetryTemplate.execute((context) -> {
            return factory.newConnection(addresses);
        });
    }
}
