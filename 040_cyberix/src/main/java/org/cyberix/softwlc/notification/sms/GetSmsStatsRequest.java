/*
 * Requests SMS statistics grouped by a chosen field. The parent handles the grouping field and
 * filter, and this class supplies the SmsFilter decoder and the reply decoder.
 */
package org.cyberix.softwlc.notification.sms;

import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.cyberix.softwlc.notification.stats.AbstractStatsRequest;
import org.cyberix.softwlc.notification.stats.GroupByField;
import org.cyberix.softwlc.notification.stats.StatsResponse;
import org.json.JSONObject;

/**
 * SMS statistics grouped by a field.
 */
public final class GetSmsStatsRequest extends AbstractStatsRequest<SmsFilter, SmsStatistics> {

    /**
     * The filter is marked nullable here, while the interval request marks it non-null.
     */
    public GetSmsStatsRequest(@Nonnull GroupByField groupBy, @Nullable SmsFilter filter) {
        super(groupBy, filter);
    }

    public GetSmsStatsRequest(JSONObject json) {
        super(json);
    }

    @Override
    public StatsResponse<String, SmsStatistics> createResponse(JSONObject json) {
        // Group keys stay plain strings, passed through unchanged both ways; each value becomes an
        // SmsStatistics.
        return new StatsResponse<>(json, String.class, Function.identity(), Function.identity(),
                SmsStatistics::new);
    }

    @Override
    protected SmsFilter createFilter(JSONObject json) {
        return new SmsFilter(json);
    }
}
