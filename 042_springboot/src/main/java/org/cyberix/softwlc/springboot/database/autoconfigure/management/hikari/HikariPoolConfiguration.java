/*
 * Holds the pool sizing, timeout and read-only settings bound under database.pool, each setter
 * also carrying a matching @Value placeholder. After binding, the whole object is logged once
 * through a reflective toString.
 */
package org.cyberix.softwlc.springboot.database.autoconfigure.management.hikari;

import java.time.Duration;

import javax.annotation.PostConstruct;

import org.cyberix.softwlc.springboot.util.DatabaseStringTools;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "database.pool")
public class HikariPoolConfiguration {
	private static final Logger log = LoggerFactory.getLogger(HikariPoolConfiguration.class);

	private Duration connectionTimeout;
	private Duration validationTimeout;
	private int min;
	private int max;
	private boolean readOnly;

	/**
	 * Runs after the properties are bound, so the log shows the values the pool will actually use.
	 */
	@PostConstruct
	public void postConstruct() {
		log.info("Hikari pool configuration: {}", this);
	}

	@Override
	public String toString() {
		// Uses the short-prefix style, giving output shaped like
		// HikariPoolConfiguration[connectionTimeout=PT30S,...,readOnly=false].
		return DatabaseStringTools.toString(this);
	}

	public Duration getConnectionTimeout() {
		return connectionTimeout;
	}

	public Duration getValidationTimeout() {
		return validationTimeout;
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * Unlike readOnly, this placeholder has no default value.
	 */
	@Value("${database.pool.connectionTimeout}")
	public void setConnectionTimeout(Duration connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	@Value("${database.pool.validationTimeout}")
	public void setValidationTimeout(Duration validationTimeout) {
		this.validationTimeout = validationTimeout;
	}

	@Value("${database.pool.min}")
	public void setMin(int min) {
		this.min = min;
	}

	@Value("${database.pool.max}")
	public void setMax(int max) {
		this.max = max;
	}

	/**
	 * Read from database.readOnly rather than the database.pool prefix, and defaults to false when
	 * unset.
	 */
	@Value("${database.readOnly:false}")
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}
}
