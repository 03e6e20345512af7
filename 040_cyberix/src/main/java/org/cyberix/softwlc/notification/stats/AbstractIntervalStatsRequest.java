package org.cyberix.softwlc.notification.stats;

import java.time.Duration;
import java.time.Instant;

import javax.annotation.Nonnull;

import org.cyberix.softwlc.notification.api.AbstractRequest;
import org.cyberix.softwlc.notification.api.Message;
import org.cyberix.softwlc.notification.util.JsonUtils;
import org.json.JSONObject;

/**
 * Abstract time-series statistics request: one entry per interval of the given step.
 *
 * @param <F> filter type
 * @param <M> stats entity type
 */
public abstract class AbstractIntervalStatsRequest<F extends ItemFilter, M extends Message>
        extends AbstractRequest<StatsResponse<Instant, M>> {

    private static final String STEP = "step";
    private static final String FILTER = "filter";

    private final Duration step;
    private final F filter;

    public AbstractIntervalStatsRequest(@Nonnull Duration step, @Nonnull F filter) {
        this.step = step;
        this.filter = filter;
    }

    /**
     * "step" is required and counts milliseconds; as in AbstractStatsRequest, a missing "filter"
     * leaves it null.
     */
    public AbstractIntervalStatsRequest(JSONObject json) {
        this.step = Duration.ofMillis(json.getLong(STEP));
        this.filter = JsonUtils.decode(json, FILTER, this::createFilter);
    }

    @Override
    public JSONObject toJson() {
        return super.toJson()
                .put(STEP, step.toMillis())
                .put(FILTER, JsonUtils.encode(filter));
    }

    public abstract F createFilter(JSONObject json);

    public Duration getStep() {
        return step;
    }

    public F getFilter() {
        return filter;
    }
}
