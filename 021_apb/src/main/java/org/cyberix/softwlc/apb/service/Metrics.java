/*
 * Owns one Prometheus meter registry tagged application=APB and binds JVM, processor, thread,
 * file-descriptor and uptime meters plus an open-session gauge. It also keeps fixed counters for
 * disconnect reasons, failed requests, processed notifications and MAC-auth results. Callers bump
 * counters through the named methods and measure durations with MetricsTimer objects created per
 * use. snapshot renders everything in the Prometheus text format that CONTENT_TYPE describes.
 */
package org.cyberix.softwlc.apb.service;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics;
import io.micrometer.core.instrument.binder.system.FileDescriptorMetrics;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;
import io.micrometer.core.instrument.binder.system.UptimeMetrics;
import io.micrometer.prometheus.PrometheusConfig;
import io.micrometer.prometheus.PrometheusMeterRegistry;

import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.cyberix.softwlc.apb.message.Command;
import org.cyberix.softwlc.apb.message.EncodableMessage;

public class Metrics {
  /**
   * Content type of the Prometheus text exposition format, version 0.0.4, which scrape produces.
   */
  public static final String CONTENT_TYPE = "text/plain; version=0.0.4; charset=utf-8";

  private final PrometheusMeterRegistry registry;

  private final Counter queueOverloadDisconnects;
  private final Counter subscribeIdleDisconnects;
  private final Counter messageIdleDisconnects;
  private final Counter pingFailedDisconnects;
  private final Counter abnormalDisconnects;

  private final Counter failedRequests;
  private final Counter processedNotifications;

  private final Counter successfullMacAuth;
  private final Counter failedMacAuth;

  public Metrics() {
    registry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);
    // Common tags must be configured before any meter is registered so that every meter below
    // carries them.
    registry.config().commonTags("application", "APB");

    new JvmMemoryMetrics().bindTo(registry);
    new ProcessorMetrics().bindTo(registry);
    new JvmThreadMetrics().bindTo(registry);
    new FileDescriptorMetrics().bindTo(registry);
    new UptimeMetrics().bindTo(registry);

    // Evaluated at each scrape and counts every session in the context map, whether open or not.
    Gauge.builder("open_sessions", () -> ApplicationContext.getInstance().getSessions().size())
        .description("The open sessions count")
        .register(registry);

    // All five counters share the meter name "disconnect" and differ only by the reason tag, so
    // they form one series with five label values.
    queueOverloadDisconnects = getDisconnectCounter("queue_overload");
    subscribeIdleDisconnects = getDisconnectCounter("subscribe_idle");
    messageIdleDisconnects = getDisconnectCounter("message_idle");
    pingFailedDisconnects = getDisconnectCounter("ping_failed");
    abnormalDisconnects = getDisconnectCounter("abnormal");

    failedRequests = registry.counter("failed_requests");
    processedNotifications = registry.counter("processed_notifications");

    successfullMacAuth = getMacAuthCounter("success");
    failedMacAuth = getMacAuthCounter("fail");
  }

  public String snapshot() {
    return registry.scrape();
  }

  public void monitorServerThreadPool(QueuedThreadPool threadPool) {
    Gauge.builder("jetty_thread_pool_max_threads", threadPool,
            QueuedThreadPool::getMaxThreads
        )
        .register(registry);

    Gauge.builder("jetty_thread_pool_threads", threadPool,
            QueuedThreadPool::getThreads
        )
        .register(registry);
  }

  public void incSubscribeIdleDisconnects() {
    subscribeIdleDisconnects.increment();
  }

  public void incMessageIdleDisconnects() {
    messageIdleDisconnects.increment();
  }

  public void incQueueOverloadDisconnects() {
    queueOverloadDisconnects.increment();
  }

  public void incPingFailedDisconnects() {
    pingFailedDisconnects.increment();
  }

  public void incAbnormalDisconnects() {
    abnormalDisconnects.increment();
  }

  public void incFailedRequests() {
    failedRequests.increment();
  }

  public long getQueueOverloadDisconnects() {
    // Counter.count returns a double, and the cast truncates it to a whole number.
    return (long) queueOverloadDisconnects.count();
  }

  public void incProcessedNotifications() {
    processedNotifications.increment();
  }

  public void incSuccessfullMacAuth() {
    successfullMacAuth.increment();
  }

  public void incFailedMacAuth() {
    failedMacAuth.increment();
  }

  public MetricsTimer getRequestTimer() {
    return getTimer(Timers.REQUEST);
  }

  public MetricsTimer getCommandTimer(Command command) {
    // The tag value is the enum constant's name lowercased, so a constant named ABC_DEF is tagged
    // "abc_def".
    return getTimer(Timers.COMMAND, "type", command.name().toLowerCase());
  }

  public MetricsTimer getResponseTimer(EncodableMessage msg) {
    return getTimer(Timers.RESPONSE, "type", msg.getType());
  }

  /**
   * Tags are alternating key/value strings, and Micrometer rejects an odd count. The registry
   * returns the existing timer for the same name and tags, and the sample starts timing
   * immediately, so the timer should be created right before the measured work.
   */
  public MetricsTimer getTimer(String name, String... tags) {
    return new MicrometerTimer(registry.timer(name, tags), Timer.start(registry));
  }

  private Counter getDisconnectCounter(String reason) {
    return registry.counter("disconnect", "reason", reason);
  }

  private Counter getMacAuthCounter(String status) {
    return registry.counter("mac_auth", "status", status);
  }

  public PrometheusMeterRegistry getRegistry() {
    return registry;
  }

  private static final class Timers {
    private static final String REQUEST = "request";
    private static final String COMMAND = "command";
    private static final String RESPONSE = "response";
  }

  /**
   * Being AutoCloseable allows try-with-resources; close records the duration but discards the
   * returned value.
   */
  public interface MetricsTimer extends AutoCloseable {
    /**
     * @return elapsed time in microseconds
     */
    long stop();

    @Override
    default void close() {
      stop();
    }
  }

  private static final class MicrometerTimer implements MetricsTimer {
    private final Timer timer;
    private final Timer.Sample sample;

    private MicrometerTimer(Timer timer, Timer.Sample sample) {
      this.timer = timer;
      this.sample = sample;
    }

    @Override
    public long stop() {
      // Timer.Sample.stop records the sample and returns nanoseconds, and dividing by 1000 gives
      // microseconds; for example, 2,500,000 ns returns 2500.
      return sample.stop(timer) / 1000;
    }
  }
}
