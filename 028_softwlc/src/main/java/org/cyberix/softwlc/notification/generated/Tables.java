package org.cyberix.softwlc.notification.generated;

import org.cyberix.softwlc.notification.generated.tables.Emails;
import org.cyberix.softwlc.notification.generated.tables.FileChunks;
import org.cyberix.softwlc.notification.generated.tables.Files;
import org.cyberix.softwlc.notification.generated.tables.IncomingEvents;
import org.cyberix.softwlc.notification.generated.tables.Messages;

/**
 * Convenience access to all tables in PUBLIC
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class Tables {

    /**
     * The table <code>PUBLIC.emails</code>.
     */
    public static final Emails EMAILS = Emails.EMAILS;

    /**
     * The table <code>PUBLIC.file_chunks</code>.
     */
    public static final FileChunks FILE_CHUNKS = FileChunks.FILE_CHUNKS;

    /**
     * The table <code>PUBLIC.files</code>.
     */
    public static final Files FILES = Files.FILES;

    /**
     * The table <code>PUBLIC.incoming_events</code>.
     */
    public static final IncomingEvents INCOMING_EVENTS = IncomingEvents.INCOMING_EVENTS;

    /**
     * The table <code>PUBLIC.messages</code>.
     */
    public static final Messages MESSAGES = Messages.MESSAGES;
}
