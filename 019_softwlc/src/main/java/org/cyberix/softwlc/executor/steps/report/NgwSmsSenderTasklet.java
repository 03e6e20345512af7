/*
 * Spring Batch step that only writes log lines: the class name before the step starts, then a
 * fixed message when the tasklet runs; it reads no job parameters and puts nothing into the
 * execution context.
 */
package org.cyberix.softwlc.executor.steps.report;

import org.cyberix.softwlc.executor.steps.NextOutputTasklet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * Заглушка для шага
 */
public class NgwSmsSenderTasklet
        extends NextOutputTasklet
        implements Tasklet {
    private static final Logger logger = LoggerFactory.getLogger(NgwSmsSenderTasklet.class);

    @Override
    public void beforeStep(StepExecution stepExecution) {
        logger.info(NgwSmsSenderTasklet.class.getSimpleName());
    }

    @Override
    public RepeatStatus execute(StepContribution stepContribution, ChunkContext chunkContext) {
        logger.info("NGW sms sender step");
        // FINISHED tells Spring Batch not to call execute again for this step run.
        return RepeatStatus.FINISHED;
    }
}
