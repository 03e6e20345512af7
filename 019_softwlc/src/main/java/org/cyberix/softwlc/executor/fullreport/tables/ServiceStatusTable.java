/*
 * Builds the service status pages from one Prometheus range query. createReport turns the report
 * period into epoch seconds and fetches the query result through MonitoringService. For each
 * returned series it counts the samples above zero, then adds a chart row with the rounded share
 * and a table row with the job, its state at the last sample and the exact share. fill then
 * renders the chart and/or table template according to the mode flags. A failure or an empty
 * result is recorded in the shared error map under the section's localized title rather than
 * thrown.
 */
package org.cyberix.softwlc.executor.fullreport.tables;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.apache.commons.lang3.tuple.MutablePair;
import org.cyberix.radius.nbi.client.RadiusNbiClient;
import org.cyberix.radius.nbi.object.response.xsd.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.xsd.NbiResponse;
import org.cyberix.softwlc.executor.fullreport.ReportUtils;
import org.cyberix.softwlc.executor.fullreport.dto.BarChartDto;
import org.cyberix.softwlc.executor.fullreport.dto.CommonThreeParametersDto;
import org.cyberix.softwlc.executor.fullreport.dto.ReportDto;
import org.cyberix.softwlc.executor.fullreport.enums.ReportError;
import org.cyberix.softwlc.executor.misc.Const;
import org.cyberix.softwlc.executor.services.MonitoringService;
import org.cyberix.softwlc.executor.services.NbiClient;
import org.cyberix.softwlc.executor.services.executor.report_interfaces.DefaultReportCreator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Состояние сервисов: for each service that Prometheus watches (the jobs of the service monitoring
 * section), whether it was up at the end of the period and the share of the period it was up, read
 * from its up series. The chart page shows the shares, the table page both.
 */
@Component("SERVICE_STATUS")
public class ServiceStatusTable extends DefaultReportCreator {
    private static final String TEMPLATE_DATA_SET = "serviceStatusDataSet";
    /**
     * Passed through String.formatted, so each %% becomes a literal %, leaving %20 as the
     * URL-encoded space between terms and inside the Portal Constructor job name. The three %d
     * take the start, the end and the step, all in seconds.
     */
    private static final String QUERY = "query=up{job=\"EMS\"}%%20or%%20up{job=\"Portal\"}%%20"
            + "or%%20up{job=\"Portal%%20Constructor\"}%%20or%%20up{job=\"WiFi-Cab\"}%%20or%%20up{job=\"NBI\"}%%20"
            + "or%%20up{job=\"NGW\"}%%20or%%20up{job=\"jobs\"}%%20or%%20up{job=\"PCRF\"}%%20"
            + "or%%20freeradius_up{job=\"RADIUS\"}&start=%d&end=%d&step=%d";
    private static final Logger logger = LoggerFactory.getLogger(ServiceStatusTable.class);

    @Autowired
    private MonitoringService monitoringService;

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public String getTemplateDataSet() {
        return TEMPLATE_DATA_SET;
    }

    @Override
    protected NbiParameterArray prepareParams(Map<String, String> fullReportParams) {
        return null;
    }

    @Override
    protected NbiResponse getStatistics(Map<String, String> fullReportParams, RadiusNbiClient nbiClient,
                                        NbiParameterArray nbiParameterArray) {
        return null;
    }

    @Override
    @Async
    public CompletableFuture<List<JasperPrint>> createReport(Map<String, String> fullReportParams, NbiClient nbiClient,
                                                             String jrxmlFileName, MutablePair<Boolean, Boolean> mode,
                                                             ConcurrentHashMap<String, List<String>> errorMap) {
        Locale locale = StringUtils.parseLocale(fullReportParams.get("language"));
        // The checkboxes of this section have no title key of their own (ReportCheckbox): its pages' title names it.
        String localizedHandlerName = ReportUtils.getLocalizedMessage("service_status.title", locale);
        // Both bounds are read in the server's default time zone. For 10:00 to 14:00 on one day
        // the period is 14400 seconds.
        long start = LocalDateTime.parse(fullReportParams.get("START_DATE"), dateFormat)
                .atZone(ZoneId.systemDefault()).toEpochSecond();
        long end = LocalDateTime.parse(fullReportParams.get("END_DATE"), dateFormat)
                .atZone(ZoneId.systemDefault()).toEpochSecond();
        List<String> errorList = new ArrayList<>();
        List<JasperPrint> readyReports = new ArrayList<>();
        try {
            List<ReportDto> chartRows = new ArrayList<>();
            List<ReportDto> tableRows = new ArrayList<>();
            // Prometheus answers at most 11000 points a series: the step grows with long periods.
            for (String line : monitoringService.fetchData(QUERY.formatted(start, end, Math.max(60, (end - start) / 1000)))) {
                // Each fetched body is parsed on its own. A body without data.result yields a
                // missing node that iterates as empty, so it adds no rows.
                for (JsonNode series : new ObjectMapper().readTree(line).path("data").path("result")) {
                    JsonNode values = series.path("values");
                    int upPoints = 0;
                    for (JsonNode value : values) {
                        // Each sample is a [timestamp, value] pair whose value arrives as text.
                        // asDouble parses it, and anything above zero counts as up.
                        upPoints += value.get(1).asDouble() > 0 ? 1 : 0;
                    }
                    String job = series.path("metric").path("job").asText();
                    // Example: 241 one-minute samples with 30 zeros give 100 * 211 / 241 = 87.55.
                    // The chart shows 88 after rounding, while the table text keeps the unrounded
                    // share.
                    double share = 100.0 * upPoints / values.size();
                    // The table state comes from the last sample alone, so a service that was down
                    // earlier in the period can still read as up.
                    boolean upAtEnd = values.get(values.size() - 1).get(1).asDouble() > 0;
                    chartRows.add(new BarChartDto(job, (int) Math.round(share),
                            ReportUtils.getLocalizedMessage("service_status.availability", locale)));
                    tableRows.add(new CommonThreeParametersDto(job,
                            ReportUtils.getLocalizedMessage(upAtEnd ? "service_status.up" : "service_status.down", locale),
                            Const.FORMATTED_PERCENTS.formatted(share)));
                }
            }
            if (tableRows.isEmpty()) {
                errorList.add(ReportUtils.getLocalizedMessage(ReportError.EMPTY_DATASET.getErrorKey(), locale));
            } else {
                // The left flag asks for the chart page and the right flag for the table page.
                // With both false, no page is filled and no error is recorded.
                if (mode.getLeft()) {
                    readyReports.add(fill(getChartPathTemplate() + jrxmlFileName + FILE_CHART, chartRows, locale));
                }
                if (mode.getRight()) {
                    readyReports.add(fill(getTablePathTemplate() + jrxmlFileName + FILE_TABLE, tableRows, locale));
                }
            }
        } catch (Exception e) {
            String message = ReportUtils.getLocalizedMessage(ReportError.REPORT_GENERATION_ERROR_TABLE.getErrorKey(), locale);
            getLogger().error(message, e);
            errorList.add(message);
        }
        // Only sections with errors get an entry, and put replaces any earlier list stored under
        // the same localized title.
        if (!errorList.isEmpty()) {
            errorMap.put(localizedHandlerName, errorList);
        }
        return CompletableFuture.completedFuture(readyReports);
    }

    /**
     * The rows travel as a bean data source parameter named after the template's data set. The
     * main report is filled from a JREmptyDataSource, whose single empty record makes its bands
     * print once.
     */
    private JasperPrint fill(String template, List<ReportDto> rows, Locale locale) throws Exception {
        Map<String, Object> reportParams = new HashMap<>();
        reportParams.put(TEMPLATE_DATA_SET, new JRBeanCollectionDataSource(rows));
        ReportUtils.setLocalizedParameters(reportParams, locale);
        return JasperFillManager.fillReport(getCompiledReport(template), reportParams, new JREmptyDataSource());
    }
}
