/*
 * Wires the notification service's Spring beans from Typesafe configuration. A conversion service
 * first registers the server config file, the bundled database defaults and the environment with
 * the Spring environment. From there it builds gateway pools for calls, SMS and e-mail, a Hikari
 * connection pool, a schema manager with a Flyway migrator, and a jOOQ database on that pool.
 * Gateway settings come from files in the gateway.d directory, named by each channel's
 * incoming.config or outgoing.config key. One ConfigurationInfo bean is shared: its own method
 * sets the incoming flags and number lists, and each pool method that builds a pool sets the
 * matching outgoing flag.
 */
package org.cyberix.softwlc.notification;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigSyntax;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.cyberix.softwlc.notification.database.jooq.NgwDatabase;
import org.cyberix.softwlc.notification.database.jooq.impl.JooqConfig;
import org.cyberix.softwlc.notification.database.jooq.impl.JooqDatabaseImpl;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.call.PooledCallGatewayFactory;
import org.cyberix.softwlc.notification.service.call.SmgGatewayFactory;
import org.cyberix.softwlc.notification.service.mail.MailSessionFactory;
import org.cyberix.softwlc.notification.service.pool.MailGatewayPool;
import org.cyberix.softwlc.notification.service.pool.MailPooledObjectFactory;
import org.cyberix.softwlc.notification.service.pool.PooledSmsGatewayFactory;
import org.cyberix.softwlc.notification.service.pool.SmgGatewayPool;
import org.cyberix.softwlc.notification.service.pool.SmsGatewayPool;
import org.cyberix.softwlc.notification.service.sms.GatewayFactoryList;
import org.cyberix.softwlc.notification.service.sms.SmsGatewayFactoryImpl;
import org.cyberix.softwlc.springboot.database.SchemaManager;
import org.cyberix.softwlc.springboot.database.autoconfigure.JdbcConfiguration;
import org.cyberix.softwlc.springboot.database.autoconfigure.management.SchemaManagementConfiguration;
import org.cyberix.softwlc.springboot.database.autoconfigure.management.flyway.FlywayMigrator;
import org.cyberix.softwlc.springboot.typesafe.ConfigUtils;
import org.cyberix.softwlc.springboot.typesafe.autoconfigure.ConfigComposite;
import org.cyberix.softwlc.springboot.typesafe.autoconfigure.TypesafeConfigConversionService;
import org.cyberix.softwlc.springboot.typesafe.autoconfigure.TypesafePropertySourceRegistrar;
import org.jooq.tools.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@EnableScheduling
public class ApplicationConfiguration {

    @Bean
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public ConversionService conversionService(Environment environment) throws IOException {
        // here we are loading configuration options provided on this server and merging them with default configs
        var mainConfig = ConfigFactory.parseFile(new File("/etc/cyberix-ngw", "application.conf"));
        var configComposite = new ConfigComposite()
                .addConfig(mainConfig)
                .addClasspathResource("config/db-defaults.conf")
                .includeEnvironment(true);
        // The cast requires the context's Environment to be a ConfigurableEnvironment; any other
        // kind fails with a ClassCastException.
        TypesafePropertySourceRegistrar.registerPropertySource(configComposite, (ConfigurableEnvironment) environment);
        return new TypesafeConfigConversionService();
    }

    /**
     * Works out which incoming channels are enabled from the gateway files named by
     * sms.incoming.config and call.incoming.config. Both keys must exist in the merged config,
     * because Config.getString throws on a missing path.
     */
    @Bean
    public ConfigurationInfo configurationInfo(@Value(value = "${call}") Config callConfig,
                                               @Value(value = "${sms}") Config smsConfig) {
        var configurationInfo = new ConfigurationInfo();

        final var smsConfigPath = smsConfig.getString("incoming.config");
        final var callConfigPath = callConfig.getString("incoming.config");

        // get configs specified in `/etc/cyberix-ngw/gateway.d` folder
        var smsGatewayConfig = getConfigForPath(smsConfigPath);
        var callGatewayConfig = getConfigForPath(callConfigPath);

        if (smsGatewayConfig != null) {
            var smsNumberList = getStringList(smsGatewayConfig, "common.incoming_sms_numbers");
            // A channel is switched on only when its list has at least one number; a missing key,
            // a non-list value or an empty list leave both the list and the flag unset.
            if (smsNumberList != null && !smsNumberList.isEmpty()) {
                configurationInfo.setNumbersForIncomingSms(smsNumberList);
                configurationInfo.setIncomingSms(true);
            }
        }

        if (callGatewayConfig != null) {
            var callNumberList = getStringList(callGatewayConfig, "common.incoming_call_numbers");
            if (callNumberList != null && !callNumberList.isEmpty()) {
                configurationInfo.setNumbersForIncomingCalls(callNumberList);
                configurationInfo.setIncomingCall(true);
            }
        }

        return configurationInfo;
    }

    /**
     * Builds the outgoing call pool from the file named by call.outgoing.config, or returns null
     * when that name is null or empty. call.pool must exist even then, because it is read first.
     */
    @Bean
    public SmgGatewayPool smgGatewayPool(@Value(value = "${call}") Config callConfig,
                                         ConfigurationInfo configurationInfo) throws NgwException {
        var poolConfig = callConfig.getConfig("pool");
        var smgConfigPath = callConfig.getString("outgoing.config");
        if (!StringUtils.isEmpty(smgConfigPath)) {
            // Parsed directly rather than through getConfigForPath, but with the same directory
            // and options, so a missing file still reaches init as an empty Config.
            var smgConfig = ConfigFactory.parseFile(new File("/etc/cyberix-ngw/gateway.d", smgConfigPath), defaultParseOptions());
            var smgGatewayFactory = new SmgGatewayFactory();
            var factory = new PooledCallGatewayFactory(smgGatewayFactory);
            // The gateway factory is initialised with the parsed file before the pool is built.
            // The outgoing-call flag is set only on this path, so it stays unset when no file name
            // is configured.
            smgGatewayFactory.init(smgConfig);
            configurationInfo.setOutgoingCall(true);
            return new SmgGatewayPool(factory, poolConfig);
        }
        return null;
    }

    /**
     * The concrete SMS factory class is looked up from the outgoing file name itself via
     * GatewayFactoryList, created through its no-argument constructor and initialised with the
     * file's contents. A configured name with no matching class stops startup with an INIT_ERROR
     * NgwException, and reflection failures propagate as well. An empty name gives null and no
     * outgoing SMS.
     */
    @Bean
    public SmsGatewayPool outgoingSmsPool(@Value(value = "${sms}") Config smsConfig,
                                          ConfigurationInfo configurationInfo) throws Exception {
        var poolConfig = smsConfig.getConfig("pool");
        var smsConfigPath = smsConfig.getString("outgoing.config");

        var gatewayConfig = getConfigForPath(smsConfigPath);

        if (gatewayConfig != null) {
            Class<? extends SmsGatewayFactoryImpl> factoryClass = GatewayFactoryList.getSmsGateFactoryClass(smsConfigPath);
            if (factoryClass != null) {
                SmsGatewayFactoryImpl factory = factoryClass.getDeclaredConstructor().newInstance();
                factory.init(gatewayConfig);
                configurationInfo.setOutgoingSms(true);
                return new SmsGatewayPool(new PooledSmsGatewayFactory(factory), poolConfig);
            } else {
                throw new NgwException(StatusCode.INIT_ERROR, "There is no factory for config name ", smsConfigPath);
            }
        }

        return null;
    }

    /**
     * Needs a connection section in the gateway file named by email.outgoing.config; only that
     * section configures the MailSessionFactory. Config.getConfig throws when the section is
     * absent, including on the empty Config from a missing file. An empty name returns null and
     * leaves e-mail disabled.
     */
    @Bean
    public MailGatewayPool mailGatewayPool(@Value(value = "${email}") Config emailConfig,
                                           ConfigurationInfo configurationInfo) {
        var poolConfig = emailConfig.getConfig("pool");
        var mailConfigPath = emailConfig.getString("outgoing.config");

        var gatewayConfig = getConfigForPath(mailConfigPath);

        if (gatewayConfig != null) {
            MailSessionFactory mailFactory = new MailSessionFactory(gatewayConfig.getConfig("connection"));
            MailPooledObjectFactory factory = new MailPooledObjectFactory(mailFactory);
            configurationInfo.setEmailEnabled(true);
            return new MailGatewayPool(factory, poolConfig);
        }

        return null;
    }

    @Bean
    @DependsOn(value = "schemaManager")
    public DataSource mainDataSource(@Value(value = "${database}") Config dbConfig) {
        // @DependsOn annotation here is necessary to force initialization of SchemaManager before DataSource bean. We need
        // to init a schema management and run migrations before acquiring anything like DataSource

        var jdbcConfig = dbConfig.getConfig("jdbc");
        // driverClass and url sit under database.jdbc while user and password sit directly under
        // database, the same keys schemaManager reads.
        var driverClass = jdbcConfig.getString("driverClass");
        var jdbcUrl = jdbcConfig.getString("url");
        var user = dbConfig.getString("user");
        var password = dbConfig.getString("password");

        var pool = new HikariDataSource();
        pool.setJdbcUrl(jdbcUrl);
        pool.setUsername(user);
        pool.setPassword(password);
        pool.setReadOnly(false);
        pool.setDriverClassName(driverClass);
        var jdbcProperties = new Properties();
        // Every entry of database.jdbc.properties is copied into the driver properties;
        // unwrapped() yields plain Java values, so a nested section becomes a map.
        jdbcProperties.putAll(jdbcConfig.getConfig("properties").root().unwrapped());
        pool.setDataSourceProperties(jdbcProperties);

        var poolConfig = dbConfig.getConfig("pool");
        // The duration is converted to milliseconds, so a setting such as 30s reaches Hikari as
        // 30000.
        pool.setConnectionTimeout(poolConfig.getDuration("connectionTimeout", TimeUnit.MILLISECONDS));
        // max becomes Hikari's maximum pool size and min its minimum number of idle connections.
        pool.setMaximumPoolSize(poolConfig.getInt("max"));
        pool.setMinimumIdle(poolConfig.getInt("min"));

        return pool;
    }

    /**
     * Builds the schema manager that mainDataSource waits for. It gets its own JDBC settings from
     * the same database keys instead of using the pool. The Flyway migrator serves as both the
     * migrator and the schema version provider, reading scripts from classpath:migration, and
     * database.migrate is passed on as the migrate flag.
     */
    @Bean(value = "schemaManager")
    public SchemaManager schemaManager(@Value(value = "${database.user}") String user,
                                       @Value(value = "${database.password}") String password,
                                       @Value(value = "${database.migrate}") boolean migrate,
                                       @Value(value = "${database.jdbc.url}") String jdbcUrl,
                                       @Value(value = "${database.jdbc.properties}") Config jdbcConfig) {
        var jdbcConfiguration = new JdbcConfiguration(user, password, jdbcUrl);
        var jdbcProperties = ConfigUtils.toProperties(jdbcConfig, true);
        jdbcConfiguration.setProperties(jdbcProperties);

        var flywayConfiguration = new SchemaManagementConfiguration.FlywayConfiguration();
        flywayConfiguration.setLocations("classpath:migration");

        var schemaManager = new SchemaManager(jdbcConfiguration);
        var migrator = new FlywayMigrator(flywayConfiguration, jdbcConfiguration);
        schemaManager.setSchemaMigrator(migrator);
        schemaManager.setSchemaVersionProvider(migrator);
        schemaManager.setMigrate(migrate);

        return schemaManager;
    }

    /**
     * Wraps the DataSource bean above, the Hikari pool, in a jOOQ configuration; a SQLException
     * while building the database stops startup.
     */
    @Bean
    public NgwDatabase mainDatabase(DataSource dataSource) throws SQLException {
        var jooqConfig = new JooqConfig(dataSource);
        return new JooqDatabaseImpl(jooqConfig);
    }

    /**
     * Resolves a gateway file name against /etc/cyberix-ngw/gateway.d. A null or empty name gives
     * null; any other name gives a Config, which is empty when the file does not exist because
     * missing files are allowed.
     */
    private static Config getConfigForPath(String pathPart) {
        if (!StringUtils.isEmpty(pathPart)) {
            return ConfigFactory.parseFile(new File("/etc/cyberix-ngw/gateway.d", pathPart), defaultParseOptions());
        }
        return null;
    }

    /**
     * Catches every exception from the lookup, such as a missing key or a non-list value, and
     * returns null so callers treat it like an empty list.
     */
    private static List<String> getStringList(Config config, String key) {
        List<String> list;
        try {
            list = config.getStringList(key);
        } catch (Exception e) {
            list = null;
        }
        return list;
    }

    /**
     * Missing files are tolerated, and files are parsed as HOCON whatever their extension.
     */
    private static ConfigParseOptions defaultParseOptions() {
        return ConfigParseOptions
                .defaults()
                .setAllowMissing(true)
                .setSyntax(ConfigSyntax.CONF);
    }

}
