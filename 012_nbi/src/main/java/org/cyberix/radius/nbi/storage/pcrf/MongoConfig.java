/*
 * Holds the settings of one Mongo database and lazily creates one client for them. The first
 * getDatabase call builds the client, with server selection bounded by the timeout in
 * milliseconds, and takes the database name from the URI. Close releases the client, and a later
 * getDatabase builds a new one. Both methods are synchronized, so concurrent callers share one
 * client.
 */
package org.cyberix.radius.nbi.storage.pcrf;

import java.util.concurrent.TimeUnit;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

/**
 * Connection to one Mongo database: URI (mongodb://host:port/db), enabled flag and timeout (ms).
 */
public class MongoConfig {
    private final String uri;
    private final boolean enabled;
    private final long timeout;
    private MongoClient client;

    public MongoConfig(String uri, boolean enabled, long timeout) {
        this.uri = uri;
        this.enabled = enabled;
        this.timeout = timeout;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getTimeout() {
        return timeout;
    }

    public synchronized MongoDatabase getDatabase() {
        ConnectionString connection = new ConnectionString(uri);
        if (client == null) {
            client = MongoClients.create(MongoClientSettings.builder().applyConnectionString(connection)
                    .applyToClusterSettings(b -> b.serverSelectionTimeout(timeout, TimeUnit.MILLISECONDS)).build());
        }
        // connection.getDatabase() is null when the URI has no database path, so the URI must name
        // a database.
        return client.getDatabase(connection.getDatabase());
    }

    public synchronized void close() {
        if (client != null) {
            client.close();
            client = null;
        }
    }
}
