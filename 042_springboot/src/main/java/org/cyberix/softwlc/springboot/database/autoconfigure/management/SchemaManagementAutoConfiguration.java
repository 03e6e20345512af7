/*
 * Registers the schema management beans only when schema-management.enabled is true, and binds
 * SchemaManagementConfiguration and JdbcConfiguration from properties for injection through the
 * constructor. Every bean backs off when the application defines its own bean of that type. The
 * schema manager is built from the JDBC settings and the script-based schema creator from the
 * bootstrap scripts. When the Flyway class is on the classpath, a Flyway migrator is also built
 * from the flyway section.
 */
package org.cyberix.softwlc.springboot.database.autoconfigure.management;

import lombok.RequiredArgsConstructor;

import org.cyberix.softwlc.springboot.database.SchemaCreator;
import org.cyberix.softwlc.springboot.database.SchemaManager;
import org.cyberix.softwlc.springboot.database.SchemaMigrator;
import org.cyberix.softwlc.springboot.database.SqlScriptSchemaCreator;
import org.cyberix.softwlc.springboot.database.autoconfigure.JdbcConfiguration;
import org.cyberix.softwlc.springboot.database.autoconfigure.management.flyway.FlywayMigrator;
import org.flywaydb.core.Flyway;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.flyway.FlywayConfigurationCustomizer;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name = "schema-management.enabled", havingValue = "true")
@EnableConfigurationProperties({SchemaManagementConfiguration.class, JdbcConfiguration.class})
@RequiredArgsConstructor
public class SchemaManagementAutoConfiguration {
    private final SchemaManagementConfiguration managementConfiguration;
    private final JdbcConfiguration jdbcConfiguration;

    @Bean("schema-management.SchemaManager")
    @ConditionalOnMissingBean
    public SchemaManager schemaManager() {
        return new SchemaManager(jdbcConfiguration);
    }

    @Bean
    @ConditionalOnMissingBean
    public SchemaCreator schemaCreator() {
        // With no bootstrap scripts configured, this factory method returns null instead of a
        // creator.
        if (!managementConfiguration.getBootstrapScripts().isEmpty()) {
            return new SqlScriptSchemaCreator(managementConfiguration.getBootstrapScripts());
        }
        return null;
    }

    @Configuration
    @ConditionalOnClass(Flyway.class)
    @RequiredArgsConstructor
    public static class SchemaMigratorConfiguration {
        private final SchemaManagementConfiguration managementConfiguration;
        private final JdbcConfiguration jdbcConfiguration;

        @Bean
        @ConditionalOnMissingBean
        SchemaMigrator flywayMigrator(ObjectProvider<FlywayConfigurationCustomizer> customizers) {
            // The customizers are passed through so that beans written for Spring Boot's own
            // Flyway setup also apply here. FlywayMigrator requires the flyway section to be
            // non-null.
            return new FlywayMigrator(managementConfiguration.getFlyway(), jdbcConfiguration, customizers);
        }
    }
}
