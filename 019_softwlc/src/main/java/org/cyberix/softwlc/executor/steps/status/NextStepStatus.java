/*
 * Maps each next-step choice to a Spring Batch ExitStatus: COMPLETE reuses the standard COMPLETED
 * status, and the others carry custom exit codes equal to their names.
 */
package org.cyberix.softwlc.executor.steps.status;

import org.springframework.batch.core.ExitStatus;

public enum NextStepStatus {
    COMPLETE(ExitStatus.COMPLETED),
    EMAIL(new ExitStatus("EMAIL")),
    SMS(new ExitStatus("SMS")),
    LK_B2B(new ExitStatus("LK_B2B"));

    private final ExitStatus exitStatus;

    NextStepStatus(final ExitStatus exitStatus) {
        this.exitStatus = exitStatus;
    }


    public ExitStatus getExitStatus() {
        return exitStatus;
    }
}
