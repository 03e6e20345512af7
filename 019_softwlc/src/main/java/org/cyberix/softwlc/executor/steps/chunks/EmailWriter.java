/*
 * Logs the send result of each item in a chunk and sets the step's exit status from it. The
 * afterStep inherited from NextOutputTasklet then uses that status to move the output chain on or
 * to stop it.
 */
package org.cyberix.softwlc.executor.steps.chunks;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.softwlc.executor.dto.Result;
import org.cyberix.softwlc.executor.steps.NextOutputTasklet;
import org.cyberix.softwlc.executor.steps.exception.TracelessException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.item.ItemWriter;

public class EmailWriter extends NextOutputTasklet implements ItemWriter<Result<String>> {

    private static final Logger logger = LoggerFactory.getLogger(EmailWriter.class);

    private StepExecution stepExecution;

    @Override
    public void write(List<? extends Result<String>> results) {
        List<String> failureExceptions = new ArrayList<>();
        // Each result overwrites the status, so the last result in the chunk decides it. All
        // errors are still collected, and after every result is logged they are thrown together,
        // joined with semicolons.
        for (Result<String> result : results) {
            if (result.isOk()) {
                logger.info(result.unwrap());
                stepExecution.setExitStatus(ExitStatus.COMPLETED);
            } else {
                logger.error(result.getErr());
                stepExecution.setExitStatus(ExitStatus.FAILED);
                failureExceptions.add(result.getErr());
            }
        }
        if (!failureExceptions.isEmpty()) {
            throw new TracelessException(String.join(";", failureExceptions));
        }
    }

    @Override
    public void beforeStep(StepExecution stepExecution) {
        // Stored here because write receives only the items; write depends on this field, so
        // beforeStep has to run first.
        this.stepExecution = stepExecution;
    }
}
