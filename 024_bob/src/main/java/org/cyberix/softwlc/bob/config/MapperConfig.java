/*
 * Chooses at startup which response field mapper the handlers use, based on the
 * service.profile.mapper property.
 */
package org.cyberix.softwlc.bob.config;

import org.cyberix.softwlc.bob.handler.mapper.ResponseFieldDefaultMapper;
import org.cyberix.softwlc.bob.handler.mapper.ResponseFieldMapper;
import org.cyberix.softwlc.bob.handler.mapper.ResponseFieldSberbankMapper;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MapperConfig {

    private static final String SBERBANK_MAPPER = "sberbank";

    @Value("${service.profile.mapper:default}")
    private String serviceProfileMapper;

    @Bean
    public ResponseFieldMapper responseFieldMapper() {
        // Only an exact, case-sensitive match on the constant picks the alternative mapper; the
        // default value "default" or any other text gives the default mapper.
        if (SBERBANK_MAPPER.equals(serviceProfileMapper)) {
            return new ResponseFieldSberbankMapper();
        }
        return new ResponseFieldDefaultMapper();
    }

}
