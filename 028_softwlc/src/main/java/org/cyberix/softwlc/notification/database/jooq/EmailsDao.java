/*
 * Storage contract for emails, covering single and batch creation, counts with and without a
 * filter, and queries. It also inherits age-based deletion and table optimization from Cleanable.
 */
package org.cyberix.softwlc.notification.database.jooq;

import java.util.List;

import org.cyberix.softwlc.notification.mail.EmailFilter;
import org.cyberix.softwlc.notification.object.email.Email;
import org.cyberix.softwlc.notification.object.email.EmailQuery;
import org.jetbrains.annotations.NotNull;

public interface EmailsDao extends Cleanable {

    @NotNull
    Email create(@NotNull Email email);

    void create(@NotNull List<Email> emails);

    int count();

    int count(@NotNull EmailFilter filter);

    @NotNull
    List<Email> find(@NotNull EmailQuery query);
}
