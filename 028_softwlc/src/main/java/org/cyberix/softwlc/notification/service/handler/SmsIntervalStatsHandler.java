/*
 * Answers a request for SMS statistics over time. It converts the request's SmsFilter into a
 * MessageFilter limited to the "portal_code" message type and asks MessagesDao for counters
 * grouped by the requested step. It then folds each counter into an SmsStatistics entry keyed by
 * the start instant of its interval. The map is returned in a StatsResponse whose keys are encoded
 * with JsonUtils::encodeDateTime.
 */
package org.cyberix.softwlc.notification.service.handler;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyberix.softwlc.notification.IntervalMessageStats;
import org.cyberix.softwlc.notification.database.jooq.MessagesDao;
import org.cyberix.softwlc.notification.database.jooq.NgwDatabase;
import org.cyberix.softwlc.notification.service.bean.AsyncHandler;
import org.cyberix.softwlc.notification.service.object.RequestContext;
import org.cyberix.softwlc.notification.service.tools.StatisticsHelper;
import org.cyberix.softwlc.notification.sms.GetSmsIntervalStatsRequest;
import org.cyberix.softwlc.notification.sms.MessageFilter;
import org.cyberix.softwlc.notification.sms.SmsFilter;
import org.cyberix.softwlc.notification.sms.SmsStatistics;
import org.cyberix.softwlc.notification.stats.StatsResponse;
import org.cyberix.softwlc.notification.util.JsonUtils;
import org.json.JSONObject;

/**
 * Sms Interval Statistics Request Handler
 */
@AsyncHandler(request = "getSmsIntervalStatistics")
public final class SmsIntervalStatsHandler extends SyncRequestHandler<GetSmsIntervalStatsRequest,
        StatsResponse<Instant, SmsStatistics>> {
  private final MessagesDao messagesDao;

  public SmsIntervalStatsHandler(final NgwDatabase database) {
    messagesDao = database.getMessagesDao();
  }

  @Override
  protected StatsResponse<Instant, SmsStatistics> process(
      final RequestContext<GetSmsIntervalStatsRequest, ?> context) {
    final GetSmsIntervalStatsRequest request = context.getRequest();
    final SmsFilter smsFilter = request.getFilter();
    final Duration step = request.getStep();
    final Map<Instant, SmsStatistics> statisticsMap = new HashMap<>();
    final MessageFilter messageFilter = smsFilter.toMessageFilter();
    // Overrides any type in the incoming filter, so only "portal_code" messages are counted.
    messageFilter.setType("portal_code");
    final List<IntervalMessageStats> counters = messagesDao.getByInterval(messageFilter, step);

    for (IntervalMessageStats counter : counters) {
      // getTime is an interval index, and multiplying by the step in seconds gives epoch seconds.
      // For example, index 4800 with a 300-second step gives 1,440,000 s. Duration.getSeconds
      // drops sub-second parts, so a step under one second yields 0 and every counter lands on the
      // epoch.
      final Instant time = Instant.ofEpochSecond(counter.getTime() * step.getSeconds());
      // Counters with the same interval are merged into the same SmsStatistics object rather than
      // overwriting each other.
      SmsStatistics statistics = statisticsMap.get(time);
      if (statistics == null) {
        statistics = new SmsStatistics();
      }
      StatisticsHelper.counterToStatistics(counter, statistics);
      statisticsMap.put(time, statistics);
    }

    return new StatsResponse<>(statisticsMap, JsonUtils::encodeDateTime);
  }

  /**
   * Processing finishes synchronously inside process, so there is nothing to stop.
   */
  @Override
  public void cancel(
      final RequestContext<GetSmsIntervalStatsRequest, StatsResponse<Instant, SmsStatistics>> requestContext) {
    // do nothing
  }

  @Override
  public GetSmsIntervalStatsRequest getInstanceOfRequest(final JSONObject request) {
    return new GetSmsIntervalStatsRequest(request);
  }
}
