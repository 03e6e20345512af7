/*
 * Builds time-bucketed counts of incoming events. The DAO returns rows, each holding a bucket
 * number, an event type and a count, for the requested filter and step. Rows are grouped by bucket
 * start time into one EventStatistics per bucket, and each row sets the counter for its own type.
 * The map is returned with an encoder that formats the Instant keys.
 */
package org.cyberix.softwlc.notification.service.handler;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyberix.softwlc.notification.database.jooq.IncomingEventsDao;
import org.cyberix.softwlc.notification.database.jooq.NgwDatabase;
import org.cyberix.softwlc.notification.event.EventFilter;
import org.cyberix.softwlc.notification.event.EventStatistics;
import org.cyberix.softwlc.notification.event.EventType;
import org.cyberix.softwlc.notification.event.GetEventIntervalStatsRequest;
import org.cyberix.softwlc.notification.event.IncomingEventFilter;
import org.cyberix.softwlc.notification.object.event.IntervalIncomingEventStats;
import org.cyberix.softwlc.notification.service.bean.AsyncHandler;
import org.cyberix.softwlc.notification.service.object.RequestContext;
import org.cyberix.softwlc.notification.stats.StatsResponse;
import org.cyberix.softwlc.notification.util.JsonUtils;
import org.json.JSONObject;

@AsyncHandler(request = "getEventIntervalStatistics")
public class GetEventIntervalStatsHandler
        extends SyncRequestHandler<GetEventIntervalStatsRequest, StatsResponse<Instant, EventStatistics>> {

    private final IncomingEventsDao incomingEventsDao;

    public GetEventIntervalStatsHandler(NgwDatabase database) {
        incomingEventsDao = database.getIncomingEventDao();
    }

    @Override
    protected StatsResponse<Instant, EventStatistics> process(RequestContext<GetEventIntervalStatsRequest, ?> context) {
        GetEventIntervalStatsRequest request = context.getRequest();
        EventFilter eventFilter = request.getFilter();
        Duration step = request.getStep();

        IncomingEventFilter incomingEventFilter = eventFilter.toIncomingEventFilter();

        List<IntervalIncomingEventStats> counters = incomingEventsDao.getIntervalStats(incomingEventFilter, step);

        Map<Instant, EventStatistics> statisticsMap = new HashMap<>();
        for (IntervalIncomingEventStats counter : counters) {
            // The bucket number is in units of the step, so multiplying by the step in seconds
            // gives the bucket start in epoch seconds; with a one-hour step (3600 s), bucket
            // 480000 maps to 1728000000. Only whole seconds of the step are used.
            Instant time = Instant.ofEpochSecond(counter.getTime() * step.getSeconds());
            EventStatistics eventStatistics = statisticsMap.get(time);
            // Rows for different types in the same bucket fill different fields of one shared
            // EventStatistics.
            if (eventStatistics == null) {
                eventStatistics = new EventStatistics();
            }
            counterToStatistics(counter, eventStatistics);
            statisticsMap.put(time, eventStatistics);
        }

        return new StatsResponse<>(statisticsMap, JsonUtils::encodeDateTime);
    }

    private void counterToStatistics(IntervalIncomingEventStats counter, EventStatistics eventStatistics) {
        int count = counter.getKeyCount();
        EventType eventType = counter.getEventType();

        // Counters are set, not added, so a second row with the same bucket and type replaces the
        // first; other event types leave the statistics unchanged.
        switch (eventType) {
            case SMS:
                eventStatistics.setSmsCount(count);
                break;
            case CALL:
                eventStatistics.setCallCount(count);
                break;
            case CALL_COMPLETION:
                eventStatistics.setCallCompletionCount(count);
                break;
        }
    }

    /**
     * The empty body means a cancel request has no effect on this handler.
     */
    @Override
    public void cancel(RequestContext<GetEventIntervalStatsRequest, StatsResponse<Instant, EventStatistics>> requestContext) {
    }

    @Override
    public GetEventIntervalStatsRequest getInstanceOfRequest(JSONObject jsonObject) {
        return new GetEventIntervalStatsRequest(jsonObject);
    }
}
