/*
 * Builds and holds the one process-wide context. create() loads the configuration, runs Flyway
 * migrations, and starts an embedded Hazelcast member holding the hosts, users, index and sessions
 * maps. It then starts the Mercury client, the Prometheus JMX collector and the optional ping
 * scheduler, cluster notification publisher and cron-driven users table cleanup. Websocket
 * sessions are kept in a local map that is mirrored into a cluster-wide Hazelcast map, and
 * sendNotifications fans messages out to the eligible local sessions. create() must run once
 * before getInstance(). close() closes sessions, then Hazelcast, Mercury and the schedulers, and
 * takes effect only once.
 */
package org.cyberix.softwlc.apb.service;

import com.hazelcast.cluster.MembershipEvent;
import com.hazelcast.cluster.MembershipListener;
import com.hazelcast.config.EvictionConfig;
import com.hazelcast.config.EvictionPolicy;
import com.hazelcast.config.InMemoryFormat;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.ListenerConfig;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.MapStoreConfig;
import com.hazelcast.config.MaxSizePolicy;
import com.hazelcast.config.MergePolicyConfig;
import com.hazelcast.config.MetricsConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.config.ReliableTopicConfig;
import com.hazelcast.config.RingbufferConfig;
import com.hazelcast.config.TcpIpConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.internal.config.override.ExternalConfigurationOverride;
import com.hazelcast.map.IMap;
import com.hazelcast.spi.merge.LatestUpdateMergePolicy;
import com.hazelcast.spi.properties.ClusterProperty;
import com.hazelcast.topic.ITopic;
import com.hazelcast.topic.TopicOverloadPolicy;
import com.typesafe.config.Config;

import io.micrometer.core.instrument.util.NamedThreadFactory;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.jmx.JmxCollector;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.management.MalformedObjectNameException;
import javax.sql.DataSource;
import javax.websocket.Session;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.io.EofException;
import org.cyberix.mercury.AsyncMercuryClient;
import org.cyberix.softwlc.apb.bean.AccountKey;
import org.cyberix.softwlc.apb.bean.MobilityDomainBean;
import org.cyberix.softwlc.apb.bean.StaDataBean;
import org.cyberix.softwlc.apb.bean.StaKeyBean;
import org.cyberix.softwlc.apb.bean.notifications.NotifyBean;
import org.cyberix.softwlc.apb.cache.CacheFacade;
import org.cyberix.softwlc.apb.cache.HazelcastCacheImpl;
import org.cyberix.softwlc.apb.cache.hazelcast.RingBufferForTopicMergePolicy;
import org.cyberix.softwlc.apb.cache.hazelcast.loaders.HostsLoader;
import org.cyberix.softwlc.apb.cache.hazelcast.loaders.UsersByAccountLoader;
import org.cyberix.softwlc.apb.cache.hazelcast.loaders.UsersByMobilityDomainLoader;
import org.cyberix.softwlc.apb.cache.hazelcast.loaders.UsersLoader;
import org.cyberix.softwlc.apb.job.CleanUsersTableJob;
import org.cyberix.softwlc.apb.job.PingJob;
import org.cyberix.softwlc.apb.json.api.beans.apData.ApBean;
import org.cyberix.softwlc.apb.message.NotificationMessage;
import org.cyberix.softwlc.apb.tools.ConfigUtils;
import org.cyberix.softwlc.apb.topics.listeners.UserNotificationsMessageListener;
import org.cyberix.softwlc.apb.topics.publishers.NotificationsTopicPublisher;
import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.Location;
import org.flywaydb.core.api.configuration.FluentConfiguration;
import org.flywaydb.core.api.output.MigrateResult;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;

public final class ApplicationContext implements AutoCloseable {

    /**
     * Shared by all instance and static methods for startup, error and shutdown logging.
     */
    private static final Logger logger = LoggerFactory.getLogger(ApplicationContext.class);

    /**
     * Used both as the reliable topic name and as the ring buffer config name when clustering is
     * enabled.
     */
    public static final String NOTIFICATIONS_TOPIC_NAME = "notifications";
    /**
     * Name of the cluster-wide map that holds an ApBean per connected session id, shared by
     * getGlobalSessionsMap and the map config.
     */
    public static final String GLOBAL_SESSIONS_MAP_NAME = "sessions";

    /**
     * Sessions connected to this JVM only, keyed by session id. A concurrent map because sessions
     * are added, removed and iterated from different threads. sendNotifications and closeSessions
     * walk its values.
     */
    private final Map<String, ServiceSession> sessions = new ConcurrentHashMap<>();

    /**
     * Created eagerly so the Prometheus registry exists before init registers the Hazelcast JMX
     * collector into it.
     */
    private final Metrics metrics = new Metrics();

    private CacheFacade cache;
    private AsyncMercuryClient mercuryClient;
    private ScheduledExecutorService scheduler;
    private ThreadPoolTaskScheduler usersTableCleanScheduler;
    private ExecutorService notificationTopicExecutor;
    private IMap<String, ApBean> globalSessionsMap;

    /**
     * The three fields below are read from config once in init and only exposed through getters
     * afterwards.
     */
    private boolean testerMode;
    private boolean subscriptionEnabled;
    private int sessionQueueSize;

    /**
     * Set only at the end of close(), so a second close() returns immediately.
     */
    private boolean destroyed = false;

    /**
     * Set inside initHazelcast, so it is valid only after that call. init relies on this to decide
     * whether to build the topic publisher.
     */
    private boolean clusterEnabled = false;
    private boolean cacheBootstrapEnabled = false;
    /**
     * Defaults below apply unless clustering is enabled, in which case init overwrites them from
     * the cluster.notifications settings.
     */
    private int notificationsPublishBatchSize = 50;
    private int notificationsPublishPeriodSeconds = 3;

    private NotificationsTopicPublisher notificationsTopicPublisher;
    /**
     * Overwritten from dbCleanJob.usersExpiredPeriodDays only when the cleanup scheduler is
     * initialized; otherwise the getter reports 14.
     */
    private int usersExpireDays = 14;
    private int maxSubscribeResponseUsers = 1024;

    /**
     * Singleton set by create(); getInstance() refuses to return it until then.
     */
    private static ApplicationContext instance;

    /**
     * Fails fast with IllegalStateException instead of returning null when create() has not run,
     * so callers never see a half-built context.
     */
    public static ApplicationContext getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Application context has not been initialized");
        }
        return instance;
    }

    /**
     * Synchronized so two concurrent callers cannot both pass the null check; the second call
     * throws. The instance is assigned before init runs.
     */
    public static synchronized ApplicationContext create(String configPath) throws Exception {
        if (instance != null) {
            throw new IllegalStateException("Application context has already been initialized");
        }
        instance = new ApplicationContext();
        instance.init(configPath);
        return instance;
    }

    private ApplicationContext() {
    }

    /**
     * Order matters here. Migrations run before Hazelcast starts, so the schema is current when
     * the eagerly loading map stores, which receive the JDBC settings, are created. initHazelcast
     * must precede the clusterEnabled check, because it sets that flag. Any failure is wrapped in
     * a single exception carrying the cause.
     */
    private void init(String configPath) throws Exception {
        logger.info("Initializing application context");

        Config config = ConfigUtils.loadConfig(configPath);
        try {
            flywayMigrate(config);
            testerMode = ConfigUtils.getBoolean(config, "testerMode", false);
            // The config key is negated: noSubMode=true turns subscriptions off, and that also
            // skips creating the ping scheduler.
            subscriptionEnabled = !ConfigUtils.getBoolean(config, "noSubMode", false);
            sessionQueueSize = ConfigUtils.getInt(config, "sessionMessageQueueSize", 100);
            maxSubscribeResponseUsers = ConfigUtils.getInt(config, "maxSubscribeResponseUsers", 1024);

            // Read early but acted on last, after the Hazelcast maps it needs exist.
            boolean cleanExpUsersEnabled = ConfigUtils.getBoolean(config, "dbCleanJob.enabled", true);

            HazelcastInstance hazelcastInstance = initHazelcast(config);
            cache = initCache(hazelcastInstance);
            // Obtaining the map here binds it to the sessions MapConfig registered in
            // initHazelcast.
            globalSessionsMap = hazelcastInstance.getMap(GLOBAL_SESSIONS_MAP_NAME);

            mercuryClient = initMercuryClient(config);

            // Runs after Hazelcast starts, because the collector scrapes the JMX beans that the
            // enabled Hazelcast metrics publish.
            registerHazelcastJmxCollector(getMetrics().getRegistry().getPrometheusRegistry());

            // When subscriptions are disabled, scheduler stays null, and shutdownSchedulers skips
            // it by checking the same flag.
            if (subscriptionEnabled) {
                scheduler = initScheduler(config);
            }

            // The topic publisher exists only in cluster mode; publishToTopic therefore needs
            // clustering enabled, or notificationsTopicPublisher is null.
            if (clusterEnabled) {
                ITopic<NotifyBean> notificationTopic = hazelcastInstance.getReliableTopic(NOTIFICATIONS_TOPIC_NAME);
                notificationsPublishPeriodSeconds = ConfigUtils.getInt(config, "cluster.notifications.publishPeriodSeconds", 3);
                notificationsPublishBatchSize = ConfigUtils.getInt(config, "cluster.notifications.publishBatchSize", 50);
                notificationsTopicPublisher = new NotificationsTopicPublisher(notificationTopic,
                        notificationsPublishBatchSize, notificationsPublishPeriodSeconds);
            }

            // The cleanup job gets its own JdbcTemplate plus the users map and both index maps, by
            // the same names registered in initHazelcast.
            if (cleanExpUsersEnabled) {
                JdbcTemplate jdbcTemplate = new JdbcTemplate(initDatasource(config));
                IMap<StaKeyBean, StaDataBean> usersMap = hazelcastInstance.getMap("users");
                IMap<MobilityDomainBean, Set<StaKeyBean>> mobilityIndex = hazelcastInstance.getMap("mobilityindex");
                IMap<AccountKey, Set<StaKeyBean>> accountIndex = hazelcastInstance.getMap("accountindex");

                usersTableCleanScheduler = initUsersTableCleanScheduler(config, jdbcTemplate, usersMap, mobilityIndex, accountIndex);
            }
        } catch (Exception e) {
            throw new Exception("Failed to init application context", e);
        }
        logger.info("Application context successfully initialized");
    }

    /**
     * Uses its own DriverManagerDataSource, which opens a fresh connection per request, for the
     * one-off migration run. Flyway reads scripts from classpath db/migrations, and envVars() lets
     * Flyway environment variables override this setup.
     */
    private void flywayMigrate(Config config) {
        String jdbcUrl = ConfigUtils.getString(config, "jdbc.url", "jdbc:mysql://localhost:3306/cyberix_apb");
        String jdbcUsername = ConfigUtils.getString(config, "jdbc.username", "javauser");
        String jdbcPassword = ConfigUtils.getString(config, "jdbc.password", "<jdbc-password>");
        String jdbcDriver = ConfigUtils.getString(config, "jdbc.driver", "com.mysql.cj.jdbc.Driver");

        DriverManagerDataSource dataSource = new DriverManagerDataSource();
        dataSource.setDriverClassName(jdbcDriver);
        dataSource.setUrl(jdbcUrl);
        dataSource.setUsername(jdbcUsername);
        dataSource.setPassword(jdbcPassword);


        // For the MySQL driver, socketTimeout 0 means reads never time out, so long migrations are
        // not cut off; connectTimeout 30000 caps connection setup at 30 seconds.
        Properties connectionProperties = new Properties();
        connectionProperties.setProperty("socketTimeout", "0");
        connectionProperties.setProperty("connectTimeout", "30000");
        dataSource.setConnectionProperties(connectionProperties);

        FluentConfiguration flywayConfig = Flyway.configure()
                .dataSource(dataSource)
                .locations(new Location("classpath:db/migrations"))
                .envVars();

        MigrateResult migrateResult = new Flyway(flywayConfig).migrate();
        if (migrateResult.migrations.isEmpty()) {
            logger.info("No database migrations required");
        } else {
            // Joins migration descriptions, each quoted; for example, "init" and "add index"
            // become 'init', 'add index'.
            String migrateMessage = migrateResult.migrations.stream()
                    .map(r -> r.description)
                    .collect(Collectors.joining("', '", "'", "'"));

            logger.info("Flyway migrations executed: %s".formatted(migrateMessage));
        }
    }

    /**
     * Same JDBC keys and defaults as flywayMigrate but without connection properties. Used only
     * for the cleanup job's JdbcTemplate.
     */
    private DataSource initDatasource(Config config) {
        DriverManagerDataSource dataSource = new DriverManagerDataSource();
        String jdbcDriver = ConfigUtils.getString(config, "jdbc.driver", "com.mysql.cj.jdbc.Driver");
        String jdbcUrl = ConfigUtils.getString(config, "jdbc.url", "jdbc:mysql://localhost:3306/cyberix_apb");
        String jdbcUsername = ConfigUtils.getString(config, "jdbc.username", "javauser");
        String jdbcPassword = ConfigUtils.getString(config, "jdbc.password", "<jdbc-password>");

        dataSource.setDriverClassName(jdbcDriver);
        dataSource.setUrl(jdbcUrl);
        dataSource.setUsername(jdbcUsername);
        dataSource.setPassword(jdbcPassword);
        return dataSource;
    }

    /**
     * Sets cacheBootstrapEnabled and clusterEnabled as side effects before returning the started
     * member. Multicast and auto-detection are always off, so a member joins others only through
     * the explicit TCP/IP list in cluster mode; otherwise it runs alone.
     */
    private HazelcastInstance initHazelcast(Config config) {
        cacheBootstrapEnabled = ConfigUtils.getBoolean(config, "cache.bootstrap.enabled", false);
        com.hazelcast.config.Config hzConfig = new com.hazelcast.config.Config();
        hzConfig.setClusterName("cyberix-apb");
        hzConfig.setProperty(ClusterProperty.LOGGING_TYPE.getName(), "slf4j");
        // A member that sends no heartbeat for 30 seconds is dropped. Split-brain merge checks run
        // every 60 seconds, and remote operations time out after 30 seconds.
        hzConfig.setProperty(ClusterProperty.MAX_NO_HEARTBEAT_SECONDS.getName(), "30");
        hzConfig.setProperty(ClusterProperty.MERGE_NEXT_RUN_DELAY_SECONDS.getName(), "60");
        hzConfig.setProperty(ClusterProperty.OPERATION_CALL_TIMEOUT_MILLIS.getName(), "30000");

        // Each map config is keyed by name, and getMap calls with the same name later pick it up;
        // the names must match exactly.
        MapConfig hostsMapConfig = getHostsMapConfig(config);
        MapConfig usersMapConfig = getUsersMapConfig(config);
        MapConfig accountIndexMapConfig = getAccountIndexMapConfig(config);
        MapConfig mobilityDomainIndexMapConfig = getMobilityDomainIndexMapConfig(config);
        MapConfig globalSessionsMapConfig = getGlobalSessionsMapConfig();
        MetricsConfig hazelcastMetricsConfig = getHazelcastMetricsConfig();

        hzConfig.addMapConfig(hostsMapConfig);
        hzConfig.addMapConfig(usersMapConfig);
        hzConfig.addMapConfig(accountIndexMapConfig);
        hzConfig.addMapConfig(mobilityDomainIndexMapConfig);
        hzConfig.addMapConfig(globalSessionsMapConfig);
        hzConfig.setMetricsConfig(hazelcastMetricsConfig);

        boolean clusterEnabledValue = ConfigUtils.getBoolean(config, "cluster.enabled", false);

        int port = ConfigUtils.getInt(config, "cache.port", 5704);
        NetworkConfig networkConfig = hzConfig.getNetworkConfig();
        networkConfig.setPort(port);
        JoinConfig joinConfig = networkConfig.getJoin();
        joinConfig.getMulticastConfig().setEnabled(false);
        joinConfig.getAutoDetectionConfig().setEnabled(false);

        if (clusterEnabledValue) {
            clusterEnabled = true;
            // Uses getString directly, with no default, so a missing cluster.publicNodeAddress
            // makes the Typesafe config throw and init fail.
            String nodePublicAddress = config.getString("cluster.publicNodeAddress");

            networkConfig.setPublicAddress(nodePublicAddress);
            List<String> membersList = config.getStringList("cluster.members");

            TcpIpConfig tcpIpConfig = joinConfig.getTcpIpConfig();
            tcpIpConfig.setEnabled(true);
            // 10000 milliseconds converted to whole seconds gives a 10-second join connection
            // timeout.
            tcpIpConfig.setConnectionTimeoutSeconds((int) TimeUnit.MILLISECONDS.toSeconds(10000));
            for (String member : membersList) {
                // Skips blank entries, so an empty string in cluster.members does not become a
                // member address.
                if (StringUtils.isNotEmpty(member)) {
                    tcpIpConfig.addMember(member);
                }
            }

            hzConfig.addRingBufferConfig(getNotificationsRingBufferForTopicConfig());
            hzConfig.addReliableTopicConfig(getNotificationsReliableTopicConfig(config));
        }

        // Applies Hazelcast's external overrides from environment variables and system properties
        // over the settings built above, so the logged config is the effective one.
        hzConfig = new ExternalConfigurationOverride().overwriteMemberConfig(hzConfig);
        logger.debug("Hazelcast config: {}", hzConfig);

        HazelcastInstance hazelcastInstance = Hazelcast.newHazelcastInstance(hzConfig);
        hazelcastInstance.getLifecycleService()
                .addLifecycleListener(event -> logger.debug("Lifecycle state: {}", event.getState()));
        // Only logs joins and departures; cluster membership changes trigger no other action here.
        hazelcastInstance.getCluster().addMembershipListener(new MembershipListener() {
            @Override
            public void memberAdded(MembershipEvent membershipEvent) {
                logger.info("Cluster member added " + membershipEvent.getMember());
            }

            @Override
            public void memberRemoved(MembershipEvent membershipEvent) {
                logger.info("Cluster member removed " + membershipEvent.getMember());
            }
        });
        return hazelcastInstance;
    }

    /**
     * Turns on Hazelcast metrics and exposes them over JMX for the Prometheus JmxCollector.
     * Management Center export stays off.
     */
    private MetricsConfig getHazelcastMetricsConfig() {
        MetricsConfig metricsConfig = new MetricsConfig()
                .setEnabled(true);

        metricsConfig.getJmxConfig()
                .setEnabled(true);

        metricsConfig.getManagementCenterConfig()
                .setEnabled(false);

        return metricsConfig;
    }

    /**
     * Reads hazelcast-jmx-collector.yaml from the classpath. When the file is missing or its rules
     * are invalid, it only logs the error, so startup continues without Hazelcast metrics in
     * Prometheus.
     */
    private void registerHazelcastJmxCollector(CollectorRegistry prometheusMeterRegistry) {
        InputStream resourceAsStream = this.getClass().getClassLoader().getResourceAsStream("hazelcast-jmx-collector.yaml");
        if (resourceAsStream == null) {
            logger.error("Failed to load config for JMX collector");
        } else {
            // The try-with-resources closes the stream after JmxCollector has parsed it; an
            // IOException here can only come from that close.
            try (InputStream collectorConfigStream = resourceAsStream) {
                JmxCollector jmxCollector = new JmxCollector(collectorConfigStream);
                prometheusMeterRegistry.register(jmxCollector);
            } catch (MalformedObjectNameException e) {
                logger.error("Failed to register JMX collector", e);
            } catch (IOException e) {
                logger.error("Failed to close config for JMX collector", e);
            }
        }
    }

    /**
     * Holds up to 100000 items, each kept 120 seconds. It has no synchronous backup and one
     * asynchronous backup, and uses a custom merge policy after a split brain.
     */
    private RingbufferConfig getNotificationsRingBufferForTopicConfig() {
        MergePolicyConfig mergePolicyConfig = new MergePolicyConfig()
                .setPolicy(RingBufferForTopicMergePolicy.class.getName());

        return new RingbufferConfig()
                .setCapacity(100000)
                .setName(NOTIFICATIONS_TOPIC_NAME)
                .setMergePolicyConfig(mergePolicyConfig)
                .setBackupCount(0)
                .setAsyncBackupCount(1)
                .setTimeToLiveSeconds(120);
    }

    /**
     * Has a side effect: creates notificationTopicExecutor, which shutdownHazelcast later stops.
     * The single thread means listener callbacks for this member run one at a time, in order.
     */
    private ReliableTopicConfig getNotificationsReliableTopicConfig(Config config) {

        ListenerConfig listenerConfig = new ListenerConfig()
                .setImplementation(new UserNotificationsMessageListener());

        notificationTopicExecutor =  Executors.newSingleThreadExecutor(
                new NamedThreadFactory("notification-topic-thread")
        );
        // Number of topic items fetched per read for the listener; default 100.
        int processingBatchSize = ConfigUtils.getInt(config, "cluster.notifications.processingBatchSize", 100);
        return new ReliableTopicConfig()
                .setName(NOTIFICATIONS_TOPIC_NAME)
                .setReadBatchSize(processingBatchSize)
                .setExecutor(notificationTopicExecutor)
                .setTopicOverloadPolicy(TopicOverloadPolicy.DISCARD_OLDEST)
                .setMessageListenerConfigs(List.of(listenerConfig));
    }

    /**
     * The hosts map is filled eagerly from the JSON file path at startup by HostsLoader. It keeps
     * one asynchronous backup, and readBackupData lets a member answer reads from its local backup
     * copy, which may briefly lag the owner.
     */
    private MapConfig getHostsMapConfig(Config config) {
        String hostsFile = ConfigUtils.getString(config, "hostsFile", "/etc/cyberix-apb/hosts.json");

        MapStoreConfig mapStoreConfig = new MapStoreConfig()
                .setEnabled(true)
                .setInitialLoadMode(MapStoreConfig.InitialLoadMode.EAGER)
                .setImplementation(new HostsLoader(hostsFile));
        MergePolicyConfig mergePolicyConfig = new MergePolicyConfig()
                .setPolicy(MergePolicyConfig.DEFAULT_MERGE_POLICY);

        MapConfig mapConfig = new MapConfig();
        mapConfig.setName("hosts")
                .setTimeToLiveSeconds(0) // disable expiration
                        .setInMemoryFormat(InMemoryFormat.BINARY)
                        .setBackupCount(0)
                        .setAsyncBackupCount(1)
                        .setReadBackupData(true)
                        .setMergePolicyConfig(mergePolicyConfig)
                        .setMapStoreConfig(mapStoreConfig);
        return mapConfig;
    }

    /**
     * The users map store gets the JDBC settings and bootstrap flags through properties rather
     * than constructor arguments. The entries are used in the map store and are distinct from the
     * Flyway data source.
     */
    private MapConfig getUsersMapConfig(Config config) {
        Properties properties = new Properties();
        properties.put("jdbc.url", ConfigUtils.getString(config, "jdbc.url", "jdbc:mysql://localhost:3306/cyberix_apb"));
        properties.put("jdbc.username", ConfigUtils.getString(config, "jdbc.username", "javauser"));
        properties.put("jdbc.password", ConfigUtils.getString(config, "jdbc.password", "<jdbc-password>"));
        properties.put("jdbc.maxPoolSize", ConfigUtils.getInt(config, "jdbc.maxPoolSize", 16));
        properties.put("cache.bootstrap.enabled", ConfigUtils.getBoolean(config, "cache.bootstrap.enabled", false));
        properties.put("cache.bootstrap.batchSize", ConfigUtils.getInt(config, "cache.bootstrap.batchSize", 10000));

        // A non-zero write delay makes the store write-behind: changes are flushed after about 2
        // seconds, in batches of writeBatchSize entries.
        int writeDelay = ConfigUtils.getInt(config, "cache.store.writePeriodSeconds", 2);
        int writeBatchSize = ConfigUtils.getInt(config, "cache.store.writeBatchSize", 2);
        MapStoreConfig mapStoreConfig = new MapStoreConfig()
                .setEnabled(true)
                .setInitialLoadMode(MapStoreConfig.InitialLoadMode.EAGER)
                .setImplementation(new UsersLoader())
                .setProperties(properties)
                .setWriteDelaySeconds(writeDelay)
                .setWriteBatchSize(writeBatchSize);

        // With FREE_HEAP_PERCENTAGE, size 20 means LRU eviction starts once free heap falls below
        // 20 percent.
        EvictionConfig evictionConfig = new EvictionConfig()
                .setEvictionPolicy(EvictionPolicy.LRU)
                .setMaxSizePolicy(MaxSizePolicy.FREE_HEAP_PERCENTAGE)
                .setSize(20);
        MergePolicyConfig mergePolicyConfig = new MergePolicyConfig()
                .setPolicy(LatestUpdateMergePolicy.class.getName());

        // 43200 seconds is 12 hours; the same key and default also set the TTL of both index maps.
        int ttlSeconds = ConfigUtils.getInt(config, "cache.ttlSeconds", 43200);
        MapConfig mapConfig = new MapConfig();
        mapConfig.setName("users")
                .setTimeToLiveSeconds(ttlSeconds)
                .setInMemoryFormat(InMemoryFormat.BINARY)
                .setBackupCount(0)
                .setAsyncBackupCount(0)
                .setReadBackupData(false)
                .setEvictionConfig(evictionConfig)
                .setMergePolicyConfig(mergePolicyConfig)
                .setMapStoreConfig(mapStoreConfig)
                .setPerEntryStatsEnabled(true);

        return mapConfig;
    }

    /**
     * Same JDBC and bootstrap properties as the users map, but with no write delay or batch size
     * set. Eviction begins below 50 percent free heap, the earliest of the three maps.
     */
    private MapConfig getAccountIndexMapConfig(Config config) {
        Properties properties = new Properties();
        properties.put("jdbc.url", ConfigUtils.getString(config, "jdbc.url", "jdbc:mysql://localhost:3306/cyberix_apb"));
        properties.put("jdbc.username", ConfigUtils.getString(config, "jdbc.username", "javauser"));
        properties.put("jdbc.password", ConfigUtils.getString(config, "jdbc.password", "<jdbc-password>"));
        properties.put("jdbc.maxPoolSize", ConfigUtils.getInt(config, "jdbc.maxPoolSize", 16));
        properties.put("cache.bootstrap.enabled", ConfigUtils.getBoolean(config, "cache.bootstrap.enabled", false));
        properties.put("cache.bootstrap.batchSize", ConfigUtils.getInt(config, "cache.bootstrap.batchSize", 10000));

        EvictionConfig evictionConfig = new EvictionConfig()
                .setEvictionPolicy(EvictionPolicy.LRU)
                .setMaxSizePolicy(MaxSizePolicy.FREE_HEAP_PERCENTAGE)
                .setSize(50);
        MapStoreConfig mapStoreConfig = new MapStoreConfig()
                .setInitialLoadMode(MapStoreConfig.InitialLoadMode.EAGER)
                .setEnabled(true)
                .setImplementation(new UsersByAccountLoader())
                .setProperties(properties);
        MergePolicyConfig mergePolicyConfig = new MergePolicyConfig()
                .setPolicy(LatestUpdateMergePolicy.class.getName());

        int ttlSeconds = ConfigUtils.getInt(config, "cache.ttlSeconds", 43200);
        MapConfig mapConfig = new MapConfig();
        mapConfig.setName("accountindex")
                .setTimeToLiveSeconds(ttlSeconds)
                .setEvictionConfig(evictionConfig)
                .setInMemoryFormat(InMemoryFormat.BINARY)
                .setBackupCount(0)
                .setAsyncBackupCount(0)
                .setReadBackupData(false)
                .setMergePolicyConfig(mergePolicyConfig)
                .setMapStoreConfig(mapStoreConfig)
                .setPerEntryStatsEnabled(true);

        return mapConfig;
    }

    /**
     * Mirrors the account index setup, but LRU eviction begins only below 15 percent free heap,
     * the latest of the three maps.
     */
    private MapConfig getMobilityDomainIndexMapConfig(Config config) {
        Properties properties = new Properties();
        properties.put("jdbc.url", ConfigUtils.getString(config, "jdbc.url", "jdbc:mysql://localhost:3306/cyberix_apb"));
        properties.put("jdbc.username", ConfigUtils.getString(config, "jdbc.username", "javauser"));
        properties.put("jdbc.password", ConfigUtils.getString(config, "jdbc.password", "<jdbc-password>"));
        properties.put("jdbc.maxPoolSize", ConfigUtils.getInt(config, "jdbc.maxPoolSize", 16));
        properties.put("cache.bootstrap.enabled", ConfigUtils.getBoolean(config, "cache.bootstrap.enabled", false));
        properties.put("cache.bootstrap.batchSize", ConfigUtils.getInt(config, "cache.bootstrap.batchSize", 10000));

        EvictionConfig evictionConfig = new EvictionConfig()
                .setEvictionPolicy(EvictionPolicy.LRU)
                .setMaxSizePolicy(MaxSizePolicy.FREE_HEAP_PERCENTAGE)
                .setSize(15);
        MapStoreConfig mapStoreConfig = new MapStoreConfig()
                .setInitialLoadMode(MapStoreConfig.InitialLoadMode.EAGER)
                .setEnabled(true)
                .setImplementation(new UsersByMobilityDomainLoader())
                .setProperties(properties);
        MergePolicyConfig mergePolicyConfig = new MergePolicyConfig()
                .setPolicy(LatestUpdateMergePolicy.class.getName());

        int ttlSeconds = ConfigUtils.getInt(config, "cache.ttlSeconds", 43200);
        MapConfig mapConfig = new MapConfig();
        mapConfig.setName("mobilityindex")
                .setTimeToLiveSeconds(ttlSeconds)
                .setEvictionConfig(evictionConfig)
                .setInMemoryFormat(InMemoryFormat.BINARY)
                .setBackupCount(0)
                .setAsyncBackupCount(0)
                .setReadBackupData(false)
                .setMergePolicyConfig(mergePolicyConfig)
                .setMapStoreConfig(mapStoreConfig)
                .setPerEntryStatsEnabled(true);

        return mapConfig;
    }

    /**
     * No map store, TTL or eviction: entries stay until removeSession deletes them or the member
     * holding them is lost, since there are no synchronous backups.
     */
    private MapConfig getGlobalSessionsMapConfig() {
        MapConfig mapConfig = new MapConfig();
        mapConfig.setName(GLOBAL_SESSIONS_MAP_NAME)
                .setInMemoryFormat(InMemoryFormat.BINARY)
                .setBackupCount(0)
                .setAsyncBackupCount(1)
                .setReadBackupData(true);

        return mapConfig;
    }

    /**
     * Adds the session to the local map first, then publishes an ApBean snapshot to the cluster
     * map under the same id. A duplicate id replaces both entries.
     */
    public void putSession(ServiceSession session) {
        this.sessions.put(session.getId(), session);
        globalSessionsMap.put(session.getId(), new ApBean(session));
    }

    /**
     * Takes the raw websocket Session and removes by its id, so that id must equal the
     * ServiceSession id used in putSession for both entries to go.
     */
    public void removeSession(Session session) {
        this.sessions.remove(session.getId());
        globalSessionsMap.remove(session.getId());
    }

    /**
     * Wraps the single message so that one-off sends follow the same filtering and exclusion
     * rules.
     */
    public void sendNotification(NotificationMessage message, @Nullable ServiceSession excludeSession) {
        sendNotifications(Collections.singleton(message), excludeSession);
    }

    /**
     * Sends to every local session that is ready, active and not excluded. A null excludeSession
     * excludes none, since no id equals null. Each message is prepared per session from its
     * mobility domains and sent only if the prepared copy still needs notifying. For example, 3
     * messages and 2 eligible sessions give at most 6 sends.
     */
    public void sendNotifications(Collection<NotificationMessage> messages,
                                  @Nullable ServiceSession excludeSession) {
        List<NotificationMessage> messagesToSend = messages.stream()
                .filter(NotificationMessage::needSendNotify)
                .toList();

        // Returns before walking any sessions when no message needs a notification.
        if (messagesToSend.isEmpty()) {
            return;
        }

        long messagesSent = 0;
        String excludeId = (excludeSession != null) ? excludeSession.getId() : null;
        long start = System.currentTimeMillis();
        for (ServiceSession session : sessions.values()) {
            if (session.isReadyForNotifications()
                    && session.isActive()
                    && !session.getId().equals(excludeId)) {

                // An exception for one session stops that session's remaining messages but not the
                // loop over the other sessions.
                try {
                    for (NotificationMessage message : messages) {
                        NotificationMessage messageForSession = message.prepare(session.getMobilityDomains());

                        if (messageForSession.needSendNotify()) {
                            session.sendMessageAsync(messageForSession);
                            messagesSent++;
                        }
                    }
                } catch (Exception e) {
                    logger.error("Failed to send async message", e);
                }
            }
        }
        // Logs only when something was sent, with the elapsed wall-clock time for the whole
        // fan-out.
        if (messagesSent > 0) {
            logger.debug("Sent {} async messages in {} ms", messagesSent, (System.currentTimeMillis() - start));
        }
    }

    /**
     * Logs the failure with session id, AP IP and AP MAC, then counts an abnormal disconnect and
     * closes the session abnormally. getRemoteAddress must be non-null, or this throws before
     * anything is logged.
     */
    public void onError(ServiceSession session, Throwable t) {
        String apMac = session.getApMac();
        String apIpAddress = session.getRemoteAddress().getAddress().getHostAddress();

        String errorMessage = "Exception in session '%s'; AP IP: %s'; AP MAC: '%s";
                errorMessage = errorMessage.formatted(session.getId(), apIpAddress, apMac);

        // End-of-stream errors are logged as one line, using the message or else the cause,
        // without a stack trace; all other errors keep the full trace.
        if (t instanceof EofException) {
            String message = t.getMessage();
            logger.error("{}. Reason: {}",
                    errorMessage, message == null ? t.getCause() : message);
        } else {
            logger.error(errorMessage, t);
        }

        try {
            // The counter is incremented before the close attempt, so it counts even when
            // closeAbnormally throws.
            metrics.incAbnormalDisconnects();
            session.closeAbnormally();
        } catch (Exception e) {
            logger.error("Failed to close session {}; AP IP: {}; AP MAC: {}", session.getId(), apIpAddress, apMac, e);
        }
    }

    /**
     * Resolves the raw websocket session to its ServiceSession by id; errors for ids not in the
     * local map are ignored.
     */
    public void onError(Session session, Throwable t) {
        ServiceSession serviceSession = sessions.get(session.getId());
        if (serviceSession != null) {
            onError(serviceSession, t);
        }
    }
    /**
     * Synchronized together with the destroyed flag, so concurrent or repeated calls shut down
     * only once. Each step catches its own errors, so a failure in one does not skip the later
     * ones.
     */
    @Override
    public synchronized void close() {
        if (destroyed) {
            return;
        }

        closeSessions();
        shutdownHazelcast();
        shutdownMercury();
        shutdownSchedulers();

        destroyed = true;
    }

    /**
     * Restarts every open local session. The inner try keeps one failing session from stopping the
     * others, and the outer try guards the stream itself.
     */
    private void closeSessions() {
        logger.info("Closing sessions");
        try {
            sessions.values().stream()
                    .filter(ServiceSession::isOpen)
                    .forEach(session -> {
                        try {
                            session.closeRestart();
                        } catch (Exception e) {
                            logger.error("Failed to close session {}", session.getId(), e);
                        }
                    });
        } catch (Exception e) {
            logger.error("Error while closing sessions", e);
        }
    }

    /**
     * The topic executor exists only when clustering is enabled, which is why that flag guards it.
     * The publisher is null outside cluster mode, hence the null check.
     */
    private void shutdownHazelcast() {
        logger.info("Shutting down cache");
        try {
            cache.shutdown();
        } catch (Exception e) {
            logger.error("Failed to shutdown cache", e);
        }
        if (clusterEnabled && !notificationTopicExecutor.isTerminated()) {
            try {
                notificationTopicExecutor.shutdown();
            } catch (Exception e) {
                logger.error("Failed to shutdown topic executor", e);
            }
        }
        if (notificationsTopicPublisher != null) {
            try {
                notificationsTopicPublisher.shutdown();
            } catch (Exception e) {
                logger.error("Failed to shutdown notifications scheduler", e);
            }
        }
    }

    private void shutdownMercury() {
        logger.info("Shutting down mercury client");
        try {
            mercuryClient.close();
        } catch (Exception e) {
            logger.error("Failed to shutdown mercury client", e);
        }
    }

    /**
     * scheduler exists only when subscriptions are enabled, and the cleanup scheduler is null when
     * the cleanup job is disabled. The cleanup scheduler waits for a running job to finish before
     * stopping.
     */
    private void shutdownSchedulers() {
        if (subscriptionEnabled) {
            logger.info("Shutting down scheduler");
            try {
                scheduler.shutdown();
            } catch (Exception e) {
                logger.error("Failed to shutdown scheduler", e);
            }
        }

        logger.info("Shutting down 'users' table clean scheduler");
        try {
            if (usersTableCleanScheduler != null) {
                usersTableCleanScheduler.shutdown();
            }
        } catch (Exception e) {
            logger.error("Failed to shutdown 'users' table clean scheduler", e);
        }
    }

    /**
     * The bootstrap flag logged here was set earlier by initHazelcast; init's call order
     * guarantees it is already read.
     */
    private CacheFacade initCache(HazelcastInstance hazelcastInstance) {
        logger.info("Initializing cache. Bootstrap enabled: {}", cacheBootstrapEnabled);
        return new HazelcastCacheImpl(hazelcastInstance);
    }

    private AsyncMercuryClient initMercuryClient(Config config) {
        logger.debug("Initializing mercury client");
        // Defaults are localhost port 6565 with a pool size of 50.
        String host = ConfigUtils.getString(config, "mercury.host", "localhost");
        int port = ConfigUtils.getInt(config, "mercury.port", 6565);
        int poolSize = ConfigUtils.getInt(config, "mercury.poolSize", 50);
        return new AsyncMercuryClient(host, port, true, poolSize);
    }

    /**
     * Runs PingJob on one thread, first after one interval and then every interval. Intervals are
     * truncated to whole seconds, so 1500 ms runs every 1 second, and an interval under 1 second
     * gives a period of 0, which scheduleAtFixedRate rejects.
     */
    private ScheduledExecutorService initScheduler(Config config) {
        logger.debug("Initializing scheduler");

        ScheduledExecutorService schedulerExecutor = new ScheduledThreadPoolExecutor(1);
        PingJob pingJob = new PingJob(
                ConfigUtils.getDuration(config, "pingJob.subscribeIdleTimeout", Duration.ofSeconds(60)),
                ConfigUtils.getDuration(config, "pingJob.messageIdleTimeout", Duration.ofSeconds(60)),
                ConfigUtils.getDuration(config, "pingJob.pingIdleTimeout", Duration.ofSeconds(30)));
        Duration pingInterval = ConfigUtils.getDuration(config, "pingJob.interval", Duration.ofSeconds(60));

        schedulerExecutor.scheduleAtFixedRate(pingJob,
                pingInterval.getSeconds(), pingInterval.getSeconds(), TimeUnit.SECONDS);
        return schedulerExecutor;
    }

    /**
     * Initializes a Spring task scheduler and runs CleanUsersTableJob on a cron schedule. The job
     * receives the users map and both index maps together with the JDBC template and the expiry
     * period in days.
     */
    private ThreadPoolTaskScheduler initUsersTableCleanScheduler(
            Config config, JdbcTemplate jdbcTemplate, IMap<StaKeyBean, StaDataBean> usersMap,
            IMap<MobilityDomainBean, Set<StaKeyBean>> mobIndex, IMap<AccountKey, Set<StaKeyBean>> accountIndex) {
        logger.debug("Initializing 'users' table clean scheduler");

        ThreadPoolTaskScheduler taskScheduler = new ThreadPoolTaskScheduler();
        taskScheduler.setThreadNamePrefix("UsersTableScheduledCleanTask");
        taskScheduler.setWaitForTasksToCompleteOnShutdown(true);
        taskScheduler.initialize();

        usersExpireDays = ConfigUtils.getInt(config, "dbCleanJob.usersExpiredPeriodDays", 14);
        CleanUsersTableJob cleanUsersTableJob = new CleanUsersTableJob(
                jdbcTemplate, usersExpireDays,
                usersMap, mobIndex, accountIndex);
        // Spring's six-field cron; the default fires at second 0, minute 0 of every second hour
        // starting at midnight: 00:00, 02:00 and so on to 22:00.
        String cronExpr = ConfigUtils.getString(config, "dbCleanJob.cronExprToCleanUsersTable", "0 0 0/2 * * *");
        taskScheduler.schedule(cleanUsersTableJob, new CronTrigger(cronExpr));
        return taskScheduler;
    }

    /**
     * Hands the batch to the publisher, which batches and sends on its own schedule. Needs cluster
     * mode, since the publisher is created only then.
     */
    public void publishToTopic(List<NotifyBean> notifyBeans) {
        notificationsTopicPublisher.publish(notifyBeans);
    }

    /**
     * Returns the live concurrent map, not a copy, so callers see and affect current sessions
     * directly.
     */
    public Map<String, ServiceSession> getSessions() {
        return sessions;
    }

    public Metrics getMetrics() {
        return metrics;
    }

    public CacheFacade getCache() {
        return cache;
    }

    public AsyncMercuryClient getMercuryClient() {
        return mercuryClient;
    }

    public ScheduledExecutorService getScheduler() {
        return scheduler;
    }

    public ThreadPoolTaskScheduler getUsersTableCleanScheduler() {
        return usersTableCleanScheduler;
    }

    public ExecutorService getNotificationTopicExecutor() {
        return notificationTopicExecutor;
    }

    public IMap<String, ApBean> getGlobalSessionsMap() {
        return globalSessionsMap;
    }

    public boolean isTesterMode() {
        return testerMode;
    }

    public boolean isSubscriptionEnabled() {
        return subscriptionEnabled;
    }

    public int getSessionQueueSize() {
        return sessionQueueSize;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public boolean isClusterEnabled() {
        return clusterEnabled;
    }

    public boolean isCacheBootstrapEnabled() {
        return cacheBootstrapEnabled;
    }

    public int getNotificationsPublishBatchSize() {
        return notificationsPublishBatchSize;
    }

    public int getNotificationsPublishPeriodSeconds() {
        return notificationsPublishPeriodSeconds;
    }

    public NotificationsTopicPublisher getNotificationsTopicPublisher() {
        return notificationsTopicPublisher;
    }

    public int getUsersExpireDays() {
        return usersExpireDays;
    }

    public int getMaxSubscribeResponseUsers() {
        return maxSubscribeResponseUsers;
    }
}
