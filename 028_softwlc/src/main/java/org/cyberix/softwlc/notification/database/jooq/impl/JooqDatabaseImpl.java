/*
 * Gives the rest of the program its single entry point to the jOOQ database layer. The constructor
 * builds one DSLContext from the JooqConfig configuration and hands it to the messages, emails,
 * files and incoming-events DAOs, all created once up front. The getters return those same
 * instances, so every DAO shares one context and one data source.
 */
package org.cyberix.softwlc.notification.database.jooq.impl;

import org.cyberix.softwlc.notification.database.jooq.EmailsDao;
import org.cyberix.softwlc.notification.database.jooq.FilesDao;
import org.cyberix.softwlc.notification.database.jooq.IncomingEventsDao;
import org.cyberix.softwlc.notification.database.jooq.MessagesDao;
import org.cyberix.softwlc.notification.database.jooq.NgwDatabase;
import org.jooq.DSLContext;
import org.jooq.impl.DSL;

public class JooqDatabaseImpl implements NgwDatabase {
    private final DSLContext context;
    private final MessagesDao messagesDao;
    private final EmailsDao emailsDao;
    private final FilesDao filesDao;
    private final IncomingEventsDao incomingEventsDao;

    public JooqDatabaseImpl(JooqConfig config) {
        // All four DAOs receive this one context, so they share its dialect, settings and data
        // source.
        this.context = DSL.using(config.getConfiguration());
        this.messagesDao = new MessagesDaoImpl(context);
        this.emailsDao = new EmailsDaoImpl(context);
        this.filesDao = new FilesDaoImpl(context);
        this.incomingEventsDao = new IncomingEventsDaoImpl(context);
    }

    @Override
    public MessagesDao getMessagesDao() {
        return messagesDao;
    }

    @Override
    public FilesDao getFilesDao() {
        return filesDao;
    }

    @Override
    public IncomingEventsDao getIncomingEventDao() {
        return incomingEventsDao;
    }

    @Override
    public EmailsDao getEmailsDao() {
        return emailsDao;
    }

    /**
     * Exposes the shared context for statements outside the DAOs; they run with the same
     * configuration as the DAOs.
     */
    public DSLContext unwrap() {
        return context;
    }
}
