/*
 * Builds one HikariCP connection pool bean from bound JDBC settings and pool settings. Which bean
 * method runs depends on schema-management.enabled, but both call the same factory method, so the
 * pool is configured the same way either way. When schema management is on, the pool is created
 * only after the bean named schema-management.SchemaManager.
 */
package org.cyberix.softwlc.springboot.database.autoconfigure.management.hikari;

import com.zaxxer.hikari.HikariDataSource;

import org.cyberix.softwlc.springboot.database.autoconfigure.JdbcConfiguration;
import org.cyberix.softwlc.springboot.database.autoconfigure.management.SchemaManagementAutoConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

/**
 * The whole class is skipped unless HikariDataSource is on the classpath and no HikariDataSource
 * bean is already defined.
 */
@Configuration
@AutoConfigureAfter(SchemaManagementAutoConfiguration.class)
@ConditionalOnClass(HikariDataSource.class)
@ConditionalOnMissingBean(HikariDataSource.class)
@EnableConfigurationProperties({HikariPoolConfiguration.class, JdbcConfiguration.class})
public class HikariPoolAutoConfiguration {
	private static final Logger log = LoggerFactory.getLogger(HikariPoolAutoConfiguration.class);

	private final JdbcConfiguration jdbcConfiguration;
	private final HikariPoolConfiguration poolConfiguration;

	// Applies only when schema-management.enabled is exactly "true", and waits for the schema
	// manager bean, so that bean is initialized before any pool connection is handed out.
	@Bean
	@ConditionalOnProperty(name = "schema-management.enabled", havingValue = "true")
	@DependsOn("schema-management.SchemaManager")
	@ConditionalOnMissingBean
	public HikariDataSource hikariDataSourceManaged() {
		return createHikariPool();
	}

	// Applies when the property is "false" or absent; a value such as "yes" matches neither this
	// method nor the managed one, so no pool bean is created.
	@Bean
	@ConditionalOnProperty(name = "schema-management.enabled", havingValue = "false", matchIfMissing = true)
	@ConditionalOnMissingBean
	public HikariDataSource hikariDataSourceUnmanaged() {
		return createHikariPool();
	}

	// Copies connection identity and driver properties from JdbcConfiguration, then sizing and
	// timeouts from HikariPoolConfiguration onto a new pool.
	private HikariDataSource createHikariPool() {
		var pool = new HikariDataSource();
		pool.setDriverClassName(jdbcConfiguration.getDriverClass());
		pool.setJdbcUrl(jdbcConfiguration.getUrl());
		pool.setUsername(jdbcConfiguration.getUser());
		pool.setPassword(jdbcConfiguration.getPassword());
		pool.setDataSourceProperties(jdbcConfiguration.getProperties());

		// Hikari takes milliseconds, so a bound Duration of 30 seconds becomes 30000.
		pool.setConnectionTimeout(poolConfiguration.getConnectionTimeout().toMillis());
		pool.setValidationTimeout(poolConfiguration.getValidationTimeout().toMillis());
		pool.setMinimumIdle(poolConfiguration.getMin());
		pool.setMaximumPoolSize(poolConfiguration.getMax());
		pool.setReadOnly(poolConfiguration.isReadOnly());
		return pool;
	}

	public HikariPoolAutoConfiguration(
			JdbcConfiguration jdbcConfiguration,
			HikariPoolConfiguration poolConfiguration) {
		this.jdbcConfiguration = jdbcConfiguration;
		this.poolConfiguration = poolConfiguration;
	}
}
