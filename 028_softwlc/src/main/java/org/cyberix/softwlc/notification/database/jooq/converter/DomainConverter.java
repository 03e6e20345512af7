/*
 * Maps a database string column to a Domain and back for jOOQ. It wraps the string with new Domain
 * and unwraps it with value(), and null stays null in both directions, so an empty column
 * round-trips as null.
 */
package org.cyberix.softwlc.notification.database.jooq.converter;

import org.cyberix.softwlc.notification.stats.Domain;
import org.jetbrains.annotations.NotNull;
import org.jooq.Converter;

/**
 * Конвертер из строки в объект {@link Domain} и наоборот
 */
public class DomainConverter implements Converter<String, Domain> {

    @Override
    public Domain from(String nameDomain) {
        return nameDomain == null ? null : new Domain(nameDomain);
    }

    @Override
    public String to(Domain domain) {
        return domain == null ? null : domain.value();
    }

    @NotNull
    @Override
    public Class<String> fromType() {
        return String.class;
    }

    @NotNull
    @Override
    public Class<Domain> toType() {
        return Domain.class;
    }
}
