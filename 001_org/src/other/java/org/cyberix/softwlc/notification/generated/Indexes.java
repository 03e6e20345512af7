/*
 * Declares jOOQ metadata for six non-unique indexes on the emails, files, incoming_events and
 * messages tables, each a static constant built by Internal.createIndex from a name, its table and
 * an ordered array of columns. The trailing false marks each one as non-unique, so rows may repeat
 * the indexed values.
 */
package org.cyberix.softwlc.notification.generated;

import org.cyberix.softwlc.notification.generated.tables.Emails;
import org.cyberix.softwlc.notification.generated.tables.Files;
import org.cyberix.softwlc.notification.generated.tables.IncomingEvents;
import org.cyberix.softwlc.notification.generated.tables.Messages;
import org.jooq.Index;
import org.jooq.OrderField;
import org.jooq.impl.DSL;
import org.jooq.impl.Internal;

/**
 * A class modelling indexes of tables of the <code>PUBLIC</code> schema.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class Indexes {

    // -------------------------------------------------------------------------
    // INDEX definitions
    // -------------------------------------------------------------------------

    public static final Index EMAILS_BY_CREATED = Internal.createIndex(DSL.name("emails_by_created"), Emails.EMAILS, new OrderField[] { Emails.EMAILS.CREATED }, false);
    // A second single-column index on emails, kept apart from EMAILS_BY_CREATED so it can serve
    // lookups by domain.
    public static final Index EMAILS_BY_DOMAIN = Internal.createIndex(DSL.name("emails_by_domain"), Emails.EMAILS, new OrderField[] { Emails.EMAILS.DOMAIN }, false);
    public static final Index FILES_BY_CREATED = Internal.createIndex(DSL.name("files_by_created"), Files.FILES, new OrderField[] { Files.FILES.CREATED }, false);
    // Lets incoming events be looked up by domain.
    public static final Index INCOMING_EVENTS_BY_DOMAIN = Internal.createIndex(DSL.name("incoming_events_by_domain"), IncomingEvents.INCOMING_EVENTS, new OrderField[] { IncomingEvents.INCOMING_EVENTS.DOMAIN }, false);
    // Lets incoming events be ordered or ranged by TIME_UPDATED.
    public static final Index INCOMING_EVENTS_BY_TIME_UPDATED = Internal.createIndex(DSL.name("incoming_events_by_time_updated"), IncomingEvents.INCOMING_EVENTS, new OrderField[] { IncomingEvents.INCOMING_EVENTS.TIME_UPDATED }, false);
    // The array order is the key order, DOMAIN then TIME_SENT, so this index serves a domain
    // lookup alone or a domain plus a time range, but not a time range alone.
    public static final Index MESSAGES_BY_DOMAIN_AND_TIME = Internal.createIndex(DSL.name("messages_by_domain_and_time"), Messages.MESSAGES, new OrderField[] { Messages.MESSAGES.DOMAIN, Messages.MESSAGES.TIME_SENT }, false);
}
