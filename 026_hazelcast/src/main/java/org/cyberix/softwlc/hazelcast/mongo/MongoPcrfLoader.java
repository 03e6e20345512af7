/*
 * Base for Hazelcast map loaders that read from a single MongoDB collection. init builds a
 * configuration by reading the JSON file named by the 'configPath' property and overlaying
 * prefixed environment variables. It then takes the sub-object named by connConfig, falling back
 * to the constructor default, and opens a client from its connection_string. Subclasses use the
 * protected collection in their load methods. It stays null whenever init returns early, so each
 * load must check it first. destroy closes the client.
 */
package org.cyberix.softwlc.hazelcast.mongo;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.MapLoader;
import com.hazelcast.map.MapLoaderLifecycleSupport;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import io.vertx.configuration.EnvironmentToJsonParser;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.bson.Document;
import org.cyberix.softwlc.hazelcast.metrics.MapLoaderMetrics;

public abstract class MongoPcrfLoader<K, V> implements MapLoader<K, V>, MapLoaderLifecycleSupport, MapLoaderMetrics {
    protected Logger logger = LoggerFactory.getLogger(getClass());
    protected final String connConfig;

    /**
     * Set only at the end of a successful init; null before that or after any failed init step.
     */
    protected MongoCollection<Document> collection;

    private final String collectionName;
    private final JsonObject defaultConfig;
    private String mapName;
    private MongoClient mongoClient;

    public MongoPcrfLoader(String collectionName, String connConfig, JsonObject defaultConfig) {
        this.collectionName = collectionName;
        this.connConfig = connConfig;
        this.defaultConfig = defaultConfig;
    }

    @Override
    public void init(HazelcastInstance hazelcastInstance, Properties properties, String mapName) {
        this.mapName = mapName;
        String configPath = properties.getProperty("configPath");
        logger.debug("MySQL Loader Config Path: " + configPath);
        if (configPath == null) {
            logger.error("Property 'configPath' not found at hazelcast.xml");
            return;
        }
        // The map's own properties win over the JVM system property. A null prefix skips the
        // environment overlay entirely.
        String environmentConfigPrefix = Optional.ofNullable(properties.getProperty("environmentPrefix"))
                .orElseGet(() -> System.getProperty("environmentPrefix"));
        logger.debug("MySQL Loader Environment prefix: " + environmentConfigPrefix);
        File mainConfigFile = new File(configPath);
        JsonObject mainConfig = new JsonObject();
        try {
            if (mainConfigFile.exists()) {
                String configContent = FileUtils.readFileToString(mainConfigFile, StandardCharsets.UTF_8.name());
                // The file is merged into an empty object, so its top-level keys are copied as
                // they are.
                mainConfig.mergeIn(new JsonObject(configContent));
            }
            if (environmentConfigPrefix != null) {
                JsonObject environmentConfig = EnvironmentToJsonParser.createWithPrefix(environmentConfigPrefix).getJsonObject();
                // Deep merge, so an environment value replaces only the matching nested field and
                // keeps its sibling keys from the file.
                mainConfig.mergeIn(environmentConfig, true);
            }
        } catch (Exception e) {
            logger.error("MongoDB '{}' loader: failed to read main config from {}", e, collectionName, mainConfigFile);
            return;
        }
        // When the file has no connConfig entry, the constructor default is used whole.
        JsonObject mongoConfig = mainConfig.getJsonObject(connConfig, defaultConfig);
        String connectionString = mongoConfig.getString("connection_string");
        if (connectionString == null) {
            logger.error("MongoDB '{}' loader: connection_string not found at {}", collectionName, mainConfigFile);
            return;
        }
        MongoClientURI uri = new MongoClientURI(connectionString);
        // A repeated init would otherwise leave the earlier client and its connections open.
        if (mongoClient != null) {
            mongoClient.close();
        }
        mongoClient = new MongoClient(uri);
        MongoDatabase db = mongoClient.getDatabase(uri.getDatabase());
        collection = db.getCollection(collectionName);
    }

    @Override
    public void destroy() {
        if (mongoClient != null) {
            mongoClient.close();
            // Clearing the field makes a second destroy a no-op and lets a later init skip closing
            // it.
            mongoClient = null;
        }
    }

    @Override
    public String getMapName() {
        return mapName;
    }
}
