package org.cyberix.softwlc.springboot.typesafe.autoconfigure;

import org.cyberix.softwlc.springboot.typesafe.TypesafeConverters;
import org.springframework.boot.convert.ApplicationConversionService;

/**
 * ConversionService with Spring Boot converters and all typesafe converters; the typesafe ones are added last and
 * take precedence, so "${...}" values convert to Config, Duration, ConfigMemorySize and CaffeineSpec.
 */
public class TypesafeConfigConversionService extends ApplicationConversionService {

    public TypesafeConfigConversionService() {
        TypesafeConverters.appendTo(this);
    }
}
