// Stand-in for the MQ broker (in-process queues), so the scheduler can run outside the platform.
package kd.bos.mq;

import java.util.Map;
import java.util.concurrent.*;
import java.util.function.Consumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class MessageBroker {
    private static final Log log = LogFactory.getLog(MessageBroker.class);
    /**
     * Queues live only in this process's memory here, unlike the platform broker, which passes
     * messages through a message-queue server.
     */
    private static final Map<String, BlockingQueue<String>> QUEUES = new ConcurrentHashMap<>();
    private static final Map<String, Consumer<String>> CONSUMERS = new ConcurrentHashMap<>();

    public static void publish(String queue, String message) { queue(queue).add(message); }

    public static void subscribe(String queue, Consumer<String> consumer) {
        if (CONSUMERS.put(queue, consumer) != null) return; // its thread runs and picks up the new consumer
        BlockingQueue<String> messages = queue(queue);
        Thread t = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                String message = null;
                try {
                    message = messages.take();
                    CONSUMERS.get(queue).accept(message);
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    log.error("queue {}: consumer failed on {}", queue, message, e);
                }
            }
        }, "mq-" + queue);
        t.setDaemon(true);
        t.start();
    }

    private static BlockingQueue<String> queue(String name) {
        return QUEUES.computeIfAbsent(name, k -> new LinkedBlockingQueue<>());
    }
}
