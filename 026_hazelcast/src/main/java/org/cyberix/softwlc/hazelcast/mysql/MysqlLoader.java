/*
 * Base of the MySQL-backed Hazelcast map loaders. Hazelcast calls init before any load; init
 * merges the main config file with environment overrides and takes the loader's section or its
 * default. It then binds the loader to a Hikari pool from a static cache keyed by URL and user.
 * Subclasses open connections through getConnection and count misses through the metrics
 * interface, tagged with the map name.
 */
package org.cyberix.softwlc.hazelcast.mysql;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.MapLoader;
import com.hazelcast.map.MapLoaderLifecycleSupport;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import io.vertx.configuration.EnvironmentToJsonParser;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.hazelcast.metrics.MapLoaderMetrics;

/**
 * Base of the Hazelcast loaders that read MySQL. The map properties name the main config file
 * (configPath) and, optionally, the prefix of environment overrides (environmentPrefix); the
 * section connConfig of that config ({url,user,password,max_pool_size}, else the default) gives
 * one Hikari pool, shared by every loader of the same section.
 */
public abstract class MysqlLoader<K, V> implements MapLoader<K, V>, MapLoaderLifecycleSupport, MapLoaderMetrics {

    /**
     * Static, so all loaders in the JVM with the same URL and user share one pool; the first
     * loader to ask fixes its password, size and name.
     */
    private static final Map<String, HikariDataSource> POOLS = new ConcurrentHashMap<>();

    protected Logger logger = LogManager.getLogger(getClass());
    protected final String connConfig;

    private final JsonObject defaultConfig;
    private String mapName;
    private HikariDataSource dataSource;

    protected MysqlLoader(String connConfig, JsonObject defaultConfig) {
        this.connConfig = connConfig;
        this.defaultConfig = defaultConfig;
    }

    @Override
    public void init(HazelcastInstance hazelcastInstance, Properties properties, String mapName) {
        this.mapName = mapName;
        String configPath = properties.getProperty("configPath");
        // The map property wins; the JVM system property is only the fallback.
        String prefix = Optional.ofNullable(properties.getProperty("environmentPrefix"))
                .orElseGet(() -> System.getProperty("environmentPrefix"));
        JsonObject mainConfig = new JsonObject();
        try {
            // A missing file is logged and the config stays empty, so the section default applies.
            if (configPath != null && new File(configPath).exists()) {
                mainConfig.mergeIn(new JsonObject(FileUtils.readFileToString(new File(configPath), StandardCharsets.UTF_8)));
            } else {
                logger.error("Main config '{}' of map {} not found, using defaults", configPath, mapName);
            }
            if (prefix != null) {
                // The true flag merges nested objects deeply, so an override replaces single keys
                // of a section rather than the whole section.
                mainConfig.mergeIn(EnvironmentToJsonParser.createWithPrefix(prefix).getJsonObject(), true);
            }
        } catch (Exception e) {
            // A read or parse failure keeps whatever was merged so far, and the default still
            // covers an absent section.
            logger.error("MySQL loader of {}: failed to read main config {}", mapName, configPath, e);
        }
        JsonObject db = mainConfig.getJsonObject(connConfig, defaultConfig);
        // Cache key is the URL and user joined by "|", so a different password alone does not give
        // a new pool.
        String key = db.getString("url") + "|" + db.getString("user");
        dataSource = POOLS.computeIfAbsent(key, k -> {
            HikariConfig hc = new HikariConfig();
            hc.setJdbcUrl(db.getString("url"));
            hc.setUsername(db.getString("user"));
            hc.setPassword(db.getString("password"));
            // Eight connections when the section gives no size.
            hc.setMaximumPoolSize(db.getInteger("max_pool_size", 8));
            hc.setPoolName("hz-" + connConfig);
            // A negative fail timeout starts the pool without a first connection. Init therefore
            // succeeds with the database down, and errors appear later in getConnection.
            hc.setInitializationFailTimeout(-1);
            return new HikariDataSource(hc);
        });
    }

    protected Connection getConnection() throws SQLException {
        // Before init the pool is null, so loads fail with this SQLException, which the subclasses
        // catch.
        if (dataSource == null) throw new SQLException("Loader of " + mapName + " is not initialized");
        return dataSource.getConnection();
    }

    /**
     * Only logs; the pool stays in the shared cache for other loaders.
     */
    @Override
    public void destroy() {
        logger.debug("Destroy {}", mapName);
    }

    @Override
    public String getMapName() {
        return mapName;
    }
}
