/*
 * Computes SMS statistics for portal code messages grouped by a field the client chooses. The
 * group-by field is mapped to a message column through its alias, and the DAO returns counter rows
 * per group value. Rows with the same value are merged into one SmsStatistics, and map keys are
 * used unchanged in the response.
 */
package org.cyberix.softwlc.notification.service.handler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.cyberix.softwlc.notification.GroupedMessageStats;
import org.cyberix.softwlc.notification.database.jooq.MessagesDao;
import org.cyberix.softwlc.notification.database.jooq.NgwDatabase;
import org.cyberix.softwlc.notification.object.message.MessageColumn;
import org.cyberix.softwlc.notification.service.object.RequestContext;
import org.cyberix.softwlc.notification.service.tools.StatisticsHelper;
import org.cyberix.softwlc.notification.sms.GetSmsStatsRequest;
import org.cyberix.softwlc.notification.sms.MessageFilter;
import org.cyberix.softwlc.notification.sms.SmsFilter;
import org.cyberix.softwlc.notification.sms.SmsStatistics;
import org.cyberix.softwlc.notification.stats.GroupByField;
import org.cyberix.softwlc.notification.stats.StatsResponse;
import org.springframework.stereotype.Component;

@Component
public final class SmsStatsHandler
    extends SyncRequestHandler<GetSmsStatsRequest, StatsResponse<String, SmsStatistics>> {

  private final MessagesDao messagesDao;

  public SmsStatsHandler(NgwDatabase database) {
    messagesDao = database.getMessagesDao();
  }

  @Override
  protected StatsResponse<String, SmsStatistics> process(
      RequestContext<GetSmsStatsRequest, ?> context) {
    GetSmsStatsRequest request = context.getRequest();
    SmsFilter smsFilter = request.getFilter();
    GroupByField groupByfield = request.getGroupByField();
    // The mapping from request field to database column goes through the field's alias string.
    MessageColumn groupByColumn = MessageColumn.byAlias(groupByfield.getAlias());

    MessageFilter messageFilter = smsFilter.toMessageFilter();
    // As in the interval statistics, the client's type is replaced so only portal_code messages
    // count.
    messageFilter.setType("portal_code");

    List<GroupedMessageStats> counters = messagesDao.getGroupedStats(messageFilter, groupByColumn);

    Map<String, SmsStatistics> stats = new HashMap<>();

    for (GroupedMessageStats counter : counters) {
      String key = counter.getGroupField();
      SmsStatistics statsItem;

      // A group value can appear in several rows, so the first row creates the entry and later
      // rows add to the same object.
      if (stats.containsKey(key)) {
        statsItem = stats.get(key);
      } else {
        statsItem = new SmsStatistics();
        stats.put(key, statsItem);
      }

      StatisticsHelper.counterToStatistics(counter, statsItem);
    }

    return new StatsResponse<>(stats, Function.identity());
  }
}
