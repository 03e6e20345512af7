/*
 * Base for statistics requests that pair a grouping field with an optional filter, whose concrete
 * type the subclass picks, and write both to JSON. The JSON constructor rebuilds the filter
 * through the subclass's createFilter.
 */
package org.cyberix.softwlc.notification.stats;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.cyberix.softwlc.notification.api.AbstractRequest;
import org.cyberix.softwlc.notification.api.Message;
import org.cyberix.softwlc.notification.util.JsonUtils;
import org.json.JSONObject;

/**
 * Abstract statistics request.
 *
 * @param <F> filter type
 * @param <M> stats entity type
 */
public abstract class AbstractStatsRequest<F extends ItemFilter, M extends Message>
        extends AbstractRequest<StatsResponse<String, M>> {

    private static final String GROUP_BY = "groupBy";
    private static final String FILTER = "filter";

    private final GroupByField groupByField;
    private final F filter;

    public AbstractStatsRequest(@Nonnull GroupByField groupByField, @Nullable F filter) {
        // An SSID filter is refused when grouping by SSID or DOMAIN. For example, grouping by SSID
        // with a filter holding an SSID throws, while grouping by PORTAL with the same filter is
        // accepted.
        if (filter != null
                && (groupByField.equals(GroupByField.SSID) || groupByField.equals(GroupByField.DOMAIN))
                && filter.getSsid() != null) {
            throw new IllegalArgumentException("Can`t filter by SSID if grouped by SSID or domain.");
        }

        this.filter = filter;
        this.groupByField = groupByField;
    }

    public AbstractStatsRequest(JSONObject json) {
        // A missing "filter" key gives a null filter. createFilter runs inside this constructor,
        // before subclass fields are initialized. The SSID check above is not applied on this
        // path.
        this.filter = JsonUtils.decode(json, FILTER, this::createFilter);
        // getEnum throws when "groupBy" is missing or names no constant.
        this.groupByField = json.getEnum(GroupByField.class, GROUP_BY);
    }

    @Override
    public JSONObject toJson() {
        return super.toJson()
                .put(FILTER, JsonUtils.encode(filter))
                .put(GROUP_BY, groupByField);
    }

    protected abstract F createFilter(JSONObject json);

    public F getFilter() {
        return filter;
    }

    public GroupByField getGroupByField() {
        return groupByField;
    }

}
