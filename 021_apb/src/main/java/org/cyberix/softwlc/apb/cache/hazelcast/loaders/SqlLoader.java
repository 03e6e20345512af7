package org.cyberix.softwlc.apb.cache.hazelcast.loaders;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.MapLoader;
import com.hazelcast.map.MapLoaderLifecycleSupport;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.cyberix.softwlc.apb.cache.hazelcast.loaders.metrics.MapLoaderMetrics;

/**
 * Base of the map loaders that read the users table through a connection pool of their own.
 * ApplicationContext stores the pool size and the bootstrap settings with Properties.put as
 * Integer and Boolean objects, so they are read with get().
 */
public abstract class SqlLoader<K, V> implements MapLoader<K, V>, MapLoaderLifecycleSupport, MapLoaderMetrics {

    private HikariDataSource dataSource;
    private String mapName;

    protected boolean bootstrapEnabled;
    protected int bootstrapBatchSize;

    @Override
    public void init(HazelcastInstance hazelcastInstance, Properties properties, String mapName) {
        this.mapName = mapName;
        bootstrapEnabled = (Boolean) properties.get("cache.bootstrap.enabled");
        bootstrapBatchSize = (Integer) properties.get("cache.bootstrap.batchSize");

        HikariConfig config = new HikariConfig();
        config.setPoolName(mapName);
        config.setJdbcUrl((String) properties.get("jdbc.url"));
        config.setUsername((String) properties.get("jdbc.username"));
        config.setPassword((String) properties.get("jdbc.password"));
        config.setMaximumPoolSize((Integer) properties.get("jdbc.maxPoolSize"));
        dataSource = new HikariDataSource(config);
    }

    @Override
    public void destroy() {
        dataSource.close();
    }

    protected Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    @Override
    public String getMapName() {
        return mapName;
    }
}
