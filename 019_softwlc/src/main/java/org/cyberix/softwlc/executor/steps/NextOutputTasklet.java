/*
 * Drives a chain of output steps in a Spring Batch job. The pending outputs are kept as a
 * comma-separated list under the key output in the job execution context, and the job parameter of
 * the same name seeds that list. When a step ends COMPLETED, afterStep takes the head of the list,
 * writes the rest back and returns the exit status of the matching NextStepStatus. Once only
 * COMPLETE is left, the job is marked COMPLETED. Subclasses also get helpers for the job id and
 * for timestamped report names.
 */
package org.cyberix.softwlc.executor.steps;

import com.google.common.base.Strings;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.cyberix.softwlc.executor.steps.status.NextStepStatus;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.StepExecutionListener;
import org.springframework.batch.item.ExecutionContext;

public abstract class NextOutputTasklet extends SimpleParameterExtractor implements StepExecutionListener {
    private final static DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    /**
     * Only a COMPLETED step moves the chain forward; any other status is passed through unchanged
     * and the pending outputs are left as they were.
     */
    @Override
    public ExitStatus afterStep(StepExecution stepExecution) {
        ExitStatus exitStatus = stepExecution.getExitStatus();
        if (ExitStatus.COMPLETED.equals(exitStatus)) {
            return processNextExitStatus(stepExecution);
        }
        return exitStatus;
    }

    public ExitStatus processNextExitStatus(StepExecution stepExecution) {
        String output = getAvailableOutputs(stepExecution);
        // Null, empty or COMPLETE in any letter case ends the chain. For example, X,Y,Z returns
        // X's exit status and stores Y,Z. A lone Y has no comma, so COMPLETE is stored and Y is
        // returned, and the next call finishes the job.
        if (!Strings.isNullOrEmpty(output) &&
            !NextStepStatus.COMPLETE.name().equalsIgnoreCase(output)) {
            String nextOutput = output;
            if (output.contains(",")) {
                List<String> outputs = Arrays.asList(output.split(","));
                if (outputs.size() > 1) {
                    nextOutput = outputs.get(0);
                    setNextOutputs(stepExecution, outputs.stream()
                                                         .skip(1)
                                                         .collect(Collectors.toList()));
                } else if (outputs.size() == 1) {
                    nextOutput = outputs.get(0);
                    setJobComplete(stepExecution);
                }
            } else {
                setJobComplete(stepExecution);
            }

            // The context is already rewritten before this lookup, and valueOf is case-sensitive,
            // so a name that differs from its constant only in letter case fails the step here.
            try {
                NextStepStatus nextStepStatus = NextStepStatus.valueOf(nextOutput);
                return nextStepStatus.getExitStatus();
            } catch (IllegalArgumentException ex) {
                stepExecution.addFailureException(ex);
                return ExitStatus.FAILED;
            }
        } else {
            JobExecution jobExecution = stepExecution.getJobExecution();
            jobExecution.setExitStatus(ExitStatus.COMPLETED);
            return ExitStatus.COMPLETED;
        }
    }

    /**
     * A non-empty value in the job context always wins, so the job parameter only supplies the
     * starting list for the first output step.
     */
    private String getAvailableOutputs(StepExecution stepExecution) {
        ExecutionContext executionContext = stepExecution.getJobExecution().getExecutionContext();
        String output = (String) executionContext.get("output");
        if (Strings.isNullOrEmpty(output)) {
            JobParameters jobParameters = stepExecution.getJobParameters();
            output = jobParameters.getString("output");
        }
        return output;
    }

    private void setJobComplete(StepExecution stepExecution) {
        setNextOutputs(stepExecution, Collections.singletonList(NextStepStatus.COMPLETE.name()));
    }

    protected void setNextOutputs(StepExecution stepExecution, List<String> outputs) {
        ExecutionContext executionContext = stepExecution.getJobExecution().getExecutionContext();
        executionContext.put("output", String.join(",", outputs));
    }

    protected String getJobId(StepExecution stepExecution) {
        JobParameters jobParameters = stepExecution.getJobParameters();
        return jobParameters.getString("jobId");
    }

    /**
     * Joins with underscores the task name, the current time as yyyy-MM-dd_HH-mm-ss in the system
     * default zone, and the jobId parameter, giving taskName_time_jobId.
     */
    protected String getReportName(StepExecution stepExecution,
                                   String taskName) {
        StringJoiner reportName = new StringJoiner("_");
        reportName.add(taskName);
        reportName.add(DATE_TIME_FORMATTER.format(ZonedDateTime.now()));
        reportName.add(getJobId(stepExecution));
        return reportName.toString();
    }
}
