/*
 * Enables Spring's @Scheduled processing and provides the thread-pool scheduler that runs those
 * tasks, logging once when the scheduler bean is created.
 */
package org.cyberix.softwlc.bob.config;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Класс-конфиг для настройки планировщика таск-менеджера
 */

@Configuration
@EnableScheduling
@Order(5)
public class SchedulerConfig {

    private static final Logger logger = LogManager.getLogger(SchedulerConfig.class);

    /**
     * Бин для таск-планировщика
     * @return таск-планировщик с пулом в 3 потока
     */
    @Bean
    public ThreadPoolTaskScheduler taskScheduler() {
        logger.info("Start thread pool task scheduler");
        ThreadPoolTaskScheduler taskScheduler = new ThreadPoolTaskScheduler();
        // With three threads, at most three scheduled tasks run at once. A fourth task that comes
        // due waits until a thread is free.
        taskScheduler.setPoolSize(3);
        return taskScheduler;
    }

}
