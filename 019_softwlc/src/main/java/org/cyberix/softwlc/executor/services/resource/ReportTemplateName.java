/*
 * Pairs each report with its PDF template and its CSV header resource on the classpath.
 */
package org.cyberix.softwlc.executor.services.resource;

/**
 * Класс для хранения имен файлов шаблонов отчетов (для каждого формата свой файл).
 */
public enum ReportTemplateName {

    /**
     * The constant name, in lower case, also forms the ZIP entry name, e.g. ap_status.csv.
     */
    AP_STATUS("/apStatus.jrxml", "/apStatus.csv"),
    ALL_SESSIONS("/allSessions.jrxml", "/allSessions.csv");

    private final String jasperTemplateName;
    private final String csvTemplateName;

    ReportTemplateName(String jasperTemplateName, String csvTemplateName) {
        this.jasperTemplateName = jasperTemplateName;
        this.csvTemplateName = csvTemplateName;
    }

    public String getJasperTemplateName() {
        return jasperTemplateName;
    }

    public String getCsvTemplateName() {
        return csvTemplateName;
    }

}
