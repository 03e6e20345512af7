/*
 * Binds schema-management properties: the enable flag, the bootstrap script list and a nested
 * Flyway section with a history table name and migration locations. Lombok generates the remaining
 * accessors, equals and hashCode. The hand-written setters turn a single property string into a
 * list, and the getters expose read-only views. The bound values are logged once after binding.
 */
package org.cyberix.softwlc.springboot.database.autoconfigure.management;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.cyberix.softwlc.springboot.util.DatabaseStringTools;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "schema-management")
@Data
@Slf4j
public class SchemaManagementConfiguration {
    /**
     * true если включено управление схемой базы данных
     */
    private boolean enabled = false;
    /**
     * Скрипты для начального создания схемы
     */
    private List<String> bootstrapScripts = Collections.emptyList();
    /**
     * Конфигурация для миграции схемы через flyway
     */
    private FlywayConfiguration flyway;

    public void setBootstrapScripts(String bootstrapScripts) {
        this.bootstrapScripts = DatabaseStringTools.propertyToList(bootstrapScripts);
    }

    public List<String> getBootstrapScripts() {
        // Wraps the stored list on each call, so callers cannot modify it. setBootstrapScripts
        // replaces the list rather than adding to it.
        return Collections.unmodifiableList(bootstrapScripts);
    }

    @PostConstruct
    public void postConstruct() {
        log.info("Schema management configuration: {}", this);
    }

    @Override
    public String toString() {
        return DatabaseStringTools.toString(this);
    }

    @Data
    public static class FlywayConfiguration {
        /**
         * Имя таблицы истории миграций
         */
        private String historyTable = "schema_history";
        /**
         * Расположение файлов миграции
         */
        private List<String> locations = Collections.emptyList();

        @Autowired
        public void setLocations(String locations) {
            this.locations = DatabaseStringTools.propertyToList(locations);
        }

        public void setLocations(String... locations) {
            // Arrays.asList keeps the given array as its backing storage, so later writes to that
            // array show through getLocations.
            this.locations = Arrays.asList(locations);
        }

        public List<String> getLocations() {
            return Collections.unmodifiableList(locations);
        }

        @Override
        public String toString() {
            return DatabaseStringTools.toString(this);
        }
    }
}
