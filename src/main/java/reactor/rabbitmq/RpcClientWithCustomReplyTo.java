/*
 * Request/reply over RabbitMQ: one channel consumes a fixed reply queue and hands each reply to
 * the pending Mono registered under its correlation id. The rpc method publishes requests that
 * carry that id and the reply queue name. The waitingRequests map is the state shared between the
 * consumer callback and the publishing subscribers.
 */
package reactor.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Delivery;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;
import reactor.core.publisher.MonoSink;

/**
 * RPC over RabbitMQ with replies on a named, durable queue instead of direct reply-to.
 * Each request is published with replyTo set to that queue and a new correlation id; the reply that carries
 * the correlation id completes the waiting request. A request whose Mono is cancelled is forgotten.
 */
public class RpcClientWithCustomReplyTo implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(RpcClientWithCustomReplyTo.class);

    private final Channel channel;
    private final String exchange;
    private final String routingKey;
    private final String replyToQueue;
    private final Supplier<String> correlationIdSupplier;
    /**
     * Pending sinks keyed by correlation id; concurrent because replies arrive on the channel's
     * consumer thread while requests register from subscribers.
     */
    private final Map<String, MonoSink<Delivery>> waitingRequests = new ConcurrentHashMap<>();

    private RpcClientWithCustomReplyTo(Channel channel, String exchange, String routingKey, String replyToQueue,
                                       Supplier<String> correlationIdSupplier) throws IOException {
        this.channel = channel;
        this.exchange = exchange;
        this.routingKey = routingKey;
        this.replyToQueue = replyToQueue;
        this.correlationIdSupplier = correlationIdSupplier;
        // Auto-ack is on, so each reply is acknowledged on delivery, and a reply with no waiting
        // request is only logged and then lost.
        channel.basicConsume(replyToQueue, true, (consumerTag, delivery) -> {
            // Uses remove rather than get, so a sink is completed at most once and a duplicate
            // reply falls to the warning branch.
            MonoSink<Delivery> request = waitingRequests.remove(delivery.getProperties().getCorrelationId());
            if (request != null) {
                request.success(delivery);
            } else {
                logger.warn("Reply on {} with correlation id {} has no waiting request",
                        replyToQueue, delivery.getProperties().getCorrelationId());
            }
        }, consumerTag -> { });
    }

    /**
     * Opens a channel of the sender's connection and consumes the reply-to queue, which must exist.
     */
    public static RpcClientWithCustomReplyTo rpcForSender(Sender sender, String exchange, String routingKey,
                                                          String replyToQueue, Supplier<String> correlationIdSupplier)
            throws IOException {
        // block() waits for the channel, so this factory must not be called on a non-blocking
        // Reactor thread.
        Channel channel = sender.getChannelMono(new SendOptions()).block();
        return new RpcClientWithCustomReplyTo(channel, exchange, routingKey, replyToQueue, correlationIdSupplier);
    }

    public Mono<Delivery> rpc(Mono<RpcRequest> request) {
        // Mono.create is lazy: nothing is published until subscription, and each subscription
        // publishes again with a new correlation id.
        return request.flatMap(rpcRequest -> Mono.create(sink -> {
            String correlationId = correlationIdSupplier.get();
            // Registered before publishing so a reply that arrives at once still finds its sink; a
            // duplicate id from the supplier replaces the earlier sink, which then never
            // completes.
            waitingRequests.put(correlationId, sink);
            // Runs on success, error or cancel, so the map does not keep a finished request.
            sink.onDispose(() -> waitingRequests.remove(correlationId));
            AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder()
                    .correlationId(correlationId)
                    .replyTo(replyToQueue)
                    .build();
            try {
                channel.basicPublish(exchange, routingKey, properties, rpcRequest.getBody());
            } catch (IOException e) {
                // A publish failure ends the Mono with the error; onDispose then drops the map
                // entry.
                sink.error(e);
            }
        }));
    }

    @Override
    public void close() {
        try {
            channel.close();
        } catch (Exception e) {
            logger.warn("RPC channel for {} closed with error", replyToQueue, e);
        }
    }

    public static class RpcRequest {

        private final byte[] body;

        public RpcRequest(byte[] body) {
            this.body = body;
        }

        public byte[] getBody() {
            return body;
        }
    }
}
