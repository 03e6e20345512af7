/*
 * Starts a non-web Spring context whose conversionService is a TypesafeConfigConversionService. It
 * checks that placeholders from the HOCON file convert to Config, Duration and ConfigMemorySize.
 * Further tests cover a missing file, environment overrides in ConfigComposite, and CaffeineSpec
 * conversion.
 */
package org.cyberix.softwlc.springboot.typesafe;

import com.github.benmanes.caffeine.cache.CaffeineSpec;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigMemorySize;

import java.time.Duration;

import org.cyberix.softwlc.springboot.typesafe.autoconfigure.ConfigComposite;
import org.cyberix.softwlc.springboot.typesafe.autoconfigure.TypesafeConfigConversionService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.ConversionService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TypesafeEnvironmentTest {

    @Configuration
    static class App {
        @Bean
        ConversionService conversionService() {
            return new TypesafeConfigConversionService();
        }

        /**
         * ${root} and ${db} convert whole subtrees to Config. The timeout uses the duration format
         * and the size uses the memory-size format.
         */
        @Bean
        Values values(@Value("${root}") Config root, @Value("${db}") Config db,
                      @Value("${http.timeout}") Duration timeout, @Value("${cache.size}") ConfigMemorySize size) {
            return new Values(root, db, timeout, size);
        }
    }

    record Values(Config root, Config db, Duration timeout, ConfigMemorySize size) {
    }

    private static ConfigurableApplicationContext run(String... args) {
        return new SpringApplicationBuilder(App.class).web(WebApplicationType.NONE).run(args);
    }

    @Test
    void hoconFileNamedInApplicationPropertiesIsInEnvironmentAndConverts() {
        try (var context = run()) {
            // The environment holds the value as the string "3", while the converted Config reads
            // it as the int 3.
            assertEquals("3", context.getEnvironment().getProperty("db.pool.max"));
            var values = context.getBean(Values.class);
            assertEquals(3, values.root().getInt("db.pool.max"));
            assertEquals("file", values.db().getString("user"));
            assertEquals(Duration.ofSeconds(5), values.timeout());
            // 10 MiB is 10 * 1024 * 1024 = 10,485,760 bytes.
            assertEquals(10L * 1024 * 1024, values.size().toBytes());
        }
    }

    @Test
    void missingConfigFileAbortsStartup() {
        // Naming a file that is not on the classpath must fail the run rather than start without
        // it.
        assertThrows(RuntimeException.class, () -> run("--config.files=classpath:missing.conf"));
    }

    @Test
    void environmentOverridesFileOnlyWhenIncluded() throws Exception {
        // surefire sets CONFIG_FORCE_db_user=env
        var composite = ConfigComposite.fromFiles("classpath:typesafe-test.conf");
        // The file value wins until includeEnvironment(true); after that, the environment override
        // replaces it.
        assertEquals("file", composite.compose().getString("db.user"));
        assertEquals("env", composite.includeEnvironment(true).compose().getString("db.user"));
    }

    @Test
    void caffeineSpecTakesFlagsSetToTrue() {
        var spec = new TypesafeConfigConversionService().convert("maximumSize=30, recordStats=true", CaffeineSpec.class);
        // recordStats=true must give the same spec as the bare flag, which is the form
        // CaffeineSpec.parse accepts.
        assertEquals(CaffeineSpec.parse("maximumSize=30,recordStats"), spec);
    }
}
