/*
 * Holds the configuration key names for the PCRF services and the value each key falls back to,
 * grouped by service. It also holds fixed file paths, regex patterns and field-name lists, plus
 * the settings for Hazelcast, Kafka, ClickHouse and MySQL. Most settings are a key string paired
 * with a _DEFAULT value. Nested JsonObject defaults such as BRAS_COA_DEFAULT bundle several pairs,
 * so a missing config section can be replaced whole, as coaDeliveryOptions does. Static fields are
 * initialised top to bottom on first use of the class, and several defaults are mutable Vert.x
 * JSON objects or arrays shared by every caller.
 */
package org.cyberix.softwlc.pcrf.common;

import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.nio.charset.Charset;
import java.time.temporal.ChronoUnit;
import java.util.regex.Pattern;

import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.vertx.radius.coa.CoaFilter;

/**
 * Constants and secondary functions
 */
public final class PcrfConst {

    // -------------------------------- System --------------------------------
    public static final String CONFIG_FILE = "/etc/cyberix-pcrf/cyberix-pcrf.json";
    /**
     * log4j2 reads this system property to choose its logger context selector, and it takes effect
     * only if set before log4j2 initialises.
     */
    public static final String LOG4J_CONTEXT_SELECTOR_PROP = "log4j2.contextSelector";
    /**
     * Fully qualified name of log4j2's asynchronous selector; when it is the value of the property
     * above, every logger becomes asynchronous.
     */
    public static final String LOG4J_ASYNC_CONTEXT_SELECTOR = "org.apache.logging.log4j.core.async.AsyncLoggerContextSelector";
    /**
     * Environment-variable form of the log4j2 config-file location; LOGGER_PROP below is the
     * system-property form of the same setting.
     */
    public static final String LOG4J_CONFIG_FILE_ENV = "LOG4J_CONFIGURATION_FILE";

    public static final String LOGGER_PROP = "log4j.configurationFile";
    public static final String LOGGER_FILE = "/etc/cyberix-pcrf/log4j.xml";

    /**
     * With the class also declared final, this private constructor means there can be no instances
     * or subclasses, so every member is used statically.
     */
    private PcrfConst() {
        // utility class
    }

    // -------------------------------- Services --------------------------------

    // ------ AccessService
    // ------

    public static final String AUTH_ADDRESS = "auth.address";
    public static final String AUTH_PORT = "auth.port";
    public static final String AUTH_ADDRESS_DEFAULT = "0.0.0.0";
    /**
     * This is a boxed Integer, not a compile-time constant, so like the other Integer and Long
     * defaults here it is assigned during class initialisation, in declaration order.
     */
    public static final Integer AUTH_PORT_DEFAULT = 31812;
    public static final String AUTH_MAC_OPEN_TIMEOUT_S = "auth.mac.open.timeout.s";
    public static final Long AUTH_MAC_OPEN_TIMEOUT_S_DEFAULT = 3600L;
    public static final String AUTH_MAC_WELCOME_SERVICE = "auth.mac.welcome.service";
    public static final String AUTH_MAC_WELCOME_SERVICE_DEFAULT = "WELCOME";

    public static final String ACCT_ADDRESS = "acct.address";
    public static final String ACCT_ADDRESS_DEFAULT = "0.0.0.0";
    public static final String ACCT_PORTS_LIST = "acct.ports";
    /**
     * Default accounting ports are 1813, the standard RADIUS accounting port, and 31813. A
     * JsonArray is mutable and this instance is shared, so code that reads the default must copy
     * it before adding or removing entries.
     */
    public static final JsonArray ACCT_PORTS_LIST_DEFAULT = new JsonArray()
            .add(1813)
            .add(31813);

    public static final String ACCT_SORM_ADDRESS = "acct.sorm.address";
    public static final String ACCT_SORM_ADDRESS_DEFAULT = "127.0.0.1";
    public static final String ACCT_SORM_PORT = "acct.sorm.port";
    public static final Integer ACCT_SORM_PORT_DEFAULT = 41813;
    public static final String ACCT_SORM_MIRRORING_ENABLED = "acct.sorm.mirroring.enabled";

    public static final String ACCT_VERTICLE_INSTANCE_PORT = "acct.verticle.instance.port";

    public static final String AAA_INSTANCES = "aaa.instances";
    public static final String AAA_HOST = "aaa.host";
    public static final String AAA_SECRET = "aaa.secret";
    public static final String AAA_AUTH_PORT = "aaa.auth.port";
    public static final String AAA_ACCT_PORT = "aaa.acct.port";
    public static final String AAA_TIMEOUT = "aaa.timeout";
    public static final String AAA_ATTEMPTS = "aaa.attempts";
    public static final int AAA_TIMEOUT_DEFAULT = 10;
    public static final int AAA_ATTEMPTS_DEFAULT = 1;

    public static final String AAA_REST_PORT = "aaa.rest.port";
    public static final int AAA_REST_PORT_DEFAULT = 7080;

    public static final String EMS_ROOT_DOMAIN = "ems.root.domain";
    public static final String DEFAULT_ROOT_DOMAIN = "root";

    public static final String LEASE_SAVER_ADDRESS = "lease.saver.address";
    public static final String LEASE_SAVER_PORT = "lease.saver.port";

    public static final String WEB_MONITORING_PORT = "web.monitoring.port";
    public static final int WEB_MONITORING_PORT_DEFAULT = 7070;

    public static final String CLUSTER_ENABLED = "cluster.enable";
    public static final String CLUSTER_EVENT_BUS_PORT = "cluster.eventBusPort";

    // ------------------------- Session Storage
    // --------------------------------

    public static final String SESSION_STORAGE = "session.storage";
    public static final String SESSION_CHECK_PERIOD_S = "session.check.period.s";
    public static final long SESSION_CHECK_PERIOD_S_DEFAULT = 300; // (sec) The
                                                                   // check
                                                                   // period
                                                                   // for
                                                                   // sessions
                                                                   // and
                                                                   // intervals
    public static final String UNAUTH_STORE_TIME_S = "unauth.store.time.s";
    public static final int UNAUTH_STORE_TIME_S_DEFAULT = 600;
    public static final String INTERVAL_NUMBER_EXPIRED = "interval.number.expired";
    public static final long SESSION_TIMEOUT_DEFAULT_S_DEFAULT = 3600;
    public static final int INTERVAL_NUMBER_EXPIRED_DEFAULT = 3; // Number after
                                                                 // which the
                                                                 // interval
                                                                 // is
                                                                 // considered
                                                                 // expired
    public static final String MIN_INTERVAL_S = "min.interval.s";
    public static final String DEFAULT_INTERVAL_S = "default.interval.s";
    /**
     * SESSION_STORAGE_DEFAULT below reads these two boxed defaults. Static fields are set top to
     * bottom, so these must stay declared above that map, or its entries would be null.
     */
    public static final Integer MIN_INTERVAL_S_DEFAULT = 45;
    public static final Integer DEFAULT_INTERVAL_S_DEFAULT = 600;

    public static final long DEFAULT_IDLE_TIMEOUT_S = 1800;
    public static final int DEFAULT_SESSION_LIMIT = 10000;

    /**
     * Fallback for the whole session.storage section, built from the key/default pairs above so
     * that each entry equals what a single-key lookup would return. SESSION_CHECK_PERIOD_S_DEFAULT
     * goes in as a long, while the other values are ints.
     */
    public static final JsonObject SESSION_STORAGE_DEFAULT = new JsonObject()
            .put(SESSION_CHECK_PERIOD_S, SESSION_CHECK_PERIOD_S_DEFAULT)
            .put(UNAUTH_STORE_TIME_S, UNAUTH_STORE_TIME_S_DEFAULT)
            .put(INTERVAL_NUMBER_EXPIRED, INTERVAL_NUMBER_EXPIRED_DEFAULT)
            .put(MIN_INTERVAL_S, MIN_INTERVAL_S_DEFAULT)
            .put(DEFAULT_INTERVAL_S, DEFAULT_INTERVAL_S_DEFAULT);

    // ------------------------------ RADIUS_COA
    // ------------------------------

    public static final String BRAS_COA = "bras.coa";
    public static final String COA_TIMEOUT = "coa.timeout";
    public static final int COA_TIMEOUT_DEFAULT = 60;
    public static final String COA_ATTEMPTS = "coa.attempts";
    public static final int COA_ATTEMPTS_DEFAULT = 3;
    public static final String COA_ADDRESS = "coa.address";
    public static final String COA_ADDRESS_DEFAULT = "0.0.0.0";
    public static final String COA_PORT = "coa.port";
    public static final int COA_PORT_DEFAULT = 4382;
    public static final String REMOTE_COA_PORT = "remote.coa.port";
    /**
     * 3799 is the standard RADIUS dynamic-authorization port for CoA and Disconnect requests sent
     * to the remote side. COA_PORT_DEFAULT above is a separate local port.
     */
    public static final int REMOTE_COA_PORT_DEFAULT = 3799;
    public static final String COA_SECRET = "coa.secret";
    public static final String COA_SECRET_DEFAULT = "testing123";
    /**
     * RADIUS_NBI_WORKER_POOL_SIZE and WORKER_POOL_SIZE use the same key text. The three are told
     * apart only by the config object they are read from; this one sits inside BRAS_COA_DEFAULT.
     */
    public static final String BRAS_COA_WORKER_POOL_SIZE = "worker.pool.size";
    public static final int BRAS_COA_WORKER_POOL_SIZE_DEFAULT = 20;
    public static final String BRAS_COA_WORKER_POOL_NAME = "bras-coa-worker";
    public static final String PERIOD = "period";
    public static final int PERIOD_DEFAULT = 14;
    public static final String UNIT = "unit";
    public static final String LOG_STORE_PERIOD = "log.store.period";
    /**
     * This is 14, the same count as PERIOD_DEFAULT, multiplied by ConfigTimeUnit.D.getMin(). Using
     * ConfigTimeUnit here initialises that class while PcrfConst is still being initialised.
     */
    public static final int LOG_STORE_PERIOD_M_DEFAULT = 14 * ConfigTimeUnit.D.getMin();
    /**
     * Holds the same default in structured form: period 14, with unit set to the enum name of
     * ConfigTimeUnit.D, which is the string "D". Keep it in step with LOG_STORE_PERIOD_M_DEFAULT
     * when either one changes.
     */
    public static final JsonObject LOG_STORE_PERIOD_DEFAULT = new JsonObject()
            .put(PERIOD, PERIOD_DEFAULT)
            .put(UNIT, ConfigTimeUnit.D.name());
    public static final String LOG_CLEAN_PERIOD = "log.clean.period.s";
    public static final int LOG_CLEAN_PERIOD_DEFAULT = 600;
    public static final String ACCOUNTING_OPTIONS = "accounting.options";

    /**
     * The keys are JsonMsgLabel constant names, so renaming one of those constants also renames
     * its config key. A batch_interval_ms of 300_000 is five minutes, and the queue load limit is
     * 1000.
     */
    public static final JsonObject ACCOUNTING_OPTIONS_DEFAULT = new JsonObject()
            .put(JsonMsgLabel.use_mysql.name(), true)
            .put(JsonMsgLabel.use_clickhouse.name(), true)
            .put(JsonMsgLabel.max_queue_load.name(), 1000)
            .put(JsonMsgLabel.batch_interval_ms.name(), 300_000);

    /**
     * coaDeliveryOptions uses this whole-section fallback when the config has no bras.coa object.
     * Its timeout and attempts equal COA_TIMEOUT_DEFAULT and COA_ATTEMPTS_DEFAULT, so a missing
     * section and an empty one give the same send timeout. The local COA_ADDRESS and COA_PORT
     * settings are not part of it.
     */
    public static final JsonObject BRAS_COA_DEFAULT = new JsonObject()
            .put(COA_TIMEOUT, COA_TIMEOUT_DEFAULT)
            .put(COA_ATTEMPTS, COA_ATTEMPTS_DEFAULT)
            .put(REMOTE_COA_PORT, REMOTE_COA_PORT_DEFAULT)
            .put(COA_SECRET, COA_SECRET_DEFAULT)
            .put(BRAS_COA_WORKER_POOL_SIZE, BRAS_COA_WORKER_POOL_SIZE_DEFAULT);

    /**
     * Kept as the ChronoUnit constant name, HOURS, so that the JSON default holds a plain string
     * rather than an enum value.
     */
    public static final String DEFAULT_TARIFFS_UPDATE_UNIT_VALUE = ChronoUnit.HOURS.name();
    public static final int DEFAULT_TARIFFS_UPDATE_INTERVAL_VALUE = 1;
    public static final boolean DEFAULT_APB_ENABLED_VALUE = false;
    public static final String DEFAULT_APB_HOST_VALUE = "localhost";
    public static final int DEFAULT_APB_PORT_VALUE = 8090;

    public static final String TARIFFS_UPDATE_INTERVAL = "tariffs.update.interval";
    /**
     * The default refresh is once an hour: interval 1, unit HOURS. The JsonMsgLabel keys
     * apb_enabled, apb_host and apb_port produce the same strings as APB_ENABLED, APB_HOST and
     * APB_PORT further down, because Enum.name() returns the constant's identifier.
     */
    public static final JsonObject TARIFFS_UPDATE_INTERVAL_DEFAULT = new JsonObject()
            .put(JsonMsgLabel.unit.name(), DEFAULT_TARIFFS_UPDATE_UNIT_VALUE)
            .put(JsonMsgLabel.interval.name(), DEFAULT_TARIFFS_UPDATE_INTERVAL_VALUE)
            .put(JsonMsgLabel.apb_enabled.name(), DEFAULT_APB_ENABLED_VALUE)
            .put(JsonMsgLabel.apb_host.name(), DEFAULT_APB_HOST_VALUE)
            .put(JsonMsgLabel.apb_port.name(), DEFAULT_APB_PORT_VALUE);

    public static final String BRAS_CRON_UPDATE_INTERVAL = "bras.cron.update.interval";
    /**
     * Same shape as the tariffs default but without the apb entries: interval 1, unit HOURS.
     */
    public static final JsonObject BRAS_CRON_UPDATE_INTERVAL_DEFAULT = new JsonObject()
            .put(JsonMsgLabel.unit.name(), ChronoUnit.HOURS.name())
            .put(JsonMsgLabel.interval.name(), 1);

    // ------------------------------ RadiusNBIServices
    // ------------------------------
    public static final String RADIUS_NBI = "radius.nbi";
    public static final String RADIUS_NBI_WDSL_URL = "wdsl.url";
    public static final String RADIUS_NBI_USERNAME = "username";
    public static final String RADIUS_NBI_PASSWORD = "password";
    public static final String RADIUS_NBI_TIMEOUT_CONNECTION_MS = "connection.timeout.ms";
    public static final String RADIUS_NBI_REQUEST_CONNECTION_MS = "request.timeout.ms";
    public static final String RADIUS_NBI_WORKER_POOL_SIZE = "worker.pool.size";

    /**
     * These boxed values feed RADIUS_NBI_DEFAULT and must stay declared above it so they are set
     * before that map is built. 30000 ms allows 30 seconds to connect and 120000 ms allows two
     * minutes per request.
     */
    public static final Integer RADIUS_NBI_TIMEOUT_CONNECTION_MS_DEFAULT = 30000;
    public static final Integer RADIUS_NBI_REQUEST_CONNECTION_MS_DEFAULT = 120000;
    public static final Integer RADIUS_NBI_WORKER_POOL_SIZE_DEFAULT = 4;
    public static final String RADIUS_NBI_WORKER_POOL_NAME = "radiusNBIWorkerPool";

    /**
     * Nested defaults for the radius.nbi section. Its keys, such as wdsl.url and username, are
     * relative, so they mean something only when read from this nested object.
     */
    public static final JsonObject RADIUS_NBI_DEFAULT = new JsonObject()
            .put(RADIUS_NBI_WDSL_URL, "http://localhost:8080/axis2/services/RadiusNbiService?wsdl")
            .put(RADIUS_NBI_USERNAME, "admin")
            .put(RADIUS_NBI_PASSWORD, "password")
            .put(RADIUS_NBI_TIMEOUT_CONNECTION_MS, RADIUS_NBI_TIMEOUT_CONNECTION_MS_DEFAULT)
            .put(RADIUS_NBI_REQUEST_CONNECTION_MS, RADIUS_NBI_REQUEST_CONNECTION_MS_DEFAULT)
            .put(RADIUS_NBI_WORKER_POOL_SIZE, RADIUS_NBI_WORKER_POOL_SIZE_DEFAULT);


    // ------------------------------ GenericApRegistrar
    // ------------------------------

    public static final String MAX_APS_IN_QUEUE = "max_aps_in_queue";
    public static final String AP_REGISTER_INTERVAL_MS = "ap_register_interval_ms";
    public static final String ADDED_AP_CACHE_TTL_MS = "added_ap_cache_ttl_ms";
    public static final String AP_REGISTRAR_HOST = "host";
    /**
     * The APB keys are absent from GENERIC_AP_REGISTRAR_OPTIONS_DEFAULT, so looking one up on that
     * default finds nothing and needs its own fallback.
     */
    public static final String APB_ENABLED = "apb_enabled";
    public static final String APB_HOST = "apb_host";
    public static final String AP_REGISTRAR_PORT = "port";
    public static final String APB_PORT = "apb_port";
    public static final String GENERIC_AP_WORKER_SIZE = "worker_pool_size";

    public static final String GENERIC_AP_REGISTRAR_OPTIONS = "generic.ap.registrar";
    /**
     * These keys use underscores, unlike the dotted keys elsewhere. The interval and TTL are long
     * literals: 600_000 ms is ten minutes between registrations and 120_000 ms is a two-minute
     * cache lifetime. The queue limit is 5000 and the worker pool is 8.
     */
    public static final JsonObject GENERIC_AP_REGISTRAR_OPTIONS_DEFAULT = new JsonObject()
            .put(MAX_APS_IN_QUEUE, 5000)
            .put(AP_REGISTER_INTERVAL_MS, 600_000L)
            .put(ADDED_AP_CACHE_TTL_MS, 120_000L)
            .put(AP_REGISTRAR_HOST, "localhost")
            .put(AP_REGISTRAR_PORT, 8080)
            .put(GENERIC_AP_WORKER_SIZE, 8);

    public static final String PROXY_VERTICLE = "proxy.verticle";

    public static final String SERVICE_STORAGE_VERTICLE = "service.storage.verticle";
    public static final String SERVICE_STORAGE_VERTICLE_LOCAL = "service.storage.verticle.local";

    public static final String BRAS_COA_EXECUTOR_VERTICLE = "bras.coa.executor.verticle";
    public static final String BRAS_COA_EXECUTOR_VERTICLE_LOCAL = "bras.coa.executor.verticle.local";

    public static final String CRON_SERVICE_REAUTH_VERTICLE = "cron.service.reauth.verticle";

    public static final String SERVICE_REQUEST_VERTICLE = "service.request.verticle";
    public static final String SERVICE_REQUEST_VERTICLE_JSON = "service.request.verticle.json";
    public static final String SERVICE_ACCT_VERTICLE = "service.acct.verticle";
    public static final String SERVICE_ACCT_VERTICLE_JSON = "service.acct.verticle.json";
    public static final String SERVICE_ONLINE_VERTICLE = "service.online.verticle";
    public static final String SERVICE_ONLINE_VERTICLE_JSON = "service.online.verticle.json";
    public static final String SCRIPT_REQUEST_VERTICLE = "script.request.verticle";
    public static final String SCRIPT_REQUEST_VERTICLE_CMD = "script.request.verticle.cmd";
    public static final String SCRIPT_REQUEST_VERTICLE_LOCAL = "script.request.verticle.local";
    public static final String OPEN_SESSION_VERTICLE_LOCAL = "open.session.verticle.local";
    public static final String PROCESS_ACCT_LOGIN_USER_SESSION_VERTICLE = "process.acct.login.user.session.verticle";
    public static final String PROCESS_AUTH_USER_SESSION_VERTICLE = "process.auth.user.session.verticle";
    public static final String CHECK_USER_LIMITATION_VERTICLE = "check.user.limitation.verticle";
    public static final String UPDATE_SESSION_VERTICLE = "update.session.verticle";
    public static final String ACCOUNT_DISCONNECT_VERTICLE = "account.disconnect.verticle";
    public static final String START_AND_AUTH_USER_SESSION_VERTICLE = "start.and.auth.user.session.verticle";
    public static final String PROCESS_GET_USER_SESSION_LIST_VERTICLE = "process.get.user.session.list.verticle";
    public static final String DISCONNECT_OTHER_SESSIONS_VERTICE = "disconnect.other.sessions.verticle";

    public static final String SUBNETS_VERTICLE = "subnets.verticle";
    public static final String SUBNETS_VERTICLE_LOCAL = "subnets.verticle.local";

    public static final String FILTERS_VERTICLE = "filters.verticle";
    public static final String FILTERS_VERTICLE_LOCAL = "filters.verticle.local";

    public static final String APPS_VERTICLE = "apps.verticle";
    public static final String SHAPER_VERTICLE = "shaper.verticle";
    public static final String SHAPER_VERTICLE_JSON = "shaper.verticle.json";
    public static final String SHAPER_VERTICLE_LOCAL = "shaper.verticle.local";

    public static final String ACCT_DB_STORE_VERTICLE = "acct.db.store.verticle";
    public static final String ACCT_DB_STORE_VERTICLE_CMD = "acct.db.store.verticle.cmd";
    public static final String ACCT_DB_STORE_VERTICLE_LOCAL = "acct.db.store.verticle.local";


    public static final String ACCT_UPD_QUOTA_VERTICLE = "acct.update.quota.verticle";
    public static final String MAC_AUTH_VERTICLE = "mac.auth.verticle";
    public static final String MAC_AUTH_VERTICLE_CMD = "mac.auth.verticle.cmd";
    public static final String TIME_VERTICLE = "time.veticle";
    public static final String MCDONALDS_VERTICLE = "mcdonalds.veticle";

    public static final String ACCT_VERTICLE_LOCAL = "acct.verticle.local";
    public static final String CHECK_TARIFFS_STATE_PERIOD_VERTICLE_LOCAL = "tariffs.verticle.periodic.check.local";
    public static final String RADIUS_NBI_VERTICLE_LOCAL = "radius.nbi.verticle.local";

    public static final String OTT_VERTICLE = "ott.verticle";
    public static final String OTT_VERTICLE_JSON = "ott.verticle.json";
    public static final String TRAP_VERTICLE_CMD = "trap.verticle.cmd";

    public static final String GENERIC_AP_REGISTRAR_VERTICLE = "generic.ap.registrar.verticle";
    public static final String GENERIC_AP_REGISTRAR_VERTICLE_CACHES = "generic.ap.registrar.verticle.caches";


    public static final String RADIUS_PACKET_CODEC = "radius.packet.codec";
    public static final String DATAGRAM_CODEC = "datagram.codec";
    /**
     * 4096 bytes is the largest packet length RADIUS allows, so a buffer of this size holds any
     * valid packet.
     */
    public static final int RADIUS_PACK_LEN = 4096;
    public static final String CODEC_NAS_SECRET = "testing123";

    public static final String ACCEPT_USER = "jesus";

    /**
     * This pattern has no anchors, so Matcher.find accepts any string that contains a digit run,
     * such as "ab12". With String.matches, both this and DIGIT_ONLY_REGEX require the whole string
     * to be digits.
     */
    public static final String DIGIT_REGEX = "\\d+";
    public static final String DIGIT_ONLY_REGEX = "^\\d+$";
    public static final String SEPARATOR = ":";
    /**
     * A character class holding one colon, for regex APIs such as String.split; SEPARATOR is the
     * literal form for joining. For example, "a:b:c".split(SEPARATOR_REGEX) gives three parts.
     */
    public static final String SEPARATOR_REGEX = "[:]";

    public static final String NAS_IP_SECRET_STORAGE_NAME = "nas.ip.secret.storage";

    public static final int MS = 1_000;

    // //////////////////////// CLUSTER
    // /////////////////////////////////

    public static final String HAZELCAST_CLUSTER_CONFIG = "/etc/cyberix-pcrf/hazelcast-cluster.xml";

    public static final String HAZELCAST_LOCAL_CONFIG = "/etc/cyberix-pcrf/hazelcast-local.xml";

    public static final String SERVICE_ONLINE_MAP = "serviceOnlineMap";

    /**
     * Six parameter names in a fixed order: user name, domain, session, NAS IP, VRF and L2
     * interface. Arrays are mutable, so callers must not write into this shared instance.
     */
    public static final String[] GET_USER_SESSION_LIST_PARS = {JsonMsgLabel.user_name.name(),
            JsonMsgLabel.user_domain.name(), JsonMsgLabel.session.name(), JsonMsgLabel.nas_ip.name(),
            JsonMsgLabel.vrf.name(), JsonMsgLabel.l2interface.name()};

    public static final char END_LINE = '\n';
    /**
     * Fallback database settings. The JDBC URL also fixes UTF-8 and 5000 ms connect and socket
     * timeouts, and the pool is capped at 48 connections.
     */
    public static final JsonObject RADIUS_DB_DEFAULT = new JsonObject()
            .put("url", "jdbc:mysql://localhost/radius?useUnicode=true&characterEncoding=utf8&relaxAutoCommit=true"
                    + "&connectTimeout=5000&socketTimeout=5000")
            .put("user", "javauser")
            .put("password", "javapassword")
            .put("max_pool_size", 48);

    /**
     * An actualization_period_ms of 10_000 is ten seconds.
     */
    public static final JsonObject CLICKHOUSE_CONFIG_DEFAULT = new JsonObject()
            .put("url", "jdbc:clickhouse://localhost:8123/radius")
            .put("user_name", "default")
            .put("user_password", "")
            .put("actualization_period_ms", 10_000);

    /**
     * Seven field names: queued_start and queued_finish come from CoaFilter and the other five
     * from JsonMsgLabel. Like the array above, this shared array must not be modified.
     */
    public static final String[] GET_COA_LOG_PARS = {JsonMsgLabel.nas_ip.name(),
            JsonMsgLabel.subCommand.name(),
            JsonMsgLabel.queued_date.name(),
            CoaFilter.queued_start.name(),
            CoaFilter.queued_finish.name(),
            JsonMsgLabel._id.name(),
            JsonMsgLabel.node_id.name()};

    public static final String UNKNOWN = "UNKNOWN";

    public static final String EST = "";
    public static final String EST_SQL = "''";

    // Up to 20 comma-separated VLAN ids in the range 1..4094
    public static final Pattern VLAN_REG = Pattern.compile("^(([1-9]|[1-9][0-9]|[1-9][0-9][0-9]|100[0-9]|10[1-9][0-9]|1[1-9][0-9][0-9]|[2-3][0-9][0-9][0-9]|409[0-4]|40[0-8][0-9])[,]){0,19}([1-9]|[1-9][0-9]|[1-9][0-9][0-9]|100[0-9]|10[1-9][0-9]|1[1-9][0-9][0-9]|[2-3][0-9][0-9][0-9]|409[0-4]|40[0-8][0-9])$");

    /**
     * Allows one to 32 characters, each from the bracketed set, which includes space, word
     * characters, '.' and '!'. The ^ and $ anchors make find behave like a whole-string match.
     * SSID_PATTERN compiles it once so callers avoid recompiling it on every check.
     */
    public static final String SSID_REGEXP = "^[ \\w-.!]{1,32}$";
    public static final Pattern SSID_PATTERN = Pattern.compile(SSID_REGEXP);

    public static final String PCRF_EXPIRED_TERMINATE_CAUSE = "Pcrf-Expired";

    public static final String FILTERS_CACHE_DIR = "filters.cache.dir";
    public static final String FILTERS_CACHE_DIR_DEFAULT = "/var/lib/cyberix-pcrf/filters/";

    public static final String LOCK_BRAS_CRON = "lock_bras_cron";

    /**
     * Matches zero or more characters from space (0x20) to tilde (0x7E), that is, printable ASCII.
     * With matches(), "user1" passes, while a tab or a non-ASCII letter fails, and the empty
     * string passes because of the star. The pattern has no anchors, so find() succeeds on every
     * input.
     */
    public static final Pattern USER_NAME_PATTERN = Pattern.compile("[\\x20-\\x7E]*");

    /**
     * These equal the ChronoUnit constant names MINUTES, HOURS and DAYS, so they compare directly
     * with values stored via ChronoUnit.name(), such as DEFAULT_TARIFFS_UPDATE_UNIT_VALUE.
     */
    public static final String TARIFF_MINUTES = "MINUTES";
    public static final String TARIFF_HOURS = "HOURS";
    public static final String TARIFF_DAYS = "DAYS";

    public static final int AV_PAIR_FORBIDDEN_VALUE = -1;

    //-------------------- KAFKA ---------------------------------------

    public static final String KAFKA = "kafka";
    public static final String MCD_ENABLED = "mcd.enabled";

    public static final String KAFKA_TOPIC = "topic";
    public static final String CIRCUIT_BREAKER = "circuit.breaker";
    public static final String PRODUCER = "producer";

    public static final String KAFKA_CIRCUIT_BREAKER_NAME = "kafka-circuit-breaker";
    /**
     * These circuit-breaker limits are copied into KAFKA_DEFAULT: three failures, a 30-second
     * timeout and a 10-second reset time.
     */
    public static final int KAFKA_CIRCUIT_BREAKER_MAX_FAILURES = 3;
    public static final long KAFKA_CIRCUIT_BREAKER_TIMEOUT_MS = 30_000;
    public static final long KAFKA_CIRCUIT_BREAKER_RESET_TIME_MS = 10_000;

    public static final String KAFKA_TOPIC_DEFAULT = "mcd";
    public static final boolean MCD_ENABLED_DEFAULT = false;
    /**
     * The producer values are strings, the form in which Kafka client properties are usually
     * given, and they fill KAFKA_DEFAULT's producer object.
     */
    public static final String LINGER_MS_DEFAULT = "100";
    public static final String BOOTSTRAP_SERVERS_DEFAULT = "localhost:9092";
    public static final String MAX_BLOCK_MS_DEFAULT = "30000";
    public static final String REQUEST_TIMEOUT_MS_DEFAULT = "14000";
    public static final String DELIVERY_TIMEOUT_MS_DEFAULT = "30000";
    public static final String RETRIES_DEFAULT = "1";
    public static final String ACKS_DEFAULT = "1";


    /**
     * Builds event-bus DeliveryOptions whose send timeout covers a whole CoA exchange: every
     * attempt waiting its full timeout, plus 30 seconds of slack. config must not be null, since
     * it is dereferenced at once.
     */
    public static DeliveryOptions coaDeliveryOptions(final JsonObject config) {
        // Vert.x returns the given default when bras.coa is absent, so a config without that
        // section falls back to BRAS_COA_DEFAULT.
        final JsonObject coaConfig = config.getJsonObject(PcrfConst.BRAS_COA, BRAS_COA_DEFAULT);

        // When bras.coa exists but lacks the timeout or attempts key, the per-key defaults still
        // apply.
        final int coaTimeoutS = coaConfig.getInteger(COA_TIMEOUT, COA_TIMEOUT_DEFAULT);
        final int coaAttempts = coaConfig.getInteger(COA_ATTEMPTS, COA_ATTEMPTS_DEFAULT);

        // The 1000L literal makes the whole product long, so large settings cannot overflow an
        // int. With the defaults, 1000 × 60 × 3 + 30_000 = 210_000 ms, which is three and a half
        // minutes.
        return new DeliveryOptions().setSendTimeout(1000L * coaTimeoutS * coaAttempts + 30_000L);
    }

    /**
     * Fields are initialised in textual order whatever methods sit between them, and every value
     * this map reads is declared above it. circuit.breaker and producer are nested objects, and
     * mcd.enabled defaults to false.
     */
    public static final JsonObject KAFKA_DEFAULT = new JsonObject()
            .put(CIRCUIT_BREAKER, new JsonObject()
                    .put("timeout.ms", KAFKA_CIRCUIT_BREAKER_TIMEOUT_MS)
                    .put("reset.ms", KAFKA_CIRCUIT_BREAKER_RESET_TIME_MS)
                    .put("max.failures", KAFKA_CIRCUIT_BREAKER_MAX_FAILURES))
            .put(PRODUCER, new JsonObject()
                    .put("bootstrap.servers", BOOTSTRAP_SERVERS_DEFAULT)
                    .put("linger.ms", LINGER_MS_DEFAULT)
                    .put("max.block.ms", MAX_BLOCK_MS_DEFAULT)
                    .put("request.timeout.ms", REQUEST_TIMEOUT_MS_DEFAULT)
                    .put("delivery.timeout.ms", DELIVERY_TIMEOUT_MS_DEFAULT)
                    .put("acks", ACKS_DEFAULT)
                    .put("retries", RETRIES_DEFAULT)
                    .put("topic", KAFKA_TOPIC_DEFAULT))
            .put(MCD_ENABLED, MCD_ENABLED_DEFAULT);

    /**
     * Encoded with the platform default charset; the literal is ASCII, so its bytes are the same
     * under any ASCII-compatible default. The array is shared and mutable, so callers must not
     * change its contents.
     */
    public static final byte[] CISCO_NO_PASSWORD = "CISCO-NO-PASSWORD".getBytes(Charset.defaultCharset());

    /**
     * Top-level worker pool setting with a default of 40. It has the same key text as the CoA and
     * NBI pool sizes but is read at a different level of the config.
     */
    public static final String WORKER_POOL_SIZE = "worker.pool.size";
    public static final int WORKER_POOL_SIZE_DEFAULT = 40;
    public static final String PCRF = "pcrf";
    public static final String HOTSPOT_DEF_ACCESS_LISTS_COLLECTION = "hotspotDefAccessLists";
    public static final String HOTSPOT_ACCESS_LISTS_COLLECTION = "hotspotAccessLists";
}
