/*
 * Requests event statistics as a time series split into buckets of the given interval and
 * restricted by an EventFilter. The parent holds both and serializes them, while createResponse
 * and createFilter tell it how to read the reply and the filter from JSON.
 */
package org.cyberix.softwlc.notification.event;

import java.time.Duration;
import java.time.Instant;

import javax.annotation.Nonnull;

import org.cyberix.softwlc.notification.stats.AbstractIntervalStatsRequest;
import org.cyberix.softwlc.notification.stats.StatsResponse;
import org.cyberix.softwlc.notification.util.JsonUtils;
import org.json.JSONObject;

/**
 * Запрос статистики по входящим событиям.
 */
public class GetEventIntervalStatsRequest extends AbstractIntervalStatsRequest<EventFilter, EventStatistics> {

    /**
     * Создать запрос статистики по входящим событиям.
     *
     * @param interval размер интервала для временного ряда.
     * @param filter   фильтр по статистике.
     */
    public GetEventIntervalStatsRequest(@Nonnull Duration interval, @Nonnull EventFilter filter) {
        super(interval, filter);
    }

    public GetEventIntervalStatsRequest(JSONObject json) {
        super(json);
    }

    @Override
    public StatsResponse<Instant, EventStatistics> createResponse(JSONObject json) {
        // Bucket keys are converted between their JSON form and Instant by the JsonUtils date-time
        // functions. Each bucket's counts are read by the EventStatistics JSON constructor.
        return new StatsResponse<>(json, JSONObject.class,
                JsonUtils::encodeDateTime,
                JsonUtils::decodeDateTime,
                EventStatistics::new);
    }

    @Override
    public JSONObject toJson() {
        return super.toJson();
    }

    @Override
    public EventFilter createFilter(JSONObject json) {
        return new EventFilter(json);
    }

}
