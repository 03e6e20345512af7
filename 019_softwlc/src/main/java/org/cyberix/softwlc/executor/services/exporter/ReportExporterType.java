/*
 * Output formats, each with a file extension and a MIME type. Lookup by extension ignores case.
 */
package org.cyberix.softwlc.executor.services.exporter;

public enum ReportExporterType {

    PDF("pdf", "application/pdf"),
    CSV("csv", "application/csv"),
    ZIP("zip", "application/zip");

    private final String typeName;
    private final String mimeType;

    ReportExporterType(String typeName, String mimeType) {
        this.typeName = typeName;
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getTypeName() {
        return typeName;
    }

    /**
     * Unknown or null names fall back to PDF, e.g. "Csv" gives CSV and "xlsx" gives PDF.
     */
    public static ReportExporterType getExporterTypeByName(String name) {
        for (ReportExporterType reportExporterType : ReportExporterType.values()) {
            if (reportExporterType.typeName.equalsIgnoreCase(name)) {
                return reportExporterType;
            }
        }
        return PDF;
    }

}
