/*
 * Exporter whose export writes nothing. The factory returns it for types it does not list.
 */
package org.cyberix.softwlc.executor.services.exporter;

import java.io.OutputStream;

import org.cyberix.softwlc.executor.dto.report.AbstractReport;

public class DefaultReportExporter<T extends AbstractReport<?>> implements ReportExporter<T> {

    @Override
    public void exportReport(OutputStream outputStream, T reportData) {
    }

}
