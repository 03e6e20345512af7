/*
 * Adds HandlerJsonObjectArgumentResolver to Spring MVC's handler-method argument resolvers, which
 * are used when binding controller method parameters.
 */
package org.cyberix.softwlc.doors.config;

import java.util.List;

import org.cyberix.softwlc.doors.resolver.HandlerJsonObjectArgumentResolver;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Конфигурация Web.
 *
 */
@Configuration
public class WebConfig implements WebMvcConfigurer {

  @Override
  public void addArgumentResolvers(List<HandlerMethodArgumentResolver> argumentResolvers) {
    // The resolver is created with new here rather than injected, so it is not a Spring bean and
    // gets no dependency injection.
    argumentResolvers.add(new HandlerJsonObjectArgumentResolver());
  }
}
