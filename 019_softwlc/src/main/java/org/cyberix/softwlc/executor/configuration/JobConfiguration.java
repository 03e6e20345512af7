package org.cyberix.softwlc.executor.configuration;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * Runs the report creators' @Async methods on Spring's task executor, so the sections of a full
 * report are built in parallel.
 */
@Configuration
@EnableAsync
public class JobConfiguration {
}
