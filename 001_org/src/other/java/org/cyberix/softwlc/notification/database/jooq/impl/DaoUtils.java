/*
 * Static helpers for the DAOs: domain filter conditions, conversion between Instant and UTC
 * LocalDateTime, and small SQL expression builders.
 */
package org.cyberix.softwlc.notification.database.jooq.impl;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.cyberix.softwlc.notification.stats.Domain;
import org.cyberix.softwlc.notification.stats.DomainFilter;
import org.jetbrains.annotations.NotNull;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.TableField;
import org.jooq.impl.DSL;

final class DaoUtils {
    @NotNull
    static Condition getDomainCondition(@NotNull TableField<? extends Record, String> field,
                                        @NotNull DomainFilter filter) {
        boolean isNested = filter.isNested();
        Domain domain = filter.getDomain();
        String value = domain.value();
        // A nested filter on NO_DOMAIN or on a value without a dot places no restriction at all.
        if (isNested && (Domain.NO_DOMAIN.equals(domain) || !value.contains("."))) {
            return DSL.noCondition();
        }
        // Nested matching takes the domain and anything below it: value "a.b" matches "a.b" and
        // "a.b/c" but not "a.bc". Non-nested needs an exact match.
        return isNested
                ? field.eq(value).or(field.startsWith(value + "/"))
                : field.eq(value);
    }

    @NotNull
    static LocalDateTime instantToDate(@NotNull Instant instant) {
        // Stored times are treated as UTC, so both directions use ZoneOffset.UTC to round-trip
        // without shifting.
        return LocalDateTime.ofInstant(instant, ZoneOffset.UTC);
    }

    @NotNull
    static Instant dateToInstant(@NotNull LocalDateTime time) {
        return time.toInstant(ZoneOffset.UTC);
    }

    @NotNull
    static Field<LocalDateTime> unixTimestamp(Field<?> timestamp) {
        // Emits a raw unix_timestamp call into the SQL text, so the database dialect must provide
        // that function.
        return DSL.field("unix_timestamp({0})", LocalDateTime.class, timestamp);
    }

    @NotNull
    static Field<String> concat(Field<?> field1, String delimiter, Field<?> field2) {
        return DSL.concat(field1, DSL.val(delimiter), field2);
    }

    /**
     * Throws even when reached through reflection, so no instance can exist.
     */
    private DaoUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
