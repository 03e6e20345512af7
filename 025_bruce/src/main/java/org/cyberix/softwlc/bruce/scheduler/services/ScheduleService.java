/*
 * Keeps Quartz jobs in the "bruce_group" group, stored ScheduleTemplate records and jobs on the
 * remote jobs service in step, keyed by the scheduler id. createSchedule checks for duplicates,
 * can save the template, then registers a job with a one-shot or cron trigger inside one
 * transaction, and counts each attempt. The delete and trigger methods work on one id or on a
 * batch, and the batch methods collect errors instead of stopping. The service also registers
 * itself as a trigger listener, so every fire writes its time back onto the template. That stored
 * time later decides whether a one-shot schedule gets a trigger at all.
 */
package org.cyberix.softwlc.bruce.scheduler.services;

import java.util.List;
import java.util.Optional;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.bruce.scheduler.common.errors.BruceError;
import org.cyberix.softwlc.bruce.scheduler.common.errors.BruceErrorList;
import org.cyberix.softwlc.bruce.scheduler.common.scheduler.model.ScheduleTemplate;
import org.cyberix.softwlc.bruce.scheduler.component.ScheduleCreator;
import org.cyberix.softwlc.bruce.scheduler.metrics.labels.Status;
import org.cyberix.softwlc.bruce.scheduler.metrics.registry.CounterMetrics;
import org.cyberix.softwlc.bruce.scheduler.mysql.service.ScheduleTemplateService;
import org.cyberix.softwlc.bruce.scheduler.rest.client.JobsClient;
import org.cyberix.softwlc.bruce.scheduler.rest.exception.ResponseException;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

/**
 * Сервис управления расписанием.
 */
@Service
public class ScheduleService implements TriggerListener {

    /**
     * Стандартный логер.
     */
    private static final Logger logger = LogManager.getLogger(ScheduleService.class);

    /**
     * Messages appended to this prefix must start with a space.
     */
    private static final String JOB_WITH_ID = "The job with id: ";

    /**
     * Сам планировщик.
     */
    private final Scheduler scheduler;

    /**
     * Сервис, который создаёт расписания.
     */
    private final ScheduleCreator scheduleCreator;

    /**
     * Стандартный сервис для работы с БД.
     */
    private final ScheduleTemplateService schedulerTemplateService;

    /**
     * Клиент взаимодействия с Cyberix Jobs.
     */
    private final JobsClient jobsClient;

    /**
     * Counts schedule attempts and fired jobs, labelled ok or failed.
     */
    private final CounterMetrics counterMetrics;

    @Autowired
    public ScheduleService(SchedulerFactoryBean schedulerFactoryBean,
                           ScheduleCreator scheduleCreator,
                           ScheduleTemplateService scheduleTemplateService,
                           JobsClient jobsClient,
                           CounterMetrics counterMetrics) {
        // The scheduler is taken once at construction, and every operation here uses this
        // instance.
        scheduler = schedulerFactoryBean.getScheduler();
        this.scheduleCreator = scheduleCreator;
        this.schedulerTemplateService = scheduleTemplateService;
        this.jobsClient = jobsClient;
        this.counterMetrics = counterMetrics;
    }

    @PostConstruct
    private void initTrigger() throws SchedulerException {
        // Added without a matcher, so Quartz applies this listener to every trigger of the
        // scheduler, not only to "bruce_group" ones.
        scheduler.getListenerManager().addTriggerListener(this);
    }

    /**
     * Создание расписания.
     *
     * @param schedule Тип создаваемого задания.
     * @param save     Сохранять ли шаблон в БД.
     * @return Ошибка, если расписание не было создано.
     */
    @Transactional
    public Optional<ResponseException> createSchedule(ScheduleTemplate schedule, boolean save) {
        // The scheduler id names both the job and its trigger. For example, "abc" gives the job
        // key bruce_group.abc and the trigger name "abc_bruce_group".
        String schedulerId = schedule.getSchedulerId();

        JobDataMap dataMap = new JobDataMap();
        // These keys match the property setters of JobsDefaultRunner.
        dataMap.put("schedulerId", schedulerId);
        dataMap.put("jobName", schedule.getType().name());
        dataMap.put("parameters", schedule.getParameters());

        JobKey jobKey = JobKey.jobKey(schedulerId, "bruce_group");

        try {
            // The Quartz duplicate check runs before anything is saved, so an existing job never
            // leads to a database write.
            if (scheduler.checkExists(jobKey)) {
                String message = "Schedule find duplicate job: " + jobKey;
                logger.error(() -> message);
                counterMetrics.incrementScheduleAttempts(Status.failed);

                return Optional.of(new ResponseException(message));
            }

            // save to db
            if (save) {
                // A template already in the database returns CONFLICT. No failed attempt is
                // counted on this path, and with save false the database is not checked at all.
                if (templateNotPresent(schedule))
                    schedulerTemplateService.saveOrUpdate(schedule);
                else
                    return Optional.of(new ResponseException(HttpStatus.CONFLICT, "Duplicate job found in database"));
            }

            boolean isExecuteOnce = schedule.isExecuteOnce();

            // The job is built before the trigger choice, so both branches register the same
            // JobDetail.
            JobDetail jobDetail = scheduleCreator.createJob(schedule, dataMap);

            String triggerName = schedulerId + "_bruce_group";

            // A one-shot schedule gets a simple trigger only if it has never run. Once
            // triggerFired has stored a fire time, recreating it stores the job with no trigger
            // and counts no attempt.
            if (isExecuteOnce) {
                if (schedule.getLastStartupTime() == null) {
                    // The simple trigger is built from the same cron field that recurring
                    // schedules use.
                    Trigger trigger = scheduleCreator.createSimpleTrigger(triggerName, schedule.getCron());
                    scheduler.scheduleJob(jobDetail, trigger);
                    counterMetrics.incrementScheduleAttempts(Status.ok);
                } else {
                    // Уже запускавшееся разовое задание сохраняется без триггера
                    scheduler.addJob(jobDetail, true);
                    logger.info(() -> JOB_WITH_ID + schedule.getSchedulerId() + " will be created, but not triggered.");
                }
            } else {
                // A recurring schedule always gets a cron trigger, whatever lastStartupTime holds.
                Trigger trigger = scheduleCreator.createCronTrigger(triggerName, schedule.getCron());
                scheduler.scheduleJob(jobDetail, trigger);
                counterMetrics.incrementScheduleAttempts(Status.ok);
            }
        } catch (Exception exception) {
            // If Quartz fails after saveOrUpdate, the exception is caught here, so the transaction
            // is marked rollback-only to drop the saved template.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            logger.error(exception::getLocalizedMessage, exception);
            counterMetrics.incrementScheduleAttempts(Status.failed);
            // The error goes back to the caller instead of being thrown, so the rollback mark
            // above is what undoes the save.
            return Optional.of(new ResponseException(exception.getMessage()));
        }

        // Reached only after the job was registered, whether or not a trigger was attached.
        logger.info(() -> "Schedule with id: " + schedule.getSchedulerId() + ", was created.");
        return Optional.empty();
    }

    private boolean templateNotPresent(final ScheduleTemplate schedule) {
        // Inverts the service's existence check, so the save branch above reads as a precondition.
        return !schedulerTemplateService.templateExists(schedule);
    }

    /**
     * Удаляет расписание и сам шаблон.
     *
     * @param schedulerId Идентификатор удаляемого задания из планировщика.
     * @return Ошибка, если не удалось удалить задание.
     */
    @Transactional
    public Optional<Exception> deleteSchedule(String schedulerId) {
        logger.info(() -> "Deleting the job with schedulerId: " + schedulerId);
        // With no stored template nothing is removed, not even a Quartz job with this id, and the
        // result is empty.
        Optional<ScheduleTemplate> scheduleTemplateOptional = schedulerTemplateService.findBySchedulerId(schedulerId);
        if (scheduleTemplateOptional.isPresent()) {
            ScheduleTemplate scheduleTemplate = scheduleTemplateOptional.get();
            // A failed remote removal is only logged at debug level, and local deletion goes on.
            if (!jobsClient.removeJobBySchedulerId(schedulerId)) {
                logger.debug(() -> "Job from cyberix-jobs has not removed by schedulerId=" + schedulerId);
            }
            JobKey jobKey = JobKey.jobKey(scheduleTemplate.getSchedulerId(), "bruce_group");
            try {
                // Checking first means a template whose Quartz job is already gone can still be
                // removed.
                if (scheduler.checkExists(jobKey)) {
                    scheduler.deleteJob(jobKey);
                }
                // The template is removed only after the Quartz deletion succeeds. On a
                // SchedulerException it stays, and the exception is returned, not thrown, so it
                // does not roll the transaction back.
                schedulerTemplateService.removeBySchedulerId(schedulerId);
            } catch (SchedulerException e) {
                logger.error(e::getLocalizedMessage, e);
                return Optional.of(e);
            }
        }

        return Optional.empty();
    }

    /**
     * Удаляет набор из расписаний и их шаблонов.
     *
     * @param ids Список с идентификаторами удаляемых заданий.
     * @return Список ошибок, если они были.
     */
    @Transactional
    public Optional<BruceErrorList> deleteSchedules(List<String> ids) {
        // Ids with no matching template are skipped without any error.
        List<ScheduleTemplate> schedules = schedulerTemplateService.findByIds(ids);
        // Created only on the first failure, so an empty Optional means every found schedule was
        // deleted.
        BruceErrorList bruceErrors = null;
        for (ScheduleTemplate schedule : schedules) {
            logger.debug(() -> "Deleting the job with id: " + schedule.getSchedulerId());
            if (!jobsClient.removeJobBySchedulerId(schedule.getSchedulerId())) {
                logger.debug(() -> "Job from cyberix-jobs has not removed by schedulerId=" + schedule.getSchedulerId());
            }
            JobKey jobKey = JobKey.jobKey(schedule.getSchedulerId(), "bruce_group");
            try {
                if (scheduler.checkExists(jobKey)) {
                    scheduler.deleteJob(jobKey);
                }
                schedulerTemplateService.removeBySchedulerId(schedule.getSchedulerId());
            } catch (SchedulerException e) {
                if (bruceErrors == null)
                    bruceErrors = new BruceErrorList();

                // This message uses the template's getId, while the other messages use the
                // scheduler id.
                String errorMessage = JOB_WITH_ID + schedule.getId() + " can't be deleted.";
                logger.error(errorMessage, e);
                BruceError bruceError = new BruceError(e.getClass().getSimpleName(), errorMessage);
                bruceErrors.addError(bruceError);
            }
        }

        return Optional.ofNullable(bruceErrors);
    }

    /**
     * Вызывает выполнение списка заданий.
     *
     * @param ids Список с идентификаторами запускаемых заданий.
     * @return Список ошибок, если они были.
     */
    @Transactional
    public Optional<BruceErrorList> triggerSchedules(List<String> ids) {
        // Same lookup as deleteSchedules: ids that are not found are skipped without any error.
        List<ScheduleTemplate> scheduleTemplates = schedulerTemplateService.findByIds(ids);
        BruceErrorList bruceErrors = null;
        for (ScheduleTemplate scheduleTemplate : scheduleTemplates) {
            JobKey jobKey = JobKey.jobKey(scheduleTemplate.getSchedulerId(), "bruce_group");
            try {
                if (scheduler.checkExists(jobKey)) {
                    // Fires the job once right away, apart from its schedule. Templates with no
                    // Quartz job are skipped without an error.
                    scheduler.triggerJob(jobKey);
                }
            } catch (SchedulerException e) {
                if (bruceErrors == null)
                    bruceErrors = new BruceErrorList();

                String errorMessage = JOB_WITH_ID + scheduleTemplate.getSchedulerId() + " can't be triggered.";
                logger.error(errorMessage, e);
                BruceError bruceError = new BruceError(e.getClass().getSimpleName(), errorMessage);
                bruceErrors.addError(bruceError);
            }
        }

        // Empty when no trigger call failed, including an empty or unmatched id list.
        return Optional.ofNullable(bruceErrors);
    }

    @Override
    public boolean vetoJobExecution(Trigger trigger, JobExecutionContext context) {
        // Never vetoes, so every fired trigger runs its job.
        return false;
    }

    @Override
    public void triggerComplete(Trigger trigger,
                                JobExecutionContext context,
                                Trigger.CompletedExecutionInstruction triggerInstructionCode) {
        // Logged for any trigger of this scheduler, whatever the completion instruction.
        logger.info(() -> JOB_WITH_ID + trigger.getJobKey().getName() + " was completed.");
    }

    @Override
    public void triggerFired(Trigger trigger, JobExecutionContext context) {
        // The job key name is the scheduler id, as set in createSchedule.
        String id = trigger.getJobKey().getName();
        Optional<ScheduleTemplate> scheduleTemplateOptional = schedulerTemplateService.findBySchedulerId(id);

        if (scheduleTemplateOptional.isPresent()) {
            ScheduleTemplate scheduleTemplate = scheduleTemplateOptional.get();
            // The stored fire time is what makes a later createSchedule store a one-shot job
            // without a trigger.
            scheduleTemplate.setLastStartupTime(context.getFireTime());

            schedulerTemplateService.saveOrUpdate(scheduleTemplate);
            logger.info(() -> JOB_WITH_ID + id + " was started.");
            counterMetrics.incrementFiredJobs(Status.ok);
        } else {
            // A fire with no stored template is counted as failed but is not vetoed; the job still
            // runs.
            logger.warn(() -> JOB_WITH_ID + id + " was started but not found in database!");
            counterMetrics.incrementFiredJobs(Status.failed);
        }
    }

    @Override
    public void triggerMisfired(Trigger trigger) {
        // The retry comes from the trigger's own misfire setting; this method only logs it and
        // counts a failed fire.
        logger.warn(() -> JOB_WITH_ID + trigger.getJobKey().getName() + " misfired! Firing again.");
        counterMetrics.incrementFiredJobs(Status.failed);
    }

    @Override
    public String getName() {
        // Quartz keys trigger listeners by this name.
        return "Schedule service listener";
    }
}
