// Stand-in for the input connector (another program of the platform): answers the trigger's records and status
// checks on RabbitMQ, and logs its control events.
package com.dorsadex.connector.input;

import com.dorsadex.connector.input.api.CheckRecordStatusRequest;
import com.dorsadex.connector.input.api.InputRecord;
import com.dorsadex.connector.input.api.RecordProcessingStatus;
import com.dorsadex.connector.input.api.RecordResult;
import com.dorsadex.spa.core.execution.control.event.ControlEventConstants;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Delivery;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InputConnectorStandIn {

    private static final Logger logger = LoggerFactory.getLogger(InputConnectorStandIn.class);

    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, RecordProcessingStatus> statuses = new ConcurrentHashMap<>();

    /**
     * Arguments: the broker's AMQP URI (default amqp://guest:guest@localhost:5672), the record queue
     * (default ct-record-queue), the record status queue (default ct-record-status-queue) and the control event queue.
     */
    public static void main(String[] args) throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUri(args.length > 0 ? args[0] : "amqp://guest:guest@localhost:5672");
        new InputConnectorStandIn().start(factory.newConnection(), args.length > 1 ? args[1] : "ct-record-queue",
                args.length > 2 ? args[2] : "ct-record-status-queue",
                args.length > 3 ? args[3] : ControlEventConstants.TRIGGER_CONTROL_EVENT_QUEUE_NAME);
        logger.info("Input connector stand-in is running");
    }

    /**
     * Declares the queues and consumes them on a new channel, which is returned: closing it stops the stand-in.
     */
    public Channel start(Connection connection, String recordQueue, String recordStatusQueue, String controlEventQueue)
            throws IOException {
        Channel channel = connection.createChannel();
        Map<String, Object> quorumQueue = Map.of("x-queue-type", "quorum", "x-queue-leader-locator", "client-local");
        channel.queueDeclare(recordQueue, true, false, false, quorumQueue);
        channel.queueDeclare(recordStatusQueue, true, false, false, quorumQueue);
        channel.queueDeclare(controlEventQueue, true, false, false, null);
        channel.basicConsume(recordQueue, true,
                (tag, delivery) -> reply(channel, delivery, onRecord(mapper.readValue(delivery.getBody(), InputRecord.class))),
                tag -> { });
        channel.basicConsume(recordStatusQueue, true,
                (tag, delivery) -> reply(channel, delivery,
                        onStatusCheck(mapper.readValue(delivery.getBody(), CheckRecordStatusRequest.class))),
                tag -> { });
        channel.basicConsume(controlEventQueue, true, (tag, delivery) -> {
            JsonNode event = mapper.readTree(delivery.getBody());
            logger.info("Control event {}: trigger {}, pipeline {}", event.path("type").asText(),
                    event.path("triggerId").asText(), event.path("pipelineUuid").asText());
        }, tag -> { });
        return channel;
    }

    private RecordResult onRecord(InputRecord record) {
        logger.info("Record {}: signal {}, group {}, synchronous {}, withRetry {}, data {}", record.getRequestId(),
                record.getSignalId(), record.getRecordGroupId(), record.isSynchronous(), record.isWithRetry(), record.getData());
        if (record.getData() == null || record.getData().isEmpty()) {
            return result(record.getRequestId(), RecordProcessingStatus.FAILED, "record data is empty");
        }
        if (record.isSynchronous()) {
            return result(record.getRequestId(), RecordProcessingStatus.COMPLETED, null);
        }
        // the record is processed after this confirmation: its next status check reads COMPLETED
        statuses.put(record.getRequestId(), RecordProcessingStatus.COMPLETED);
        return result(record.getRequestId(), RecordProcessingStatus.IN_PROGRESS, null);
    }

    private RecordResult onStatusCheck(CheckRecordStatusRequest request) {
        RecordProcessingStatus status = statuses.get(request.getRequestId());
        return status == null
                ? result(request.getRequestId(), RecordProcessingStatus.FAILED, "unknown request")
                : result(request.getRequestId(), status, null);
    }

    private RecordResult result(String requestId, RecordProcessingStatus status, String statusDetails) {
        RecordResult result = new RecordResult();
        result.setRequestId(requestId);
        result.setStatus(status);
        result.setStatusDetails(statusDetails);
        return result;
    }

    private void reply(Channel channel, Delivery request, RecordResult result) throws IOException {
        AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder()
                .correlationId(request.getProperties().getCorrelationId()).build();
        channel.basicPublish("", request.getProperties().getReplyTo(), properties, mapper.writeValueAsBytes(result));
    }
}
