/*
 * Gives a row's cell values as an ordered list of strings.
 */
package org.cyberix.softwlc.executor.dto.report;

import java.util.List;

public interface ReportRow {

    List<String> getReportRowElements();
}
