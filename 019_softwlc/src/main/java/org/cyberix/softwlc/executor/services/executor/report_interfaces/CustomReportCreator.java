/*
 * Supplies the full-report template folder as the default template path for implementing creators.
 */
package org.cyberix.softwlc.executor.services.executor.report_interfaces;

public interface CustomReportCreator extends ReportCreator {

    String pathToTemplates = "/full_report_templates/";

    @Override
    default String getPathTemplate() {
        return pathToTemplates;
    }
}
