/*
 * Declares jOOQ metadata for one unique key on each of the five tables and a single foreign key
 * from file_chunks to files. Static fields initialise in textual order, so the unique keys are
 * built first and Keys.CONSTRAINT_5 already holds its value when the foreign key at the end reads
 * it. If that field were moved below the foreign key, the qualified reference would still compile
 * but would read null.
 */
package org.cyberix.softwlc.notification.generated;

import org.cyberix.softwlc.notification.generated.tables.Emails;
import org.cyberix.softwlc.notification.generated.tables.FileChunks;
import org.cyberix.softwlc.notification.generated.tables.Files;
import org.cyberix.softwlc.notification.generated.tables.IncomingEvents;
import org.cyberix.softwlc.notification.generated.tables.Messages;
import org.cyberix.softwlc.notification.generated.tables.records.EmailsRecord;
import org.cyberix.softwlc.notification.generated.tables.records.FileChunksRecord;
import org.cyberix.softwlc.notification.generated.tables.records.FilesRecord;
import org.cyberix.softwlc.notification.generated.tables.records.IncomingEventsRecord;
import org.cyberix.softwlc.notification.generated.tables.records.MessagesRecord;
import org.jooq.ForeignKey;
import org.jooq.TableField;
import org.jooq.UniqueKey;
import org.jooq.impl.DSL;
import org.jooq.impl.Internal;

/**
 * A class modelling foreign key relationships and constraints of tables of 
 * the <code>PUBLIC</code> schema.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class Keys {

    // -------------------------------------------------------------------------
    // UNIQUE and PRIMARY KEY definitions
    // -------------------------------------------------------------------------

    public static final UniqueKey<EmailsRecord> CONSTRAINT_B = Internal.createUniqueKey(Emails.EMAILS, DSL.name("CONSTRAINT_B"), new TableField[] { Emails.EMAILS.ID }, true);
    // Composite key on RESOURCE_ID and START_OFFSET: one file may own many chunks, but two chunks
    // of the same file may not share a start offset. For example, (7, 0) and (7, 4096) can both
    // exist, while a second (7, 0) cannot.
    public static final UniqueKey<FileChunksRecord> CONSTRAINT_5E = Internal.createUniqueKey(FileChunks.FILE_CHUNKS, DSL.name("CONSTRAINT_5E"), new TableField[] { FileChunks.FILE_CHUNKS.RESOURCE_ID, FileChunks.FILE_CHUNKS.START_OFFSET }, true);
    // This is the key that CONSTRAINT_5E4 targets, so it must stay declared above that field.
    public static final UniqueKey<FilesRecord> CONSTRAINT_5 = Internal.createUniqueKey(Files.FILES, DSL.name("CONSTRAINT_5"), new TableField[] { Files.FILES.ID }, true);
    // Single-column key on the event ID, like the ones on emails and files.
    public static final UniqueKey<IncomingEventsRecord> CONSTRAINT_E7 = Internal.createUniqueKey(IncomingEvents.INCOMING_EVENTS, DSL.name("CONSTRAINT_E7"), new TableField[] { IncomingEvents.INCOMING_EVENTS.ID }, true);
    // Single-column key on the message ID. No foreign key points at it.
    public static final UniqueKey<MessagesRecord> CONSTRAINT_E = Internal.createUniqueKey(Messages.MESSAGES, DSL.name("CONSTRAINT_E"), new TableField[] { Messages.MESSAGES.ID }, true);

    // -------------------------------------------------------------------------
    // FOREIGN KEY definitions
    // -------------------------------------------------------------------------

    public static final ForeignKey<FileChunksRecord, FilesRecord> CONSTRAINT_5E4 = Internal.createForeignKey(FileChunks.FILE_CHUNKS, DSL.name("CONSTRAINT_5E4"), new TableField[] { FileChunks.FILE_CHUNKS.RESOURCE_ID }, Keys.CONSTRAINT_5, new TableField[] { Files.FILES.ID }, true);
}
