/*
 * Builds per-time-bucket SMS statistics for portal code messages that match the request filter.
 * The DAO returns counter rows grouped by bucket number for the given step. Each row is folded
 * into the SmsStatistics for the instant where its bucket starts, and the map is returned with
 * keys encoded as date-time strings.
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
import org.cyberix.softwlc.notification.service.object.RequestContext;
import org.cyberix.softwlc.notification.service.tools.StatisticsHelper;
import org.cyberix.softwlc.notification.sms.GetSmsIntervalStatsRequest;
import org.cyberix.softwlc.notification.sms.MessageFilter;
import org.cyberix.softwlc.notification.sms.SmsFilter;
import org.cyberix.softwlc.notification.sms.SmsStatistics;
import org.cyberix.softwlc.notification.stats.StatsResponse;
import org.cyberix.softwlc.notification.util.JsonUtils;
import org.springframework.stereotype.Component;

@Component
public final class SmsIntervalStatsHandler extends
    SyncRequestHandler<GetSmsIntervalStatsRequest, StatsResponse<Instant, SmsStatistics>> {

  private final MessagesDao messagesDao;

  public SmsIntervalStatsHandler(NgwDatabase database) {
    messagesDao = database.getMessagesDao();
  }

  @Override
  protected StatsResponse<Instant, SmsStatistics> process(
      RequestContext<GetSmsIntervalStatsRequest, ?> context) {
    GetSmsIntervalStatsRequest request = context.getRequest();
    SmsFilter smsFilter = request.getFilter();
    Duration step = request.getStep();

    Map<Instant, SmsStatistics> statisticsMap = new HashMap<>();

    MessageFilter messageFilter = smsFilter.toMessageFilter();
    // Overrides any type in the client filter, so only portal_code messages are counted.
    messageFilter.setType("portal_code");

    List<IntervalMessageStats> counters = messagesDao.getIntervalStats(messageFilter, step);

    for (IntervalMessageStats counter : counters) {
      // Bucket number times step length in seconds gives the bucket start as epoch seconds: with a
      // one-hour step, bucket 5 maps to 18000 seconds after the epoch. getSeconds drops any
      // fractional part of the step.
      Instant time = Instant.ofEpochSecond(counter.getTime() * step.getSeconds());

      // Several rows can share a bucket, so they accumulate into one statistics object.
      SmsStatistics statistics = statisticsMap.get(time);
      if (statistics == null) {
        statistics = new SmsStatistics();
      }
      StatisticsHelper.counterToStatistics(counter, statistics);

      statisticsMap.put(time, statistics);
    }

    return new StatsResponse<>(statisticsMap, JsonUtils::encodeDateTime);
  }

  @Override
  public void cancel(
      RequestContext<GetSmsIntervalStatsRequest, StatsResponse<Instant, SmsStatistics>>
          requestContext) {}
}
