/*
 * Builds a one-page JasperReports print that lists the collected errors, one row per error
 * category. createReport turns the shared error map into rows through fillReportDtoList, compiles
 * the page template and passes the rows to it as a parameter. It then fills the report against an
 * empty data source. A compile failure yields an empty list, while a fill failure is rethrown.
 */
package org.cyberix.softwlc.executor.fullreport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.apache.commons.lang3.tuple.MutablePair;
import org.cyberix.softwlc.executor.fullreport.dto.CommonTwoParametersDto;
import org.cyberix.softwlc.executor.fullreport.dto.ReportDto;
import org.cyberix.softwlc.executor.services.NbiClient;
import org.cyberix.softwlc.executor.services.executor.report_interfaces.CustomReportCreator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("REPORT_ERRORS")
public class ReportErrorsTable implements CustomReportCreator {

    private final Logger logger = LoggerFactory.getLogger(ReportErrorsTable.class);

    /**
     * Name of the parameter that carries the error rows; the template has to declare a parameter
     * with this exact name to read them.
     */
    private final String templateDataSet = "reportErrorsDataSet";

    @Override
    public Logger getLogger() {
        return this.logger;
    }

    /**
     * Categories with an empty list are skipped. In the others, every message is followed by a
     * newline, so ["a", "b"] becomes "a\nb\n", and the category key is localized for the first
     * column. Rows follow the map's key iteration order.
     */
    public List<ReportDto> fillReportDtoList(Map<String, List<String>> reportErrorMap, Locale locale) {
        List<ReportDto> result = new ArrayList<>();
        for (String key : reportErrorMap.keySet()) {
            if (!reportErrorMap.get(key).isEmpty()) {
                StringBuilder errorString = new StringBuilder();
                reportErrorMap.get(key).forEach(item -> errorString.append(item).append("\n"));
                CommonTwoParametersDto errorItem = new CommonTwoParametersDto(ReportUtils.getLocalizedMessage(key, locale),
                        errorString.toString());
                result.add(errorItem);
            }
        }
        return result;
    }

    @Override
    public CompletableFuture<List<JasperPrint>> createReport(Map<String, String> fullReportParams,
                                                            NbiClient nbiClient,
                                                            String jrxmlFileName,
                                                            MutablePair<Boolean, Boolean> mode,
                                                            ConcurrentHashMap<String, List<String>> errorMap) {
        Locale locale = StringUtils.parseLocale(fullReportParams.get("language"));
        List<ReportDto> reportElementData = fillReportDtoList(errorMap, locale);
        JRBeanCollectionDataSource cyberixDatasource = new JRBeanCollectionDataSource(reportElementData);
        JasperReport report;
        try {
            // The template name is the path prefix, then the base name, then "_PAGE.jrxml", so a
            // base name X loads X_PAGE.jrxml.
            report = getCompiledReport(getPathTemplate() + jrxmlFileName + "_PAGE.jrxml");
        } catch (Exception e) {
            logger.error("Failed to compile JasperReport.", e);
            // A compile problem is logged and this creator then contributes no pages instead of
            // failing the future.
            return CompletableFuture.completedFuture(List.of());
        }
        Map<String, Object> reportParams = new HashMap<>();
        reportParams.put(templateDataSet, cyberixDatasource);
        ReportUtils.setLocalizedParameters(reportParams, StringUtils.parseLocale(fullReportParams.get("language")));
        List<JasperPrint> readyReports = new ArrayList<>();
        try {
            // The no-argument JREmptyDataSource supplies a single record, so the page body renders
            // once and the rows arrive only through the dataset parameter.
            readyReports.add(JasperFillManager.fillReport(report, reportParams, new JREmptyDataSource()));
        } catch (JRException e) {
            logger.error("Failed to generate JasperReport.", e);
            // A fill error escapes this call as an unchecked exception rather than through the
            // returned future.
            throw new RuntimeException(e);
        }
        return CompletableFuture.completedFuture(readyReports);
    }
}
