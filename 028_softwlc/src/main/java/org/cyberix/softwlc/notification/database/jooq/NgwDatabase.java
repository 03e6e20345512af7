/*
 * Single access point for the message, email, file and event DAOs.
 */
package org.cyberix.softwlc.notification.database.jooq;

public interface NgwDatabase {
    MessagesDao getMessagesDao();

    EmailsDao getEmailsDao();

    FilesDao getFilesDao();

    IncomingEventsDao getIncomingEventDao();
}
