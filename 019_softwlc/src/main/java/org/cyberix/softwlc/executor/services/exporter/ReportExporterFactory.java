/*
 * Supplies a new exporter for any report whose rows extend ReportRow. Implementations pick the
 * format.
 */
package org.cyberix.softwlc.executor.services.exporter;

import org.cyberix.softwlc.executor.dto.report.AbstractReport;
import org.cyberix.softwlc.executor.dto.report.ReportRow;

public interface ReportExporterFactory {

    <T extends ReportRow, V extends AbstractReport<T>> ReportExporter<V> getNewReportExporter();

}
