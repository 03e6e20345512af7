/*
 * Holds JDBC connection settings bound from database properties and derives, from the JDBC URL,
 * the database name and a root URL that points at the server without that database. The user and
 * password are kept both as fields and as entries in a shared Properties object, and setProperties
 * merges extra properties into that object. After binding, the whole configuration is logged once
 * through toString.
 */
package org.cyberix.softwlc.springboot.database.autoconfigure;

import java.net.URI;
import java.util.Objects;
import java.util.Properties;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.softwlc.springboot.util.DatabaseStringTools;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "database.jdbc")
@Slf4j
public class JdbcConfiguration {
    /**
     * getProperties returns this object itself, so changes made by callers affect this
     * configuration. setUser and setPassword write the user and password keys here, and a null
     * value fails because Properties rejects nulls.
     */
    private final Properties properties = new Properties();
    /**
     * Имя пользователя
     */
    private String user;
    /**
     * Пароль пользователя
     */
    private String password;
    /**
     * JDBC url
     */
    private String url;
    /**
     * URL без указания базы данных
     */
    private String rootUrl;
    /**
     * Имя базы данных
     */
    private String database;
    /**
     * Класс JDBC драйвера
     */
    private String driverClass;

    private static final String DOUBLE_SLASH = "//";

    /**
     * Создает конфигурацию для JDBC
     * @param user пользователь
     * @param password пароль
     * @param url JDBC url
     */
    public JdbcConfiguration(String user, String password, String url) {
        setUser(user);
        setPassword(password);
        setUrl(url);
    }

    /**
     * Создает конфигурацию для JDBC
     */
    @Autowired
    public JdbcConfiguration() {
    }

    @Value("${database.jdbc.url}")
    public void setUrl(String url) {
        this.url = DatabaseStringTools.requireNotEmpty(url, "JDBC URL must not be empty");

        String withoutScheme = DOUBLE_SLASH + DatabaseStringTools.requireNotEmpty(
                StringUtils.substringAfterLast(url, DOUBLE_SLASH),
                "Invalid JDBC URL");

        var uri = URI.create(withoutScheme);
        String uriPath = uri.getPath();
        Objects.requireNonNull(uriPath);
        if (StringUtils.isBlank(uriPath)) {
            throw new IllegalArgumentException("Database must be specified in the JDBC URL");
        }

        // Drops the leading slash of the path, so /app becomes the database name app.
        this.database = uriPath.substring(uriPath.indexOf('/') + 1);
        // The database name is removed from the part before any query parameters, which are kept
        // after it in rootUrl.
        String beforeQuery = StringUtils.substringBefore(url, "?");
        this.rootUrl = StringUtils.removeEnd(beforeQuery, this.database) + url.substring(beforeQuery.length());
    }

    @Value("${database.user}")
    public void setUser(String user) {
        this.user = user;
        properties.setProperty("user", user);
    }

    @Value("${database.password}")
    public void setPassword(String password) {
        this.password = password;
        properties.setProperty("password", password);
    }

    @Value("${database.jdbc.driverClass}")
    public void setDriverClass(String driverClass) {
        this.driverClass = driverClass;
    }

    /**
     * Устанавливает свойства для JDBC
     */
    public void setProperties(Properties properties) {
        // Merges rather than replaces. Keys set earlier stay unless the given Properties hold the
        // same key, which then overwrites them, user and password included.
        this.properties.putAll(properties);
    }

    @PostConstruct
    public void postConstruct() {
        log.info("JDBC configuration: {}", this);
    }

    @Override
    public String toString() {
        return DatabaseStringTools.toString(this);
    }

    public Properties getProperties() {
        return properties;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getUrl() {
        return url;
    }

    public String getRootUrl() {
        return rootUrl;
    }

    public String getDatabase() {
        return database;
    }

    public String getDriverClass() {
        return driverClass;
    }
}
