/*
 * Renders the title page of the full report, showing the reporting period as day.month.year. The
 * template is compiled from a fixed resource folder, START_DATE and END_DATE are cut down to their
 * date part and reformatted, and both strings go to the fill together with the localization
 * parameters. Every failure is logged and rethrown as RuntimeException, so callers get an
 * exception rather than an empty or failed future.
 */
package org.cyberix.softwlc.executor.fullreport;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

import org.apache.commons.lang3.tuple.MutablePair;
import org.cyberix.softwlc.executor.services.NbiClient;
import org.cyberix.softwlc.executor.services.executor.report_interfaces.CustomReportCreator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class ReportTitle implements CustomReportCreator {

    private static final Logger logger = LoggerFactory.getLogger(ReportTitle.class);

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public CompletableFuture<List<JasperPrint>> createReport(Map<String, String> fullReportParams,
                                                             NbiClient nbiClient,
                                                             String jrxmlFileName,
                                                             MutablePair<Boolean, Boolean> mode,
                                                             ConcurrentHashMap<String, List<String>> errorMap) {
        JasperReport report;
        try {
            // The template name is used as given, with no suffix appended.
            report = getCompiledReport(getPathTemplate() + jrxmlFileName);
        } catch (Exception e) {
            logger.error("Failed to compile JasperReport.", e);
            throw new RuntimeException(e);
        }

        // Both parameters must be present. Each value is split on whitespace and only the first
        // token is parsed, so a timestamp with a time part keeps just its yyyy-MM-dd date.
        String [] startDateSplit = fullReportParams.get("START_DATE").split("\\s");
        String [] endDateSplit = fullReportParams.get("END_DATE").split("\\s");
        // SimpleDateFormat is lenient by default, so out-of-range fields such as month 13 roll
        // over into the next year instead of failing. parse also ignores any trailing text after
        // the date.
        SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat outputDateFormat = new SimpleDateFormat("dd.MM.yyyy");
        String startDateStr;
        String endDateStr;

        try {
            Date startDate = inputDateFormat.parse(startDateSplit[0]);
            Date endDate = inputDateFormat.parse(endDateSplit[0]);
            startDateStr = outputDateFormat.format(startDate);
            endDateStr = outputDateFormat.format(endDate);
        } catch (ParseException e) {
            logger.error("Error parsing date", e);
            throw new RuntimeException(e);
        }

        Map<String, Object> reportParams = new HashMap<>();
        ReportUtils.setLocalizedParameters(reportParams, StringUtils.parseLocale(fullReportParams.get("language")));
        reportParams.put("startDate", startDateStr);
        reportParams.put("endDate", endDateStr);
        try {
            List<JasperPrint> printList = new ArrayList<>();
            printList.add(JasperFillManager.fillReport(report, reportParams, new JREmptyDataSource()));
            return CompletableFuture.completedFuture(printList);
        } catch (JRException e) {
            logger.error("Failed to generate JasperReport.", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getPathTemplate() {
        return "/full_report_templates/";
    }
}
