/*
 * Customises the Spring Boot Quartz scheduler factory so that the Spring application context is
 * placed in the Quartz scheduler context.
 */
package org.cyberix.softwlc.bruce.scheduler.common.configuration;

import org.cyberix.softwlc.bruce.scheduler.common.Cons;
import org.springframework.boot.autoconfigure.quartz.SchedulerFactoryBeanCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class BruceConfiguration {

  @Bean
  public SchedulerFactoryBeanCustomizer schedulerFactoryBeanCustomizer() {
    // Any code that reads the context back from the scheduler context must use this same
    // Cons.APPLICATION_CONTEXT key.
    return bean -> bean.setApplicationContextSchedulerContextKey(Cons.APPLICATION_CONTEXT);
  }

}
