/*
 * Storage contract for emails: insert one or a batch, count all or by filter, fetch a page by
 * query, and delete by age through Cleanable.
 */
package org.cyberix.softwlc.notification.database.jooq;

import java.time.Instant;
import java.util.List;

import org.cyberix.softwlc.notification.mail.EmailFilter;
import org.cyberix.softwlc.notification.object.email.Email;
import org.cyberix.softwlc.notification.object.email.EmailQuery;
import org.jetbrains.annotations.NotNull;

public interface EmailsDao extends Cleanable {
    @NotNull
    Email create(@NotNull Email email);

    void create(@NotNull List<Email> email);

    int count();

    int count(@NotNull EmailFilter email);

    @NotNull
    List<Email> find(@NotNull EmailQuery query);

    @Override
    int delete(Instant before, int limit);
}
