/*
 * Requests SMS statistics bucketed by a time step. The parent stores step and filter and handles
 * their JSON, while this class fixes how the filter is decoded and how the reply's keys and values
 * are read.
 */
package org.cyberix.softwlc.notification.sms;

import java.time.Duration;
import java.time.Instant;

import javax.annotation.Nonnull;

import org.cyberix.softwlc.notification.stats.AbstractIntervalStatsRequest;
import org.cyberix.softwlc.notification.stats.StatsResponse;
import org.cyberix.softwlc.notification.util.JsonUtils;
import org.json.JSONObject;

/**
 * SMS statistics as a time series with the given step.
 */
public class GetSmsIntervalStatsRequest extends AbstractIntervalStatsRequest<SmsFilter, SmsStatistics> {

    public GetSmsIntervalStatsRequest(@Nonnull Duration step, @Nonnull SmsFilter filter) {
        super(step, filter);
    }

    public GetSmsIntervalStatsRequest(JSONObject json) {
        super(json);
    }

    @Override
    public StatsResponse<Instant, SmsStatistics> createResponse(JSONObject json) {
        // Keys of the reply are date-times, converted by JsonUtils in both directions, and each
        // value becomes an SmsStatistics.
        return new StatsResponse<>(json, JSONObject.class, JsonUtils::encodeDateTime,
                JsonUtils::decodeDateTime, SmsStatistics::new);
    }

    @Override
    public SmsFilter createFilter(JSONObject json) {
        // Called by the parent's JSON constructor to decode the "filter" object.
        return new SmsFilter(json);
    }
}
