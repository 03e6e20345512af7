/*
 * Collects notifications for other cluster nodes in a lock-free queue and publishes them to a
 * Hazelcast topic from one scheduler thread. Callers add through publish from any thread. Every
 * periodSeconds the scheduler drains the queue and sends it with publishAll in batches of at most
 * batchSize.
 */
package org.cyberix.softwlc.apb.topics.publishers;

import com.hazelcast.topic.ITopic;

import io.micrometer.core.instrument.util.NamedThreadFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.cyberix.softwlc.apb.bean.notifications.NotifyBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Буферизует уведомления для других узлов кластера и раз в periodSeconds публикует их в топик
 * пачками по batchSize.
 */
public class NotificationsTopicPublisher {

    private static final Logger logger = LoggerFactory.getLogger(NotificationsTopicPublisher.class);

    private final ITopic<NotifyBean> topic;
    private final int batchSize;
    private final Queue<NotifyBean> queue = new ConcurrentLinkedQueue<>();
    private final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("notification-publisher-thread"));

    public NotificationsTopicPublisher(ITopic<NotifyBean> topic, int batchSize, int periodSeconds) {
        this.topic = topic;
        this.batchSize = batchSize;
        // The first run comes one full period after construction. Because a task that throws would
        // cancel the repeating schedule, publishQueued catches all exceptions.
        scheduler.scheduleAtFixedRate(this::publishQueued, periodSeconds, periodSeconds, TimeUnit.SECONDS);
    }

    public void publish(List<NotifyBean> notifyBeans) {
        queue.addAll(notifyBeans);
    }

    private void publishQueued() {
        try {
            List<NotifyBean> batch = new ArrayList<>(batchSize);
            NotifyBean bean;
            // Drains until the queue is empty, including beans added while the run is going on.
            // With batchSize 100 and 250 queued, it sends batches of 100, 100 and then 50.
            while ((bean = queue.poll()) != null) {
                batch.add(bean);
                if (batch.size() == batchSize) {
                    topic.publishAll(batch);
                    batch = new ArrayList<>(batchSize);
                }
            }
            // Sends the last partial batch; an empty queue publishes nothing.
            if (!batch.isEmpty()) {
                topic.publishAll(batch);
            }
        } catch (Exception e) {
            logger.error("Failed to publish notifications to the cluster", e);
        }
    }

    public void shutdown() {
        // Stops the scheduler without a final drain, so beans still queued are not published.
        scheduler.shutdown();
    }
}
