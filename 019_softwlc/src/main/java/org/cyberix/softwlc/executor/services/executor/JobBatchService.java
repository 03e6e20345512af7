/*
 * Keeps the executor's own record of jobs alongside Spring Batch. As a job execution listener, it
 * creates a JobBatch per scheduler id on the first run and writes one event per launch before and
 * after each job. As a service, it answers the controller's listing, status, count and delete
 * requests from JobBatchRepository. Status lookups first try Spring Batch's JobRepository, matched
 * by the same identifying parameters ExecutorJobService launches with, and fall back to stored
 * events when no execution exists. The step listener methods do nothing.
 */
package org.cyberix.softwlc.executor.services.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.executor.database.pojo.JobBatch;
import org.cyberix.softwlc.executor.database.pojo.JobEvent;
import org.cyberix.softwlc.executor.database.pojo.JobStatus;
import org.cyberix.softwlc.executor.database.repository.JobBatchRepository;
import org.cyberix.softwlc.executor.dto.schedule.JobIdentity;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobExecutionListener;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.StepExecutionListener;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JobBatchService implements JobExecutionListener, StepExecutionListener {
    private static final Logger logger = LogManager.getLogger(JobBatchService.class);

    private final JobBatchRepository jobBatchRepository;

    private final JobRepository jobRepository;

    @Autowired
    public JobBatchService(JobBatchRepository jobBatchRepository,
                           JobRepository jobRepository) {
        this.jobBatchRepository = jobBatchRepository;
        this.jobRepository = jobRepository;
    }

    public List<JobEvent> getJobsBySchedulerId(String id, int count, int offset) {
        return jobBatchRepository.findJobsBySchedulerId(id, count, offset);
    }


    public List<JobStatus> getJobStatusesByJobIdentity(List<JobIdentity> jobIdentityList) {
        // Identities equal under JobIdentity.equals are looked up once; results keep the order of
        // first appearance, and the returned list is unmodifiable.
        return jobIdentityList.stream()
                .distinct()
                .map(this::findLastJobStatusByJobIdentity)
                .toList();
    }

    public JobStatus findLastJobStatusByJobIdentity(JobIdentity jobIdentity) {
        String schedulerId = jobIdentity.getSchedulerId();
        // schedulerId as a String and executionTime as a Long, both identifying, must equal what
        // ExecutorJobService.getJobParametersFromDto used, or getLastJobExecution finds nothing
        // and the lookup falls back to the repository.
        JobParametersBuilder builder = new JobParametersBuilder()
                .addString("schedulerId", schedulerId, true)
                .addLong("executionTime", jobIdentity.getExecutionTime(), true);
        JobExecution jobExecution =
                jobRepository.getLastJobExecution(jobIdentity.getJobName(), builder.toJobParameters());
        if (jobExecution != null) {
            // Joins the non-empty step exit descriptions with ';', keeping only the text after the
            // first ': ', so 'java.lang.IllegalStateException: disk full' becomes 'disk full'; if
            // every step has an empty description the reason is an empty string.
            String failureException = jobExecution.getStepExecutions()
                    .stream()
                    .map(stepExecution -> stepExecution.getExitStatus().getExitDescription())
                    .filter(StringUtils::isNotEmpty)
                    .map(desc -> {
                        if (desc.contains(": ")) {
                            return desc.substring(desc.indexOf(": ") + 2);
                        }
                        return desc;
                    })
                    .collect(Collectors.joining(";"));
            BatchStatus batchStatus = jobExecution.getStatus();
            return new JobStatus(schedulerId, batchStatus.name(), failureException);
        } else {
            // No Spring Batch execution matches this identity, so the last stored event supplies
            // status and reason; without one, the status keeps what the one-argument constructor
            // set.
            JobStatus status = new JobStatus(schedulerId);
            Optional<JobEvent> lastJobEvent = jobBatchRepository.findLastJobBySchedulerId(schedulerId);
            lastJobEvent.ifPresent(jobEvent -> {
                status.setStatus(jobEvent.getStatus().name());
                status.setReason(jobEvent.getFailureReason());
            });
            return status;
        }
    }

    /**
     * Counts the jobs of the given domain and scheduler id whose last status is failed
     */
    public Long getFailedJobsCount(String domain, String schedulerId) {
        return jobBatchRepository.countLastJobStatusIsFailed(domain, schedulerId);
    }

    public Long getAllJobsCount(String domain, String schedulerId) {
        return jobBatchRepository.countAllJobs(domain, schedulerId);
    }

    public String removeJobBySchedulerId(String schedulerId) {
        return jobBatchRepository.deleteJobBySchedulerId(schedulerId);
    }

    @Override
    public void beforeJob(JobExecution jobExecution) {
        JobParameters jobParameters = jobExecution.getJobParameters();
        String schedulerId = jobParameters.getString("schedulerId");
        // The JobBatch is created only on the first launch for a scheduler id; later launches
        // reuse it, so its name and params reflect that first run.
        if (!jobBatchRepository.isExists(schedulerId)) {
            JobBatch jobBatch = new JobBatch();
            List<JobEvent> events = new ArrayList<>();
            jobBatch.setSchedulerId(schedulerId);
            jobBatch.setName(jobExecution.getJobInstance().getJobName());
            // Only variable parameters are rebuilt from their flattened form; executionTime,
            // schedulerId and jobId have no '_count' key and so are not included.
            jobBatch.setParams(JobParametersConverter.convertMapToParameters(jobParameters));
            jobBatch.setEvents(events);
            jobBatchRepository.save(jobBatch);
        }
        String jobId = jobParameters.getString("jobId");
        ExecutionContext executionContext = jobExecution.getExecutionContext();
        List<Throwable> failureReasons = jobExecution.getAllFailureExceptions();
        // Inserts an event keyed by schedulerId and the per-launch jobId with the starting status;
        // afterJob updates this same event, so this insert must come first.
        jobBatchRepository.insertById(schedulerId, jobId, executionContext.entrySet(), jobExecution.getStatus(), failureReasons);
    }

    @Override
    public void afterJob(JobExecution jobExecution) {
        JobParameters jobParameters = jobExecution.getJobParameters();
        String schedulerId = jobParameters.getString("schedulerId");
        String jobId = jobParameters.getString("jobId");
        ExecutionContext executionContext = jobExecution.getExecutionContext();
        List<Throwable> failureReasons = jobExecution.getAllFailureExceptions();
        // Writes the final status, execution context entries and failure exceptions over the event
        // that beforeJob inserted under the same jobId.
        jobBatchRepository.updateById(schedulerId, jobId, executionContext.entrySet(), jobExecution.getStatus(), failureReasons);
    }

    @Override
    public void beforeStep(StepExecution stepExecution) {

    }

    @Override
    public ExitStatus afterStep(StepExecution stepExecution) {
        // Returning null leaves the step's exit status unchanged in Spring Batch.
        return null;
    }
}
