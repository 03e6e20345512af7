/*
 * Defines Spring Batch report jobs, each of which first runs one report tasklet and then moves
 * between the email, SMS and LK output steps. Each report tasklet and output step ends with an
 * exit code; the job flow reads that code to choose the next output step or to finish. The three
 * jobs share the same output step beans, validate their parameters against the keys their JobsType
 * requires, report to JobBatchService as a listener and are registered in the JobRegistry so they
 * can be launched by name.
 */
package org.cyberix.softwlc.executor.configuration;

import org.cyberix.softwlc.executor.dto.Result;
import org.cyberix.softwlc.executor.services.executor.JobBatchService;
import org.cyberix.softwlc.executor.steps.JobsType;
import org.cyberix.softwlc.executor.steps.chunks.EmailProcessor;
import org.cyberix.softwlc.executor.steps.chunks.EmailReader;
import org.cyberix.softwlc.executor.steps.chunks.EmailWriter;
import org.cyberix.softwlc.executor.steps.report.AllSessionsReportTasklet;
import org.cyberix.softwlc.executor.steps.report.ApStatusReportTasklet;
import org.cyberix.softwlc.executor.steps.report.FullReportTasklet;
import org.cyberix.softwlc.executor.steps.report.LKReportSenderTasklet;
import org.cyberix.softwlc.executor.steps.report.NgwSmsSenderTasklet;
import org.cyberix.softwlc.executor.steps.status.NextStepStatus;
import org.cyberix.softwlc.notification.api.AbstractRequest;
import org.cyberix.softwlc.notification.mail.SendEmailResponse;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.DuplicateJobException;
import org.springframework.batch.core.configuration.JobRegistry;
import org.springframework.batch.core.configuration.annotation.EnableBatchProcessing;
import org.springframework.batch.core.configuration.annotation.JobBuilderFactory;
import org.springframework.batch.core.configuration.annotation.StepBuilderFactory;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.core.configuration.support.ReferenceJobFactory;
import org.springframework.batch.core.job.DefaultJobParametersValidator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Reports job configuration
 */
@Configuration
@EnableBatchProcessing(modular = true)
@Import(JobConfiguration.class)
public class ReportJobConfiguration {

    /**
     * Passed to every job's parameter validator; being empty, any parameter key beyond a job
     * type's required keys is rejected.
     */
    private static final String[] optionalKeys = new String[] {
        //no optional keys here
    };

    private final JobBuilderFactory jobBuilderFactory;
    private final StepBuilderFactory stepBuilderFactory;
    private final JobBatchService jobBatchService;
    private final JobRegistry jobRegistry;

    @Autowired
    public ReportJobConfiguration(JobBuilderFactory jobBuilderFactory,
                                  StepBuilderFactory stepBuilderFactory,
                                  JobBatchService jobBatchService,
                                  JobRegistry jobRegistry) {
        this.jobBuilderFactory = jobBuilderFactory;
        this.stepBuilderFactory = stepBuilderFactory;
        this.jobBatchService = jobBatchService;
        this.jobRegistry = jobRegistry;
    }

    /**
     * Step scope gives each step execution its own reader, processor and writer instance, created
     * lazily through a proxy.
     */
    @StepScope
    @Bean
    public EmailReader getReader() {
        return new EmailReader();
    }

    @StepScope
    @Bean
    public EmailProcessor getProcessor() {
        return new EmailProcessor();
    }

    @StepScope
    @Bean
    public EmailWriter getWriter() {
        return new EmailWriter();
    }

    @Bean("ngwEmailStep")
    public Step ngwEmailStep() {
       // Chunk size 2: the reader supplies up to two requests, each goes through the processor,
       // and the writer receives the resulting Results together before the next chunk is read.
       return stepBuilderFactory.get("ngwEmailTasklet")
                .<AbstractRequest<SendEmailResponse>, Result<String>>chunk(2)
                .reader(getReader())
                .processor(getProcessor())
                .writer(getWriter())
                .build();
    }

    @Bean
    public NgwSmsSenderTasklet ngwSmsSenderStepBean() {
        return new NgwSmsSenderTasklet();
    }

    @Bean("ngwSmsStep")
    public Step ngwSmsStep() {
        return stepBuilderFactory.get("ngwSmsTasklet")
                .tasklet(ngwSmsSenderStepBean())
                .build();
    }

    @Bean
    public LKReportSenderTasklet lkReportSenderStepBean() {
        return new LKReportSenderTasklet();
    }

    @Bean("lkOutputStep")
    public Step lkReportSenderStep() {
        return stepBuilderFactory.get("lkOutputTasklet")
                .tasklet(lkReportSenderStepBean())
                .build();
    }

    @Bean
    public ApStatusReportTasklet apStatusReportStepBean() {
        return new ApStatusReportTasklet();
    }

    @Bean("apStatusReportStep")
    public Step apStatusReportStep() {
        return stepBuilderFactory.get("apStatusReportTasklet")
                .tasklet(apStatusReportStepBean())
                .build();
    }

    @Bean
    public AllSessionsReportTasklet allSessionsReportStepBean() {
        return new AllSessionsReportTasklet();
    }

    @Bean("allSessionsReportStep")
    public Step allSessionsReportStep() {
        return stepBuilderFactory.get("allSessionsReportTasklet")
                .tasklet(allSessionsReportStepBean())
                .build();
    }

    @Bean
    public FullReportTasklet fullReportStepBean() {
        return new FullReportTasklet();
    }

    @Bean("fullReportStep")
    public Step fullReportStep() {
        return stepBuilderFactory.get("fullReportTasklet")
                .tasklet(fullReportStepBean())
                .build();
    }

    /**
     * Calling the step methods here yields the shared singleton steps, so all three jobs reuse the
     * same output Step beans.
     */
    @Bean("apStatusReportJob")
    public Job apStatusReportJob() throws DuplicateJobException {
        return createOutputStatesJob(JobsType.AP_STATUS_REPORT, apStatusReportStep(),
                ngwEmailStep(), ngwSmsStep(), lkReportSenderStep());
    }

    @Bean("allSessionsJob")
    public Job allSessionsJob() throws DuplicateJobException {
        return createOutputStatesJob(JobsType.ALL_SESSIONS_REPORT, allSessionsReportStep(),
                ngwEmailStep(), ngwSmsStep(), lkReportSenderStep());
    }

    @Bean("fullReportJob")
    public Job fullReportJob() throws DuplicateJobException {
        return createOutputStatesJob(JobsType.FULL_REPORT, fullReportStep(),
                ngwEmailStep(), ngwSmsStep(), lkReportSenderStep());
    }

    /**
     * Exit codes that match no transition listed for a step give the job nowhere to go from that
     * step.
     */
    private Job createOutputStatesJob(JobsType jobsType, Step reportStep, Step ngwEmailStep,
                                      Step ngwSmsStep, Step lkOutputStep) throws DuplicateJobException {
        // Required keys come from the job type, so a launch that lacks any of them fails
        // validation before any step runs.
        final DefaultJobParametersValidator validator = new DefaultJobParametersValidator(
                jobsType.getRequiredKeys(),
                optionalKeys
        );

        // The job name is the enum constant name, which is also the name used for the JobRegistry
        // lookup.
        final Job job = jobBuilderFactory.get(jobsType.name())
                .listener(jobBatchService)
                .validator(validator)
                .start(reportStep)
                    .on(NextStepStatus.EMAIL.name()).to(ngwEmailStep).from(reportStep)
                    .on(NextStepStatus.SMS.name()).to(ngwSmsStep).from(reportStep)
                    .on(NextStepStatus.LK_B2B.name()).to(lkOutputStep).from(reportStep)
                    .on(ExitStatus.COMPLETED.getExitCode()).end(ExitStatus.COMPLETED.getExitCode()).from(ngwEmailStep)
                        .on(NextStepStatus.SMS.name()).to(ngwSmsStep).from(ngwEmailStep)
                        .on(NextStepStatus.LK_B2B.name()).to(lkOutputStep).from(ngwEmailStep)
                        .on(ExitStatus.COMPLETED.getExitCode()).end(ExitStatus.COMPLETED.getExitCode()).from(ngwSmsStep)
                        .on(NextStepStatus.EMAIL.name()).to(ngwEmailStep).from(ngwSmsStep)
                        .on(NextStepStatus.LK_B2B.name()).to(lkOutputStep).from(ngwSmsStep)
                        .on(ExitStatus.COMPLETED.getExitCode()).end(ExitStatus.COMPLETED.getExitCode()).from(lkOutputStep)
                        .on(NextStepStatus.EMAIL.name()).to(ngwEmailStep).from(lkOutputStep)
                        .on(NextStepStatus.SMS.name()).to(ngwSmsStep).from(lkOutputStep)
                        .on(ExitStatus.COMPLETED.getExitCode()).end(ExitStatus.COMPLETED.getExitCode())
                        .end()
                .build();

        // Registering the same job name a second time throws DuplicateJobException, so each
        // JobsType may back only one job here.
        jobRegistry.register(new ReferenceJobFactory(job));

        return job;
    }
}
