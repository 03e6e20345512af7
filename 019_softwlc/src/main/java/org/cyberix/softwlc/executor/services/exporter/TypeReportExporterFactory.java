package org.cyberix.softwlc.executor.services.exporter;

import org.cyberix.softwlc.executor.dto.report.AbstractReport;
import org.cyberix.softwlc.executor.dto.report.ReportRow;

public class TypeReportExporterFactory implements ReportExporterFactory {

    private final ReportExporterType reportExporterType;

    public TypeReportExporterFactory(ReportExporterType reportExporterType) {
        this.reportExporterType = reportExporterType;
    }

    @Override
    public <T extends ReportRow, V extends AbstractReport<T>> ReportExporter<V> getNewReportExporter() {
        // ZIP has no case here, so it gets the exporter that writes nothing.
        switch (reportExporterType) {
            case PDF:
                return new JasperReportExporter<>();
            case CSV:
                return new CsvReportExporter<>();
            default:
                return new DefaultReportExporter<>();
        }
    }

}
