/*
 * Runs two cron-scheduled maintenance jobs over four DAOs taken from the database facade. The
 * first deletes records older than a per-DAO retention period, passing a per-DAO row limit. The
 * second asks each DAO to optimize its table. Periods and limits are read once in the constructor
 * from the database.cleanup config block, and both cron expressions come from properties under the
 * same prefix. Each job handles the DAOs in a fixed order (emails, files, messages, incoming
 * events), and an exception from one is logged without stopping the rest.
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

    /**
     * Only formats the cutoff instant for debug logs, using the server's default time zone.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    private final Duration messageStorePeriod;
    private final Duration fileStorePeriod;
    private final Duration emailStorePeriod;
    private final Duration eventStorePeriod;

    private final int limitEmails;
    private final int limitFiles;
    private final int limitMessages;
    private final int limitEvents;

    private final NgwDatabase database;

    /**
     * Every key must be present: Typesafe Config's getDuration and getInt throw on a missing or
     * mistyped key, which fails construction of this bean.
     */
    public CleanupManager(NgwDatabase database, @Value("${database.cleanup}") Config config) {
        this.database = database;
        this.messageStorePeriod = config.getDuration("messages");
        this.fileStorePeriod = config.getDuration("files");
        this.emailStorePeriod = config.getDuration("emails");
        this.eventStorePeriod = config.getDuration("events");
        this.limitEmails = config.getInt("limit_emails");
        this.limitFiles = config.getInt("limit_files");
        this.limitMessages = config.getInt("limit_messages");
        this.limitEvents = config.getInt("limit_events");
    }

    private void cleanup(Cleanable dao, Duration lifetime, int limit) {
        // Each call takes its own cutoff from the current instant. A lifetime of 7 days at a run
        // at 12:00 deletes rows older than 12:00 seven days earlier.
        Instant before = Instant.now().minus(lifetime);
        String className = dao.getClass().getSimpleName();
        log.debug("Removing old records older than {} from {} (limited by {})", DATE_FORMAT.format(before), className, limit);
        StopWatch stopWatch = StopWatch.createStarted();
        try {
            // The returned count is only logged; the limit is passed through to the DAO together
            // with the cutoff.
            int deleted = dao.delete(before, limit);
            log.debug("Removing {} (limit: {}) old records from {} took {}", deleted, limit, className, stopWatch);
        } catch (Exception e) {
            log.error("Unable to remove old records from {}", className, e);
        }
        stopWatch.stop();
    }

    private void optimizeTable(Cleanable dao) {
        try {
            dao.optimizeTable();
        } catch (Exception e) {
            log.error("Error while optimization " + dao.getClass().getSimpleName(), e);
        }
    }


    /**
     * Because each cleanup call reads the clock itself, DAOs handled later in this sequence get a
     * slightly later cutoff.
     */
    @Scheduled(cron = "${database.cleanup.cron}")
    public void execute() {
        log.info("Running the clean up job");

        cleanup(database.getEmailsDao(), emailStorePeriod, limitEmails);
        cleanup(database.getFilesDao(), fileStorePeriod, limitFiles);
        cleanup(database.getMessagesDao(), messageStorePeriod, limitMessages);
        cleanup(database.getIncomingEventDao(), eventStorePeriod, limitEvents);

        log.info("Clean up job complete");
    }

    /**
     * Runs on its own cron, separate from deletion. As in cleanup, optimizeTable catches each
     * DAO's failure so that the remaining tables are still processed.
     */
    @Scheduled(cron = "${database.cleanup.cron_optimize}")
    public void optimizeTables() {
        log.info("Running optimize tables");

        optimizeTable(database.getEmailsDao());
        optimizeTable(database.getFilesDao());
        optimizeTable(database.getMessagesDao());
        optimizeTable(database.getIncomingEventDao());

        log.info("Tables optimization complete");
    }
}
