/*
 * Builds one availability bar chart page per monitored service job for the full report.
 * createReport turns the report's start and end dates into epoch seconds, and getQuery builds a
 * URL-encoded range query string. MonitoringService.fetchData returns JSON responses, which
 * parseRawData folds into a time-ordered map per job plus one global maximum value. Each series is
 * then cut into at most 30 bins, and each bin becomes a bar of 0 or 1. Most failures are not
 * thrown to the caller: they are collected into errorMap under the localized handler name, and the
 * future completes with whatever pages were filled.
 */
package org.cyberix.softwlc.executor.fullreport.charts;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.apache.commons.lang3.tuple.MutablePair;
import org.cyberix.radius.nbi.client.RadiusNbiClient;
import org.cyberix.radius.nbi.object.response.xsd.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.xsd.NbiResponse;
import org.cyberix.softwlc.executor.fullreport.ReportUtils;
import org.cyberix.softwlc.executor.fullreport.dto.BarChartDto;
import org.cyberix.softwlc.executor.fullreport.dto.ReportDto;
import org.cyberix.softwlc.executor.fullreport.enums.ReportError;
import org.cyberix.softwlc.executor.misc.ReportCheckbox;
import org.cyberix.softwlc.executor.services.MonitoringService;
import org.cyberix.softwlc.executor.services.NbiClient;
import org.cyberix.softwlc.executor.services.executor.report_interfaces.DefaultReportCreator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("SERVICE_MONITORING")
public class ServiceMonitoringChart extends DefaultReportCreator {
    private static final String TEMPLATE_DATA_SET = "serviceMonitoringDataSet";
    private static final Logger logger = LoggerFactory.getLogger(ServiceMonitoringChart.class);

    @Override
    public Logger getLogger() {
        return logger;
    }

    /**
     * Source of the raw monitoring JSON: createReport passes it the string from getQuery and hands
     * the returned strings to parseRawData.
     */
    @Autowired
    private MonitoringService monitoringConfiguration;

    @Override
    public String getTemplateDataSet() {
        return TEMPLATE_DATA_SET;
    }

    /**
     * Returns null: createReport never calls this method or getStatistics, since its data comes
     * from MonitoringService rather than NBI parameters.
     */
    @Override
    protected NbiParameterArray prepareParams(Map<String, String> fullReportParams) {
        return null;
    }


    /**
     * Returns null, like prepareParams.
     */
    @Override
    protected NbiResponse getStatistics(Map<String, String> fullReportParams, RadiusNbiClient nbiClient,
                                        NbiParameterArray nbiParameterArray) {
        return null;
    }

    /**
     * Runs asynchronously and returns an already-completed future holding one filled JasperPrint
     * per series that produced bars; nbiClient and mode are not read. Problems are reported by
     * storing errorList in errorMap, keyed by the localized handler name.
     */
    @Override
    @Async
    public CompletableFuture<List<JasperPrint>> createReport(Map<String, String> fullReportParams, NbiClient nbiClient, String jrxmlFileName, MutablePair<Boolean, Boolean> mode, ConcurrentHashMap<String, List<String>> errorMap) {
        getLogger().info("[Report] Start handler and get data from prometheus");

        // Both dates are read with the inherited dateFormat in the system time zone. This runs
        // before the try block, so a missing or malformed date throws out of the method instead of
        // being added to errorMap.
        long startDate = LocalDateTime.parse(fullReportParams.get("START_DATE"), dateFormat)
                .atZone(ZoneId.systemDefault()).toEpochSecond();
        long endDate = LocalDateTime.parse(fullReportParams.get("END_DATE"), dateFormat)
                .atZone(ZoneId.systemDefault()).toEpochSecond();

        String query = getQuery(endDate, startDate);
        Map<String, TreeMap<Long, Integer>> data = new HashMap<>(Map.of());

        List<String> errorList = new ArrayList<>();

        Locale locale = StringUtils.parseLocale(fullReportParams.get("language"));
        String localizedHandlerName = ReportUtils.getLocalizedMessage(ReportCheckbox.getKeyByName(jrxmlFileName), locale);

        List<JasperPrint> readyReports = new ArrayList<>();

        try {
            List<String> rawData = monitoringConfiguration.fetchData(query);
            // maxTick is the highest value across every job, not per series, so all jobs are
            // measured against the same ceiling.
            int maxTick = parseRawData(rawData, data, errorList);

            getLogger().info("[Report] create line chart page");

            // Upper bound on bars per series; longer series are grouped so that each chart has at
            // most 30 columns.
            int maxPoints = 30;
            // HashMap iteration order is unspecified, so the order of the chart pages across jobs
            // is not fixed.
            for (Map.Entry<String, TreeMap<Long, Integer>> entry : data.entrySet()) {
                List<ReportDto> reportElementData = new ArrayList<>();
                String legend = entry.getKey();
                List<Map.Entry<Long, Integer>> points = new ArrayList<>(entry.getValue().entrySet());

                // Удаляем последнее значение
                points.remove(points.size() - 1);
                // И первый элемент тоже удаляем
                points.remove(0);

                // Разбиваем на бины для графика
                int totalPoints = points.size();
                // Integer division. For example, 100 points give binSize 3, so bins 0 to 28 cover
                // three points each and the last bin takes indexes 87 to 99 (13 points). With
                // fewer than 30 points binSize is 0: every bin but the last is empty, and the last
                // bin spans the whole series, giving a single bar.
                int binSize = totalPoints / maxPoints;

                for (int i = 0; i < maxPoints; i++) {
                    // Вычисляем начальный индекс бина
                    int startIndex = i * binSize;
                    // Вычисляем конечный индекс бина
                    int endIndex = (i == maxPoints - 1) ? totalPoints : Math.min(startIndex + binSize, totalPoints);

                    // Пропускаем пустые бины
                    if (startIndex < endIndex) {
                        // Преобразуем начальное значение timestamp в строку
                        String date = Instant.ofEpochSecond(points.get(startIndex).getKey())
                                .atZone(ZoneId.systemDefault())
                                .format(dateFormat);

                        // Ищем хоть один элемент, удовлетворяющий условию
                        boolean tickFound = false;
                        for (int j = startIndex; j < endIndex; j++) {
                            // A bin scores 1 only when every point in it reaches the global
                            // maximum; a single lower point makes it 0. For example, with maxTick
                            // 12, values 12, 12, 11 give a bar of 0. Math.max(..., 1) keeps an
                            // all-zero dataset (maxTick 0) from scoring 1, because 0 < 0 would be
                            // false for every point.
                            if (points.get(j).getValue() < Math.max(maxTick, 1)) {
                                // Если хоть один элемент удовлетворяет условию, добавляем значение 0
                                reportElementData.add(new BarChartDto(date, 0, legend));
                                tickFound = true;
                                break;
                            }
                        }

                        if (!tickFound) {
                            // Если нет элемента, удовлетворяющего условию, добавляем значение 1
                            reportElementData.add(new BarChartDto(date, 1, legend));
                        }
                    }
                }

                // A series with no bars is reported as an empty dataset and skipped; charts for
                // the other series are still produced.
                if (reportElementData.isEmpty()) {
                    // This happens when the series held exactly two points: both are removed
                    // above, so nothing is left to bin.
                    String errorMessage = ReportUtils.getLocalizedMessage(ReportError.EMPTY_DATASET.getErrorKey(), locale);
                    getLogger().error(errorMessage);
                    errorList.add(errorMessage);
                    // errorList is one shared list, so this put and the one after the loop store
                    // the same object, which also collects any later errors.
                    errorMap.put(localizedHandlerName, errorList);
                    continue;
                }

                // create and set localized parameters
                Map<String, Object> reportParams = new HashMap<>();
                // Bars reach the chart only through this parameter. The report itself is filled
                // with a JREmptyDataSource, which supplies a single empty record.
                reportParams.put(getTemplateDataSet(), new JRBeanCollectionDataSource(reportElementData));
                ReportUtils.setLocalizedParameters(reportParams, locale);

                // The template path is getChartPathTemplate(), then jrxmlFileName, then the
                // _CHART.jrxml suffix; it is fetched once for each series.
                JasperReport reportChart = getCompiledReport(getChartPathTemplate() + jrxmlFileName + "_CHART.jrxml");
                readyReports.add(JasperFillManager.fillReport(reportChart, reportParams, new JREmptyDataSource()));
            }
        } catch (Exception e) {
            // Any exception here stops the remaining series, but pages already in readyReports are
            // still returned.
            String message = ReportUtils.getLocalizedMessage(ReportError.REPORT_GENERATION_ERROR_CHART.getErrorKey(), locale);
            getLogger().error(message, e);
            errorList.add(message);
        }

        if (!errorList.isEmpty()) {
            errorMap.put(localizedHandlerName, errorList);
        }

        return CompletableFuture.completedFuture(readyReports);
    }

    /**
     * Picks the step from the range length. Up to 7 days uses 60 s, up to 14 days 120 s, up to 21
     * days 180 s, and anything longer 300 s. Ranges over 31 days also have start moved to 30 days
     * before end. For example, a 10-day range (864,000 s) gives step 120, while a 40-day range
     * keeps step 300 and starts at endDate − 2,592,000. An end before the start gives a negative
     * difference and therefore step 60.
     */
    private static String getQuery(long endDate, long startDate) {
        long differenceInSeconds = endDate - startDate;

        String start = String.valueOf(startDate);

        String stepStr = "300";

        if (differenceInSeconds <= 604_800L) {
            stepStr = "60";
        } else if (differenceInSeconds <= 1_209_600L) {
            stepStr = "120";
        } else if (differenceInSeconds <= 1_814_400L) {
            stepStr = "180";
        } else if (differenceInSeconds > 2_678_400L) {
            start = String.valueOf(endDate - 2_592_000L);
        }

        // Each of the nine selectors sums the up samples over a window as long as the step, so a
        // point counts successful scrapes in that interval. After formatting, %%20 becomes an
        // encoded space and each %ss becomes a duration such as 60s.
        String queryTemplate = "query=sum_over_time(up{job=\"EMS\"}[%ss])%%20" +
                "or%%20sum_over_time(up{job=\"Portal\"}[%ss])%%20" +
                "or%%20sum_over_time(up{job=\"Portal%%20Constructor\"}[%ss])%%20" +
                "or%%20sum_over_time(up{job=\"WiFi-Cab\"}[%ss])%%20" +
                "or%%20sum_over_time(up{job=\"NBI\"}[%ss])%%20" +
                "or%%20sum_over_time(up{job=\"NGW\"}[%ss])%%20" +
                "or%%20sum_over_time(up{job=\"jobs\"}[%ss])%%20" +
                "or%%20sum_over_time(up{job=\"PCRF\"}[%ss])%%20" +
                "or%%20sum_over_time(freeradius_up{job=\"RADIUS\"}[%ss])&" +
                "start=%s&" +
                "end=%s&" +
                "step=%s\n";

        // Twelve arguments fill the template in order: the step for the nine windows, then start,
        // end and step.
        return queryTemplate.formatted(stepStr, stepStr, stepStr, stepStr, stepStr, stepStr, stepStr, stepStr, stepStr, start, String.valueOf(endDate), stepStr);
    }

    /**
     * Parses each raw response as JSON and walks data.result. Each result's metric.job label names
     * its series, and each values entry is a [timestamp, value] pair. Returns the largest value
     * seen across all series, or 0 if there was none.
     */
    private int parseRawData(List<String> rawData, Map<String, TreeMap<Long, Integer>> data, List<String> errorList) {
        int maxTick = 0;

        try {
            for (String dataPoint : rawData) {
                JsonNode rootNode = new ObjectMapper().readTree(dataPoint);
                JsonNode resultNode = rootNode.path("data").path("result");

                for (JsonNode node : resultNode) {
                    String metricName = node.path("metric").path("job").asText();
                    // TreeMap keeps points sorted by timestamp, which the first/last removal and
                    // the binning in createReport rely on. A repeated timestamp overwrites the
                    // earlier value, and results that share a job label merge into one series.
                    Map<Long, Integer> series = data.computeIfAbsent(metricName, k -> new TreeMap<>());

                    JsonNode valuesNode = node.path("values");
                    for (JsonNode valueNode : valuesNode) {
                        long timestamp = valueNode.get(0).asLong();
                        // Prometheus sends sample values as JSON strings; asInt parses numeric
                        // text into an int.
                        int value = valueNode.get(1).asInt();

                        series.put(timestamp, value);

                        if (value > maxTick) maxTick = value;
                    }
                }
            }

        } catch (Exception e) {
            // One bad response stops parsing of all later ones. Points already stored stay in
            // data, and maxTick keeps its value so far. This message is not localized.
            String errorMessage = "Failed to parse data from prometheus. %s".formatted(e.getLocalizedMessage());
            getLogger().error(errorMessage);
            errorList.add(errorMessage);
        }

        return maxTick;
    }
}
