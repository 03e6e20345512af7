/*
 * Declares the Spring beans the notification server is wired from: a conversion service, a cache
 * manager read from a classpath file, a pooled Apache HTTP client with timeouts, a REST template,
 * the jOOQ-backed database facade and a Flyway instance. The HTTP client bean takes the pooled
 * connection manager bean as its argument, so all its requests share one pool sized by a single
 * setting. The database facade and Flyway both receive the container's DataSource, so they work
 * against the same database.
 */
package org.cyberix.softwlc.notification;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.Duration;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HTTP;
import org.cyberix.softwlc.notification.database.jooq.NgwDatabase;
import org.cyberix.softwlc.notification.database.jooq.impl.JooqConfig;
import org.cyberix.softwlc.notification.database.jooq.impl.JooqDatabaseImpl;
import org.cyberix.softwlc.notification.service.cache.CacheManager;
import org.cyberix.softwlc.springboot.typesafe.autoconfigure.TypesafeConfigConversionService;
import org.cyberix.softwlc.utils.VersionInfo;
import org.flywaydb.core.Flyway;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.web.client.RestTemplate;

@Configuration
@Import({
        WebsocketConfiguration.class
})
public class ApplicationConfiguration {

    // Parameter name looked for, ignoring case, among the elements of Keep-Alive response headers.
    private static final String TIMEOUT_HEADER_NAME = "timeout";

    // Ordered at the highest precedence among beans of its type. The @Value parameters below and
    // in CleanupManager ask for Duration and Config values, which have to be converted from
    // property values.
    @Bean
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public ConversionService conversionService() {
        return new TypesafeConfigConversionService();
    }

    @Bean
    public CacheManager getCacheManager() throws IOException {
        // If caffeine.conf cannot be opened, getInputStream throws IOException and creation of
        // this bean fails.
        Resource resource = new ClassPathResource("caffeine.conf");
        // The try-with-resources closes the reader once parsing is done, so the CacheManager
        // receives only the parsed Config and never the stream.
        try (InputStreamReader reader = new InputStreamReader(resource.getInputStream(), StandardCharsets.UTF_8)) {
            Config cacheConfig = ConfigFactory.parseReader(reader);
            return new CacheManager(cacheConfig);
        }
    }

    @Bean
    public ConfigurationInfo configurationInfo() {
        return new ConfigurationInfo();
    }

    @Bean
    public PoolingHttpClientConnectionManager httpClientConnectionManager(@Value("${http.maxConnections}") int maxConnections) {
        PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();
        // The per-route cap equals the total, so one host may take the whole pool: with
        // http.maxConnections = 50, a single route can hold all 50 connections.
        connManager.setMaxTotal(maxConnections);
        connManager.setDefaultMaxPerRoute(maxConnections);
        return connManager;
    }

    @Bean
    public CloseableHttpClient httpClient(PoolingHttpClientConnectionManager connManager,
                                          @Value("${http.connectionTimeout}") Duration connectionTimeout,
                                          @Value("${http.keepAliveTimeout}") Duration keepAliveTimeout,
                                          @Value("${http.checkCert}") boolean checkCert,
                                          @Value("${http.userAgent}") String userAgent) {
        // Honour the server's "Keep-Alive: timeout=N" (seconds), otherwise use the configured default
        ConnectionKeepAliveStrategy strategy = (response, context) -> {
            Header[] headers = response.getHeaders(HTTP.CONN_KEEP_ALIVE);
            for (Header header : headers) {
                for (HeaderElement element : header.getElements()) {
                    if (TIMEOUT_HEADER_NAME.equalsIgnoreCase(element.getName())) {
                        String val = element.getValue();
                        if (StringUtils.isNotBlank(val)) {
                            try {
                                long userTimeout = Long.parseLong(val.trim());
                                // The header gives seconds but the strategy must return
                                // milliseconds, so "timeout=5" becomes 5000.
                                return 1000 * userTimeout;
                            } catch (NumberFormatException ignored) {
                                // malformed value, fall back to the default timeout
                            }
                        }
                    }
                }
            }
            // Reached when there is no Keep-Alive header, no timeout element, or a blank or
            // non-numeric value.
            return keepAliveTimeout.toMillis();
        };
        // One configured duration sets all three limits: connecting, leasing a connection from the
        // pool, and waiting for data on the socket. For example, 10s becomes 10000 ms for each.
        RequestConfig.Builder configBuilder = RequestConfig.custom()
                .setConnectTimeout((int) connectionTimeout.toMillis())
                .setConnectionRequestTimeout((int) connectionTimeout.toMillis())
                .setSocketTimeout((int) connectionTimeout.toMillis());
        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create()
                .setConnectionManager(connManager)
                .setKeepAliveStrategy(strategy)
                .setDefaultRequestConfig(configBuilder.build());
        // Sent as the User-Agent header on every request made through this client.
        httpClientBuilder.setUserAgent(userAgent);
        if (!checkCert) {
            httpClientBuilder.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
        }
        return httpClientBuilder.build();
    }

    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }

    @Bean
    public NgwDatabase mainDatabase(DataSource dataSource) throws SQLException {
        // NgwServer excludes jOOQ auto-configuration, so jOOQ is set up here from the container's
        // DataSource.
        JooqConfig jooqConfig = new JooqConfig(dataSource);
        return new JooqDatabaseImpl(jooqConfig);
    }

    @Bean
    public VersionInfo versionInfo() {
        return new VersionInfo();
    }

    @Bean
    public Flyway flyway(DataSource dataSource) {
        // Uses the given data source and also reads Flyway settings from environment variables
        // before building the instance.
        return Flyway.configure().dataSource(dataSource).envVars().load();
    }
}
