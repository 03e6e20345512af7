/*
 * Base for the jOOQ DAOs that turns the filter fields shared by all stats filters into one SQL
 * condition. Each subclass names its own time, domain, geo domain and SSID columns through the
 * abstract getters, and getCondition combines them with AND. Subclasses add their own terms to the
 * returned condition.
 */
package org.cyberix.softwlc.notification.database.jooq.impl;

import java.time.Instant;
import java.time.LocalDateTime;

import org.apache.commons.lang3.ObjectUtils;
import org.cyberix.softwlc.notification.AbstractFilter;
import org.cyberix.softwlc.notification.stats.DomainFilter;
import org.jetbrains.annotations.NotNull;
import org.jooq.Condition;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.TableRecord;
import org.jooq.impl.DSL;

public abstract class AbstractDao<R extends TableRecord<R>, T extends Table<R>> {
    protected abstract TableField<R, LocalDateTime> getTimeField();

    protected abstract TableField<R, String> getDomainField();

    protected abstract TableField<R, String> getGeoDomainField();

    protected abstract TableField<R, String> getSsidField();

    /**
     * Each filter field that is set adds one AND term; with an empty filter the result is
     * noCondition, which matches every row.
     */
    @NotNull
    protected Condition getCondition(AbstractFilter filter) {
        Instant timeStart = filter.getTimeStart();
        Instant timeEnd = filter.getTimeEnd();
        DomainFilter domain = filter.getDomain();
        DomainFilter geoDomain = filter.getGeoDomain();
        String ssid = filter.getSsid();
        Condition condition = DSL.noCondition();
        // The time range applies only if both bounds are set; with just one bound there is no time
        // restriction. BETWEEN includes both ends, and bounds are read as UTC.
        if (ObjectUtils.allNotNull(timeStart, timeEnd)) {
            LocalDateTime dateStart = DaoUtils.instantToDate(filter.getTimeStart());
            LocalDateTime dateEnd = DaoUtils.instantToDate(filter.getTimeEnd());
            condition = condition.and(getTimeField().between(dateStart, dateEnd));
        }
        if (domain != null) {
            condition = condition.and(DaoUtils.getDomainCondition(getDomainField(), domain));
        }
        if (geoDomain != null) {
            condition = condition.and(DaoUtils.getDomainCondition(getGeoDomainField(), geoDomain));
        }
        if (ssid != null) {
            // SSID is used as a LIKE pattern, so % and _ in it act as wildcards.
            condition = condition.and(getSsidField().like(ssid));
        }
        return condition;
    }
}
