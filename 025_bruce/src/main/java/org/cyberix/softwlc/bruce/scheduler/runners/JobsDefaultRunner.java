/*
 * Runs each time its Quartz trigger fires: it builds a JobParams from its own fields and sends it
 * to the jobs service through JobsClient. Spring's QuartzJobBean fills the fields through the
 * public setters from the job data map before executeInternal runs. The keys used by
 * ScheduleService.createSchedule (schedulerId, jobName, parameters) match the setter names. The
 * client is looked up on each run, and lastStartupTime is replaced by the trigger's fire time, so
 * a value set earlier through the setter is not what gets sent.
 */
package org.cyberix.softwlc.bruce.scheduler.runners;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.bruce.scheduler.common.scheduler.model.Parameter;
import org.cyberix.softwlc.bruce.scheduler.rest.client.JobsClient;
import org.cyberix.softwlc.jobs.client.model.JobParams;
import org.quartz.JobExecutionContext;
import org.quartz.SchedulerException;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * Стандартный джоб, который будет повторяться по таймеру, и передавать данные сервису задач.
 */
public class JobsDefaultRunner extends QuartzJobBean {

    /**
     * Стандартный логгер.
     */
    private static final Logger logger = LogManager.getLogger(JobsDefaultRunner.class);

    /**
     * Сам клиент.
     */
    private JobsClient jobsClient;

    /**
     * Название запускаемой задачи, передаётся в параметры для Job.
     */
    private String jobName;

    private String schedulerId;

    private long lastStartupTime;

    private List<Parameter> parameters;

    protected void executeInternal(final JobExecutionContext context) {
        // If the lookup fails, the client already in the field is kept and used below.
        getJobsClientFromContext(context).ifPresent(this::setJobsClient);
        // Fire time in epoch milliseconds; it becomes the execution time in the request.
        lastStartupTime = context.getFireTime().getTime();

        JobParams jobParams = createJobParams();
        jobsClient.executeJob(jobParams);
    }

    /**
     * Получение самого клиента из контекста.
     *
     * @param context Контекст.
     * @return JobsClient
     */
    public Optional<JobsClient> getJobsClientFromContext(JobExecutionContext context) {
        try {
            // Expects the Quartz scheduler context to hold the Spring ApplicationContext under
            // "applicationContext". Only a SchedulerException is turned into an empty Optional;
            // other failures propagate.
            ApplicationContext applicationContext = (ApplicationContext) context.getScheduler().getContext().get("applicationContext");
            return Optional.of((JobsClient) applicationContext.getBean("jobsClient"));
        } catch (SchedulerException e) {
            logger.error(e::getLocalizedMessage, e);
            return Optional.empty();
        }
    }

    /**
     * Создание джоб параметров.
     *
     * @return JobParams
     */
    public JobParams createJobParams() {
        JobParams jobParams = new JobParams();
        jobParams.setSchedulerId(schedulerId);
        jobParams.setJobName(jobName);
        jobParams.setExecutionTime(lastStartupTime);

        //преобразование параметров
        List<org.cyberix.softwlc.jobs.client.model.Parameter> params = new ArrayList<>();
        // The parameters field must be set before this runs. Each scheduler Parameter becomes one
        // jobs-client Parameter in the same order. For example, a parameter with two values yields
        // one Parameter holding two Values.
        for (Parameter p : parameters) {
            List<org.cyberix.softwlc.jobs.client.model.Value> values = new ArrayList<>();
            for (org.cyberix.softwlc.bruce.scheduler.common.scheduler.model.Value v : p.getValues()) {
                // Only the type and the value are copied across; the value is read from
                // getParamValue.
                org.cyberix.softwlc.jobs.client.model.Value value = new org.cyberix.softwlc.jobs.client.model.Value();
                value.setType(v.getType());
                value.setValue(v.getParamValue());
                values.add(value);
            }

            org.cyberix.softwlc.jobs.client.model.Parameter parameter = new org.cyberix.softwlc.jobs.client.model.Parameter();
            parameter.setName(p.getName());
            parameter.setValues(values);

            params.add(parameter);
        }

        jobParams.setParameters(params);
        return jobParams;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public void setParameters(List<Parameter> parameters) {
        this.parameters = parameters;
    }

    public void setSchedulerId(String schedulerId) {
        this.schedulerId = schedulerId;
    }

    public void setLastStartupTime(long lastStartupTime) {
        this.lastStartupTime = lastStartupTime;
    }

    public void setJobsClient(JobsClient jobsClient) {
        this.jobsClient = jobsClient;
    }
}
