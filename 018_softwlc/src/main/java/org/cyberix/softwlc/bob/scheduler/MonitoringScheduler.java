package org.cyberix.softwlc.bob.scheduler;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.bob.model.db.CustomMysqlDeviceRepository;
import org.cyberix.softwlc.bob.model.memory.MemoryDeviceRepository;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.r2dbc.connection.init.ConnectionFactoryInitializer;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Component
public class MonitoringScheduler {
    private static final Logger logger = LogManager.getLogger(MonitoringScheduler.class);

    @Value("${service.profile.id}")
    private int profileId;

    /**
     * The default splitter is a colon, so MACs keep colons unless a different separator is
     * configured.
     */
    @Value("${mac.splitter::}")
    private String macSplitter;

    /**
     * The default cron fires at second 0 of every tenth minute.
     */
    @Value("${server.cron:"+DEFAULT_CRON_STRING+"}")
    private String cronString;

    private static final Pattern MAC_PATTERN = Pattern.compile(":");
    private static final Integer REACTOR_BUFFER_SIZE = 2000;
    private static final String DEFAULT_CRON_STRING = "0 */10 * ? * *";

    /**
     * Start time of the last load that finished; rows stamped with it or later are served.
     */
    private volatile long lastUpdated;

    private final MemoryDeviceRepository memoryDeviceRepository;
    private final ConnectionFactoryInitializer memoryConnectionInitializer;
    private final CustomMysqlDeviceRepository mysqlDeviceRepository;

    /**
     * Constructor
     * @param memoryDeviceRepository memory database
     * @param memoryConnectionInitializer initializer of in-memory database
     * @param mysqlDeviceRepository repository for MySql
     */
    @Autowired
    public MonitoringScheduler(MemoryDeviceRepository memoryDeviceRepository,
                               @Qualifier("memoryConnectionInitializer") ConnectionFactoryInitializer memoryConnectionInitializer,
                               CustomMysqlDeviceRepository mysqlDeviceRepository) {
        this.memoryDeviceRepository = memoryDeviceRepository;
        this.memoryConnectionInitializer = memoryConnectionInitializer;
        this.mysqlDeviceRepository = mysqlDeviceRepository;
    }

    /**
     * This method executed first when scheduler is created
     */
    @PostConstruct
    public void init() {
        logger.info(() -> "Starting bob scheduler with cron expression: " + cronString);
        // Fire-and-forget subscription; failures surface only through the logging in loadData.
        loadData().subscribe();
    }

    /**
     * This method executed by the scheduler according to the cron expression
     */
    @Scheduled(cron = "${server.cron:"+DEFAULT_CRON_STRING+"}")
    public void schedule() {
        logger.info("Scheduler run");
        loadData().subscribe();
    }

    /**
     * Main scheduler method for loading data
     */
    public Mono<Void> loadData() {
        try {
            // The time of start of the operation. We will delete all devices, that were not modified after this moment.
            long started = getCurrentEpochMills();
            // Runs the in-memory initializer again on every load, before any rows are inserted.
            memoryConnectionInitializer.afterPropertiesSet();

            // Profiles and devices load concurrently; deprecated rows are deleted only after
            // both finish, using this run's start time, which is then published.
            return Flux.merge(loadProfiles(started), loadDevices(started))
                    .then(memoryDeviceRepository.deleteDeprecatedDevices(started))
                    .then(Mono.<Void>fromRunnable(() -> lastUpdated = started))
                    .doOnError(logger::error);
        } catch (Exception e) {
            logger.error("Unexpected error: ", e);
            // Only exceptions thrown while assembling the pipeline, including from the
            // initializer, are caught here.
            return Mono.empty();
        }
    }

    /**
     * This method loads device information from the database.
     */
    public Flux<Void> loadDevices(long updated) {
        return mysqlDeviceRepository.findAllDomainsByProfileName(profileId)
                .map(mysqlDeviceRepository::findCyberixObjGeoMergedWithProfileValues)
                .flatMap(fluxDevice -> fluxDevice.map(d -> {
                    String mac = d.get("mac");
                    // Replaces each colon with the configured splitter and lowercases, e.g. AA:BB
                    // with "-" becomes aa-bb; a device without a mac throws here.
                    String macFormatted = MAC_PATTERN.matcher(mac).replaceAll(macSplitter).toLowerCase();
                    d.put("mac", macFormatted);
                    // Stamps each device with the run start so later-dated rows survive the delete
                    // of older ones.
                    d.put("updated", String.valueOf(updated));
                    return d;
                }))
                .buffer(REACTOR_BUFFER_SIZE)
                .flatMap(devices -> memoryDeviceRepository.insertInTableByName(devices, "DEVICES"))
                .doOnError(logger::error)
                .doFinally(logger::info);
    }

    /**
     * This method loads profile information from the database.
     */
    public Flux<Void> loadProfiles(long updated) {
        // A non-positive profile id skips profile loading entirely.
        if (profileId > 0) {
            return mysqlDeviceRepository.findAllProfileValues(profileId)
                    .map(p -> {
                        p.put("updated", String.valueOf(updated));
                        return p;
                    })
                    .buffer(REACTOR_BUFFER_SIZE)
                    .flatMap(profiles -> memoryDeviceRepository.insertInTableByName(profiles, "PROFILES"))
                    .doOnError(logger::error)
                    .doFinally(logger::info);
        }
        return Flux.empty();
    }

    /**
     * Utility method for retrieving current time as a single long value
     * @return current time as a single long value
     */
    private long getCurrentEpochMills() {
        // Round trip through Timestamp returns the same value as System.currentTimeMillis().
        Timestamp timestamp =  new Timestamp(System.currentTimeMillis());
        Instant instant = timestamp.toInstant();
        return instant.toEpochMilli();
    }

    /**
     * Getter for the last updated time
     * @return last updated time
     */
    public long getLastUpdated() {
        return lastUpdated;
    }
}
