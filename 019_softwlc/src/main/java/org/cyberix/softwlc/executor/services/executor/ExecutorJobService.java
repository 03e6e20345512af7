/*
 * Launches Spring Batch jobs from the scheduler's JobParams: the DTO becomes JobParameters, the
 * job is looked up by name in the JobRegistry, and the JobLauncher starts it. executionTime and
 * schedulerId are the identifying parameters. A fresh jobId and the flattened variable parameters
 * from JobParametersConverter are added too, but they do not affect which job instance is used.
 */
package org.cyberix.softwlc.executor.services.executor;

import java.util.List;
import java.util.UUID;

import org.cyberix.softwlc.executor.dto.schedule.JobParams;
import org.cyberix.softwlc.executor.dto.schedule.Parameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.configuration.JobRegistry;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExecutorJobService {

    private static final Logger logger = LoggerFactory.getLogger(ExecutorJobService.class);

    private final JobLauncher jobLauncher;
    private final JobRegistry jobRegistry;

    @Autowired
    public ExecutorJobService(JobLauncher jobLauncher, JobRegistry jobRegistry) {
        this.jobLauncher = jobLauncher;
        this.jobRegistry = jobRegistry;
    }

    /**
     * Returns null when the job is not registered or the launch fails; the exception is logged
     * together with the job name and parameters.
     */
    public JobExecution executeJob(JobParams jobParams) {
        String jobName = jobParams.getJobName();
        // Parameters are built outside the try, so an error while converting the DTO propagates to
        // the caller instead of being logged and turned into null.
        JobParameters parameters = getJobParametersFromDto(jobParams);
        try {
            Job job = jobRegistry.getJob(jobName);
            return jobLauncher.run(job, parameters);
        } catch (Exception e) {
            logger.error("Error while run or locate job " + jobName + " with parameters " + parameters, e);
        }
        return null;
    }

    public JobParameters getJobParametersFromDto(JobParams jobParams) {
        List<Parameter> jobParamsParameters = jobParams.getParameters();
        // A new random jobId per launch labels each execution for the listener's event records
        // without making the job instance distinct.
        String uuid = UUID.randomUUID().toString();
        JobParametersBuilder builder = new JobParametersBuilder()
            .addLong("executionTime", jobParams.getExecutionTime(), true)
            .addString("schedulerId", jobParams.getSchedulerId(), true)
            .addString("jobId", uuid, false);
        JobParametersConverter.buildVariablePaths(builder, jobParamsParameters);
        return builder.toJobParameters();
    }
}
