package org.cyberix.softwlc.notification.database.jooq.impl;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.function.Function;

import org.cyberix.softwlc.notification.stats.Domain;
import org.cyberix.softwlc.notification.stats.DomainFilter;
import org.jetbrains.annotations.NotNull;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.TableField;
import org.jooq.impl.DSL;

/**
 * Класс с некоторыми клиентскими реализациями разной функциональности
 */
final class DaoUtils {

    static final Function<Integer, RuntimeException> ERR_NOT_FOUND =
            id -> new EntityNotFoundException("No entity with the given identifier exists: " + id);

    /**
     * Получить условие, в зависимости от {@link DomainFilter}
     *
     * @param field  поле, для которого нужно сгенерировать условие
     * @param filter фильтр, по которому будет фильтроваться заявка
     * @return условие, в зависимости от {@code filter}
     */
    @NotNull
    static Condition getDomainCondition(@NotNull TableField<? extends org.jooq.Record, Domain> field, @NotNull DomainFilter filter) {
        boolean isNested = filter.isNested();
        Domain domain = filter.getDomain();
        String value = domain.value();
        // A nested filter on NO_DOMAIN, or on a value with no "/", drops the restriction entirely
        // and matches all rows.
        if (isNested && (Domain.NO_DOMAIN.equals(domain) || !value.contains("/"))) {
            return DSL.noCondition();
        }
        // Nested matching takes the domain itself plus every value starting with it and a "/", so
        // "a/b" matches "a/b/c" but not "a/bc".
        return isNested ?
                field.eq(domain).or(field.coerce(String.class).startsWith(value + "/")) : field.eq(domain);
    }

    @NotNull
    static LocalDateTime instantToDate(@NotNull Instant instant) {
        // Goes through the system default zone; dateToInstant is its inverse, and in a DST overlap
        // the two may not round-trip exactly.
        return LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
    }

    @NotNull
    static Instant dateToInstant(@NotNull LocalDateTime time) {
        return ZonedDateTime.of(time, ZoneId.systemDefault()).toInstant();
    }

    @NotNull
    static Field<LocalDateTime> unixTimestamp(Field<?> timestamp) {
        // unix_timestamp is emitted as raw SQL, so this only works on dialects that provide that
        // function.
        return DSL.field("unix_timestamp({0})", LocalDateTime.class, timestamp);
    }

    @NotNull
    static Field<String> concat(Field<?> field1, String delimiter, Field<?> field2) {
        return DSL.concat(field1, DSL.val(delimiter), field2);
    }

    /**
     * An update that touched zero rows is taken to mean that no entity has this id.
     */
    static void assertNotZero(int updateCount, int id) {
        if (updateCount == 0) {
            throw ERR_NOT_FOUND.apply(id);
        }
    }

    static void assertNotNull(Object object, String name) {
        if (object == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
    }

    private DaoUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
