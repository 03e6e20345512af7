/*
 * Maps each report failure to a message-bundle key. Callers such as DevicesTable pass
 * getErrorKey() to ReportUtils.getLocalizedMessage to get the text they log and store.
 */
package org.cyberix.softwlc.executor.fullreport.enums;

public enum ReportError {
    EMPTY_DATASET("report_error.empty_dataset"),
    REPORT_GENERATION_ERROR_CHART("report_error.report_generation_error.chart"),
    REPORT_GENERATION_ERROR_TABLE("report_error.report_generation_error.table"),
    NBI_ERROR("report_error.nbi"),
    TIMEOUT_EXCEPTION_MSG("report.error.timeout_exception"),
    NBI_INCORRECT_VERSION_MSG("report.error.incorrect_nbi");

    private final String errorKey;

    ReportError(String errorKey) {
        this.errorKey = errorKey;
    }

    public String getErrorKey() {
        return errorKey;
    }
}
