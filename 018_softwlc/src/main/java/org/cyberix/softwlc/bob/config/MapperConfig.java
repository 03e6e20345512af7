/*
 * Chooses at startup which ResponseFieldMapper implementation the application receives, based on
 * service.profile.mapper, so a single mapper bean serves the rest of the application.
 */
package org.cyberix.softwlc.bob.config;

import org.cyberix.softwlc.bob.handler.mapper.ResponseFieldDefaultMapper;
import org.cyberix.softwlc.bob.handler.mapper.ResponseFieldMapper;
import org.cyberix.softwlc.bob.handler.mapper.ResponseFieldSberbankMapper;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Конфиг маппера для запросов по фильтрации
 */

@Configuration
public class MapperConfig {

    private static final String SBERBANK_MAPPER = "sberbank";

    @Value("${service.profile.mapper:default}")
    private String serviceProfileMapper;

    @Bean
    public ResponseFieldMapper responseFieldMapper() {
        // The comparison against SBERBANK_MAPPER ignores case. Any other value, including the
        // "default" fallback or an empty string, yields ResponseFieldDefaultMapper.
        if ( SBERBANK_MAPPER.equalsIgnoreCase(serviceProfileMapper) ) {
            return new ResponseFieldSberbankMapper();
        } else {
            return new ResponseFieldDefaultMapper();
        }
    }

}
