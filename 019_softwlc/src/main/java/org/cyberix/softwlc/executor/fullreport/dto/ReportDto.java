package org.cyberix.softwlc.executor.fullreport.dto;

/**
 * An object contains the necessary fields for a specific report.
 */
public interface ReportDto {
}
