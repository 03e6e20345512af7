package org.cyberix.softwlc.bruce.scheduler.rest.client;

import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.bruce.scheduler.metrics.labels.Status;
import org.cyberix.softwlc.bruce.scheduler.metrics.registry.CounterMetrics;
import org.cyberix.softwlc.jobs.client.ExecutorApi;
import org.cyberix.softwlc.jobs.client.model.JobEvent;
import org.cyberix.softwlc.jobs.client.model.JobIdentity;
import org.cyberix.softwlc.jobs.client.model.JobParams;
import org.cyberix.softwlc.jobs.client.model.JobStatus;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Клиент обращения к Cyberix Jobs Service.
 */
@Component
public class JobsClient {

    /**
     * Логгер.
     */
    private static final Logger logger = LogManager.getLogger(JobsClient.class);

    /**
     * Api клиента для обращения к Cyberix Jobs.
     */
    private final ExecutorApi executorApi;

    /**
     * Адрес Cyberix Jobs Service.
     */
    @Value("${server.address.jobs}")
    public String jobsAddress;

    /**
     * Counts every executeJob call as ok or failed; the counter is the only outcome a caller can
     * see, since executeJob returns nothing.
     */
    private final CounterMetrics counterMetrics;

    @Autowired
    public JobsClient(CounterMetrics counterMetrics) {
        executorApi = new ExecutorApi();
        this.counterMetrics = counterMetrics;
    }

    /**
     * Runs after field injection, so jobsAddress is filled in; setting the base path in the
     * constructor would see it still null.
     */
    @PostConstruct
    private void setBasePath() {
        executorApi.getApiClient().setBasePath(jobsAddress);
    }

    /**
     * Запускает выполнение задания на Cyberix Jobs.
     *
     * @param jobParams Параметры задания.
     */
    public void executeJob(JobParams jobParams) {
        // Every failure, including a null jobParams, is caught and logged here, so a scheduled run
        // never throws back into Quartz.
        try {
            logger.debug(() -> "Executing Job with " + jobParams);
            executorApi.executeNewJob(jobParams);
            counterMetrics.incrementSentJobs(Status.ok);
        } catch (Exception e) {
            // The log message has no space before "because of:", so the id runs straight into it.
            logger.error(
                () -> "Can't execute new Job with id " + jobParams.getSchedulerId() + "because of:"
                        + e.getLocalizedMessage(),
                e
            );
            counterMetrics.incrementSentJobs(Status.failed);
        }
    }

    /**
     * Запрос статуса заданий по списку Id.
     *
     * @param jobIdentityList Данные об id заданий.
     * @return Перечень текущих статусов.
     */
    public List<JobStatus> getJobStatusList(List<JobIdentity> jobIdentityList) {
        // Any error is logged and rethrown, so it stays distinguishable from "no statuses".
        try {
            return executorApi.getJobsStatusList(jobIdentityList);
        } catch (Exception e) {
            logger.error(() -> "Can't get Jobs statuses because of: " + e.getLocalizedMessage(), e);
            throw new IllegalStateException("Can't get Jobs statuses", e);
        }
    }

    /**
     * Получает количество упавших Jobs по id.
     *
     * @return Количество упавших Jobs.
     */
    public Long getFailedJobsCount(final String domain, final String schedulerId) {
        // Any error is logged and rethrown rather than reported as "no failed jobs".
        try {
            logger.debug(() -> "Retrieving failed Jobs count for domain: " + domain);
            return executorApi.getFailedJobsCount(domain, schedulerId);
        } catch (Exception e) {
            logger.error(() -> "Can't get failed Jobs count because of: " + e.getLocalizedMessage(), e);
            throw new IllegalStateException("Can't get failed Jobs count", e);
        }
    }

    /**
     * Получает список Jobs по id.
     *
     * @param schedulerId Id из планировщика.
     * @param count       Сколько задач запросить.
     * @param offset      Смещение от текущей страницы.
     * @return Список jobs.
     */
    public List<JobEvent> getJobsBySchedulerId(String schedulerId, Integer count, Integer offset) {
        // Failures are logged and rethrown, so they stay distinguishable from a scheduler id with no jobs.
        try {
            logger.debug(() -> "Retrieving Jobs by scheduler ID: " + schedulerId);
            return executorApi.getJobsBySchedulerId(schedulerId, count, offset);
        } catch (Exception e) {
            logger.error(() -> "Can't get Jobs by scheduler ID '" + schedulerId + "' because of: " + e.getLocalizedMessage(), e);
            throw new IllegalStateException("Can't get Jobs by scheduler ID '" + schedulerId + "'", e);
        }
    }

    /**
     * Удаляет задание из сервиса cyberix-jobs на основании id записи в планировщике.
     *
     * @param schedulerId Id из планировщика.
     * @return Да\нет.
     */
    public boolean removeJobBySchedulerId(String schedulerId) {
        // Counts as removed only when the API returns a non-null result; both a null result and an
        // exception give false.
        try {
            return executorApi.removeJob(schedulerId) != null ;
        } catch (Exception e) {
            logger.error(() -> "Can't remove Job by schedulerId because of: " + e.getLocalizedMessage(), e);
        }

        return false;
    }
}
