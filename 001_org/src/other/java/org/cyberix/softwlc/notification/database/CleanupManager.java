/*
 * Deletes expired rows on the cron schedule from database.cleanup.cron: e-mails, files, messages
 * and incoming events, in that order. Each has its own retention period and all share one limit.
 * The periods and limit are read once at construction from the database.cleanup section, and a
 * failure in one table is logged without stopping the others.
 */
package org.cyberix.softwlc.notification.database;

import com.typesafe.config.Config;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.apache.commons.lang3.time.StopWatch;
import org.cyberix.softwlc.notification.database.jooq.Cleanable;
import org.cyberix.softwlc.notification.database.jooq.NgwDatabase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class CleanupManager {

    private static final Logger log = LoggerFactory.getLogger(CleanupManager.class);

    private final Duration messageStorePeriod;

    private final Duration fileStorePeriod;

    private final Duration emailStorePeriod;

    private final Duration eventStorePeriod;

    private final int limit;

    private final NgwDatabase database;

    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());
    /**
     * All five keys must exist under database.cleanup; the periods accept Typesafe duration forms
     * such as 30d or 12h.
     */
    public CleanupManager(NgwDatabase database, @Value(value = "${database.cleanup}") Config config) {
        this.database = database;
        messageStorePeriod = config.getDuration("messages");
        fileStorePeriod = config.getDuration("files");
        emailStorePeriod = config.getDuration("emails");
        eventStorePeriod = config.getDuration("events");
        this.limit = config.getInt("limit");
    }

    /**
     * The cutoff is the current instant minus the retention, so a 7-day period run at noon targets
     * records older than noon a week earlier, with limit passed to the DAO's delete.
     */
    private void cleanup(Cleanable dao, Duration lifetime) {
        var before = Instant.now().minus(lifetime);
        var className = dao.getClass().getSimpleName();

        log.debug("Removing old records older than {} from {} (limited by {})", DATE_FORMAT.format(before), className, limit);

        var stopWatch = StopWatch.createStarted();

        // Any exception from delete is caught and logged here, so execute still goes on to the
        // next DAO.
        try {
            var deleted = dao.delete(before, limit);
            log.debug("Removing {} (limit: {}) old records from {} took {}", deleted, limit, className, stopWatch.toString());

        } catch (Exception e) {
            log.error("Unable to remove old records from {}", className, e);
        }

        stopWatch.stop();
    }

    @Scheduled(cron = "${database.cleanup.cron}")
    public void execute() {
        log.debug("Running the cleanup cron job");
        cleanup(database.getEmailsDao(), emailStorePeriod);
        cleanup(database.getFilesDao(), fileStorePeriod);
        cleanup(database.getMessagesDao(), messageStorePeriod);
        cleanup(database.getIncomingEventDao(), eventStorePeriod);
    }

}
