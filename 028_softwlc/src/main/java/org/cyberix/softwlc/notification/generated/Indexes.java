/*
 * Declares jOOQ index metadata for the messages, emails, files and incoming_events tables. Each
 * entry is built by Internal.createIndex from four things: an index name, the owning table's
 * static reference instance, the indexed columns in key order, and a uniqueness flag, which is
 * false for every entry here. Table classes such as Messages and IncomingEvents return these
 * constants from getIndexes, and reading any constant here initializes the table classes it names.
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

public class Indexes {

    /**
     * The final false marks the index as non-unique. The constant only describes a database index
     * to jOOQ and creates nothing by itself.
     */
    public static final Index DOMAIN_IDX = Internal.createIndex(DSL.name("domain_idx"), Messages.MESSAGES, new OrderField[] { Messages.MESSAGES.DOMAIN }, false);
    public static final Index EMAILS_BY_CREATED = Internal.createIndex(DSL.name("emails_by_created"), Emails.EMAILS, new OrderField[] { Emails.EMAILS.CREATED }, false);
    public static final Index EMAILS_BY_DOMAIN = Internal.createIndex(DSL.name("emails_by_domain"), Emails.EMAILS, new OrderField[] { Emails.EMAILS.DOMAIN }, false);
    public static final Index FILES_BY_CREATED = Internal.createIndex(DSL.name("files_by_created"), Files.FILES, new OrderField[] { Files.FILES.CREATED }, false);
    public static final Index INCOMING_EVENTS_BY_DOMAIN = Internal.createIndex(DSL.name("incoming_events_by_domain"), IncomingEvents.INCOMING_EVENTS, new OrderField[] { IncomingEvents.INCOMING_EVENTS.DOMAIN }, false);
    public static final Index INCOMING_EVENTS_BY_TIME_UPDATED = Internal.createIndex(DSL.name("incoming_events_by_time_updated"), IncomingEvents.INCOMING_EVENTS, new OrderField[] { IncomingEvents.INCOMING_EVENTS.TIME_UPDATED }, false);
    /**
     * Column order in the array is the key order: message_id leads, then phone.
     */
    public static final Index MESSAGES_BY_MID_AND_PHONE = Internal.createIndex(DSL.name("messages_by_mid_and_phone"), Messages.MESSAGES, new OrderField[] { Messages.MESSAGES.MESSAGE_ID, Messages.MESSAGES.PHONE }, false);
    /**
     * Three-column key ordered time_sent, domain, status; reordering the array changes the index
     * being described.
     */
    public static final Index MESSAGES_BY_TIME_SENT_DOMAIN_STATUS = Internal.createIndex(DSL.name("messages_by_time_sent_domain_status"), Messages.MESSAGES, new OrderField[] { Messages.MESSAGES.TIME_SENT, Messages.MESSAGES.DOMAIN, Messages.MESSAGES.STATUS }, false);
    public static final Index SSID_TYPE_IDX = Internal.createIndex(DSL.name("ssid_type_idx"), Messages.MESSAGES, new OrderField[] { Messages.MESSAGES.SSID, Messages.MESSAGES.TYPE }, false);
    public static final Index STATUS_PHONE_IDX = Internal.createIndex(DSL.name("status_phone_idx"), Messages.MESSAGES, new OrderField[] { Messages.MESSAGES.STATUS, Messages.MESSAGES.PHONE }, false);
    public static final Index TYPE_IDX = Internal.createIndex(DSL.name("type_idx"), Messages.MESSAGES, new OrderField[] { Messages.MESSAGES.TYPE }, false);
}
