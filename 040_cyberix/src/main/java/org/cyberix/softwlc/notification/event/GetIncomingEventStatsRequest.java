/*
 * Requests event statistics grouped by a GroupByField, optionally narrowed by an EventFilter. The
 * parent holds both and handles the JSON, while this class supplies the filter decoder and the
 * reply reader.
 */
package org.cyberix.softwlc.notification.event;

import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.cyberix.softwlc.notification.stats.AbstractStatsRequest;
import org.cyberix.softwlc.notification.stats.GroupByField;
import org.cyberix.softwlc.notification.stats.StatsResponse;
import org.json.JSONObject;

/**
 * Запрос статистики по входящим событиям с группировкой
 */
public final class GetIncomingEventStatsRequest extends AbstractStatsRequest<EventFilter, EventStatistics> {

    public GetIncomingEventStatsRequest(@Nonnull GroupByField groupBy, @Nullable EventFilter filter) {
        super(groupBy, filter);
    }

    public GetIncomingEventStatsRequest(JSONObject json) {
        super(json);
    }

    @Override
    public StatsResponse<String, EventStatistics> createResponse(JSONObject json) {
        // Group keys are plain strings, so identity functions serve as both encoder and decoder.
        // Each group's counts are parsed by the EventStatistics JSON constructor.
        return new StatsResponse<>(
                json,
                String.class,
                Function.identity(),
                Function.identity(),
                EventStatistics::new
        );
    }

    @Override
    protected EventFilter createFilter(JSONObject json) {
        return new EventFilter(json);
    }
}
