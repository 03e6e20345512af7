/*
 * Builds SMS statistics grouped by a requested column. The request's group-by alias is resolved to
 * a MessageColumn, and the SmsFilter is converted to a MessageFilter with its type pinned to
 * "portal_code". MessagesDao then returns grouped counter rows. Rows are folded into one
 * SmsStatistics per group value through StatisticsHelper, and the map is returned with an identity
 * key mapper.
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
import org.cyberix.softwlc.notification.service.bean.AsyncHandler;
import org.cyberix.softwlc.notification.service.object.RequestContext;
import org.cyberix.softwlc.notification.service.tools.StatisticsHelper;
import org.cyberix.softwlc.notification.sms.GetSmsStatsRequest;
import org.cyberix.softwlc.notification.sms.MessageFilter;
import org.cyberix.softwlc.notification.sms.SmsFilter;
import org.cyberix.softwlc.notification.sms.SmsStatistics;
import org.cyberix.softwlc.notification.stats.GroupByField;
import org.cyberix.softwlc.notification.stats.StatsResponse;
import org.json.JSONObject;

@AsyncHandler(request = "getSmsStatistics")
public final class GetSmsStatsHandler
        extends SyncRequestHandler<GetSmsStatsRequest, StatsResponse<String, SmsStatistics>> {

    /**
     * Obtained once from NgwDatabase and reused for every request.
     */
    private final MessagesDao messagesDao;

    public GetSmsStatsHandler(NgwDatabase database) {
        messagesDao = database.getMessagesDao();
    }

    @Override
    protected StatsResponse<String, SmsStatistics> process(RequestContext<GetSmsStatsRequest, ?> context) {
        GetSmsStatsRequest request = context.getRequest();

        SmsFilter smsFilter = request.getFilter();
        GroupByField groupByfield = request.getGroupByField();
        // The alias sent in the request has to match a MessageColumn alias for the grouping to
        // resolve.
        MessageColumn groupByColumn = MessageColumn.byAlias(groupByfield.getAlias());

        MessageFilter messageFilter = smsFilter.toMessageFilter();
        // Set unconditionally, replacing any type the converted filter held, so a caller cannot
        // widen or change the message type counted.
        messageFilter.setType("portal_code");

        List<GroupedMessageStats> counters = messagesDao.getByGroup(messageFilter, groupByColumn);

        Map<String, SmsStatistics> stats = new HashMap<>();
        // Several rows may share a group value. For example, two rows keyed "a" yield a single map
        // entry that is passed to the helper twice, once per row.
        for (GroupedMessageStats counter : counters) {
            String key = counter.getGroupField();
            SmsStatistics statsItem;
            if (stats.containsKey(key)) {
                statsItem = stats.get(key);
            } else {
                statsItem = new SmsStatistics();
                stats.put(key, statsItem);
            }

            StatisticsHelper.counterToStatistics(counter, statsItem);
        }

        // Keys are supplied with an identity mapper, so the group values from the DAO are used as
        // they are.
        return new StatsResponse<>(stats, Function.identity());
    }

    @Override
    public GetSmsStatsRequest getInstanceOfRequest(JSONObject jsonObject) {
        return new GetSmsStatsRequest(jsonObject);
    }
}
