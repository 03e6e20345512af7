/*
 * Maps the configured output format to a newly built exporter. Each call returns a new instance,
 * so the CSV exporter's write-once header flag is never shared between reports.
 */
package org.cyberix.softwlc.executor.services.exporter;

import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cyberix.softwlc.executor.dto.report.AbstractReport;
import org.cyberix.softwlc.executor.dto.report.ReportRow;

public class TypeReportExporterFactory implements ReportExporterFactory {

    private final ReportExporterType reportExporterType;

    public TypeReportExporterFactory(ReportExporterType reportExporterType) {
        this.reportExporterType = reportExporterType;
    }

    @Override
    public <T extends ReportRow, V extends AbstractReport<T>> ReportExporter<V> getNewReportExporter() {
        switch (reportExporterType) {
            case PDF:
                return new JasperReportExporter<>();
            case CSV:
                return new CsvReportExporter<>();
            case ZIP:
                // The CSV report packed as the one entry of a ZIP archive.
                return (outputStream, report) -> {
                    ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream);
                    // The entry name is the template constant in lower case plus the CSV
                    // extension, e.g. AP_STATUS gives ap_status.csv.
                    zipOutputStream.putNextEntry(new ZipEntry(
                            report.getReportTemplateName().name().toLowerCase() + "." + ReportExporterType.CSV.getTypeName()));
                    new CsvReportExporter<V>().exportReport(zipOutputStream, report);
                    // finish completes the archive without closing the caller's stream. It must
                    // come after the CSV export, which only flushes.
                    zipOutputStream.finish();
                };
            default:
                return new DefaultReportExporter<>();
        }
    }

}
