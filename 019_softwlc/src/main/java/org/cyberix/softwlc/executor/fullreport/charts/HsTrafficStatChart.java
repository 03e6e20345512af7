/*
 * Builds the traffic statistics pages of the full report, as a chart page, a table page or both,
 * from time-series data fetched over NBI. createReport drives the flow: prepareParams builds the
 * request, getStatistics makes two NBI calls (incoming, then outgoing) and merges them, and
 * fillReportMap sums the merged items per timestamp and traffic type. The resulting map is checked
 * for fetch errors, emptiness and all-zero values, then turned into chart or table DTOs and filled
 * into compiled Jasper templates. Failures are not thrown to the caller; each is recorded in the
 * shared errorMap under the localized page name, and the future completes with whatever pages were
 * built.
 */
package org.cyberix.softwlc.executor.fullreport.charts;

import com.sun.xml.ws.client.ClientTransportException;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.xml.ws.WebServiceException;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.apache.commons.lang3.tuple.MutablePair;
import org.cyberix.radius.nbi.client.RadiusNbiClient;
import org.cyberix.radius.nbi.object.response.xsd.NbiCodeRadiusTimeStatisticResponce;
import org.cyberix.radius.nbi.object.response.xsd.NbiParameter;
import org.cyberix.radius.nbi.object.response.xsd.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.xsd.NbiRadiusStatisticItemArray;
import org.cyberix.radius.nbi.object.response.xsd.NbiResponse;
import org.cyberix.softwlc.executor.fullreport.ReportUtils;
import org.cyberix.softwlc.executor.fullreport.dto.BarChartTrafficDto;
import org.cyberix.softwlc.executor.fullreport.dto.CommonThreeParametersDto;
import org.cyberix.softwlc.executor.fullreport.dto.ReportDto;
import org.cyberix.softwlc.executor.fullreport.enums.ReportError;
import org.cyberix.softwlc.executor.fullreport.enums.TrafficType;
import org.cyberix.softwlc.executor.fullreport.enums.TrafficUnit;
import org.cyberix.softwlc.executor.misc.ReportCheckbox;
import org.cyberix.softwlc.executor.services.NbiClient;
import org.cyberix.softwlc.executor.services.executor.report_interfaces.DefaultReportCreator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Класс, создающий графики и таблицы на страницах статистики трафика. Расширяет <code>DefaultReportCreator</code>
 */
@Component("TRAFFIC_STAT")
public class HsTrafficStatChart extends DefaultReportCreator {

    /**
     * NBI-действие получения статистики.
     */
    private static final String nbiAction = "TOTAL_TRAFFIC_TIME_STAT";
    /**
     * Имя набора данных в jasper-шаблоне.
     */
    private static final String templateDataSet = "trafficDataSet";

    private static final Logger logger = LoggerFactory.getLogger(HsTrafficStatChart.class);

    @Override
    public Logger getLogger() {
        return logger;
    }

    /**
     * Возвращает имя набора данных jasper-шаблона.
     */
    @Override
    public String getTemplateDataSet() {
        return templateDataSet;
    }

    /**
     * Настраивает параметры запроса к NBI.
     *
     * @param fullReportParams Параметры отчета(период, тип клиента и т.д.).
     * @return Набор параметров для запроса к NBI.
     */
    @Override
    public NbiParameterArray prepareParams(Map<String, String> fullReportParams) {
        // The base parameters carry the reporting period; the filters below are appended to the
        // same list that is sent to NBI.
        NbiParameterArray nbiParamsArray = prepareBaseParams(
            fullReportParams.get("START_DATE"),
            fullReportParams.get("END_DATE")
        );

        var nbiParameters = nbiParamsArray.getParameter();
        // These three are added on every call, even when the map has no such key, in which case
        // the value passed is whatever get returns for a missing key.
        nbiParameters.add(createNbiParameter("step", fullReportParams.get("step")));
        nbiParameters.add(createNbiParameter("client_type", fullReportParams.get("client_type")));
        nbiParameters.add(createNbiParameter("filter_ap_domain", fullReportParams.get("domain")));
        // filter_nas_ip is optional and is only sent when the caller put that key in the map.
        if (fullReportParams.containsKey("filter_nas_ip")) {
            nbiParameters.add(createNbiParameter("filter_nas_ip", fullReportParams.get("filter_nas_ip")));
        }

        return nbiParamsArray;
    }

    /**
     * Запрашивает у NBI входящий и исходящий трафик и объединяет оба ответа в один.
     */
    @Override
    public NbiResponse getStatistics(Map<String, String> fullReportParams, RadiusNbiClient nbi, NbiParameterArray nbiParamsArray) {
        // The traffic type is appended last on purpose: the second request reuses the same array
        // and rewrites only its final element, so nothing may be added after this point.
        NbiParameter traffic = createNbiParameter("traffic_type", TrafficType.IN.getName());
        var nbiParametersList = nbiParamsArray.getParameter();
        nbiParametersList.add(traffic);
        // First request, with traffic_type set to the incoming type.
        NbiCodeRadiusTimeStatisticResponce incomingTrafficResponse = nbi.getPort().retrieveTimeStatistic(nbiAction,
            nbiParamsArray, fullReportParams.get("language"));

        checkResponse(incomingTrafficResponse, "Error retrieving total incoming traffic statistics");

        // Switches the last parameter to the outgoing type instead of building a new array; after
        // this method returns, the caller's array still holds the outgoing value.
        nbiParametersList.get(nbiParametersList.size() - 1).setValue(TrafficType.OUT.getName());
        NbiCodeRadiusTimeStatisticResponce outgoingTrafficResponse = nbi.getPort().retrieveTimeStatistic(nbiAction,
            nbiParamsArray, fullReportParams.get("language"));

        // Each response is checked before its items are used, so a failure in the second call
        // discards the first result as well.
        checkResponse(outgoingTrafficResponse, "Error retrieving total outgoing traffic statistics");
        // Outgoing items are appended to the incoming response's item list, so the returned object
        // holds both types and fillReportMap tells them apart by parameter name.
        incomingTrafficResponse.getResponse().getItem().addAll(outgoingTrafficResponse.getResponse().getItem());

        return incomingTrafficResponse;
    }

    /**
     * Группирует статистику по времени и типу трафика, суммируя значения.
     */
    public Map<Date, Map<String, Double>> fillReportMap(NbiResponse response) {
        // The cast needs the time-statistic response that getStatistics returns; any other
        // NbiResponse subtype raises ClassCastException.
        List<NbiRadiusStatisticItemArray> statisticsItemList = ((NbiCodeRadiusTimeStatisticResponce) response).getResponse().getItem();
        // Groups by timestamp (epoch millis turned into Date), then by the name of each item's
        // first parameter, summing the first parameter's values; only element 0 of the inner list
        // is read. For example, items at time T named IN with 100 and 50 and OUT with 20 give {T:
        // {IN: 150.0, OUT: 20.0}}.
        Map<Date, Map<String, Double>> aggregatedTraffic = statisticsItemList
            .stream()
            .collect(
                Collectors.groupingBy(
                    summedStatistics -> new Date(summedStatistics.getTime().longValue()),
                    Collectors.groupingBy(
                        statisticsItem -> statisticsItem.getItem().getItem().get(0).getName(),
                        Collectors.summingDouble(statisticsItem -> statisticsItem.getItem().getItem().get(0).getValue())
                    )
                )
            );
        return aggregatedTraffic;
    }

    /**
     * Общий метод для заполнения страниц отчета.
     *
     * @param fullReportParams Параметры отчета(период, тип клиента и т.д.).
     * @param nbiClient        NBI-клиент.
     * @param jrxmlFileName    Имя обрабатываемого стат. файла(без указания расширения).
     * @param mode             Режим обработки данных(в графиках/в таблицах).
     * @param errorMap         Набор ошибок, возникающих при генерации отдельных страниц отчета.
     * @return Список собранных страниц отчета.
     */
    @Override
    @Async
    public CompletableFuture<List<JasperPrint>> createReport(Map<String, String> fullReportParams, NbiClient nbiClient, String jrxmlFileName,
                                                             MutablePair<Boolean, Boolean> mode, ConcurrentHashMap<String, List<String>> errorMap) {
        getLogger().info("[Report] Start handler");
        NbiParameterArray nbiParameterArray = prepareParams(fullReportParams);
        Long.parseLong(fullReportParams.get("step"));
        // Stays empty when the NBI fetch fails, which the checks after the try block rely on.
        Map<Date, Map<String, Double>> reportElementData = new HashMap<>();
        List<String> errorList = new ArrayList<>();
        // The locale from the request language is used for every error message and page label
        // below.
        Locale locale = StringUtils.parseLocale(fullReportParams.get("language"));

        try {
            RadiusNbiClient nbi = nbiClient.getNbiClient();

            getLogger().info("[Report] get data from nbi");
            NbiResponse response = getStatistics(fullReportParams, nbi, nbiParameterArray);
            // Copies the aggregated data into the outer map so it is still visible after the try
            // block; the target starts empty, so every entry is added.
            fillReportMap(response).forEach(reportElementData::putIfAbsent);
        } catch (ClientTransportException cte) {
            // A 504 gateway timeout is recorded with the timeout message; other transport errors
            // are recorded with their own message.
            if (cte.getMessage().contains("504: Gateway")) {
                String errorMessage = ReportUtils.getLocalizedMessage(ReportError.TIMEOUT_EXCEPTION_MSG.getErrorKey(), locale);
                getLogger().error(errorMessage);
                errorList.add(errorMessage);
            } else {
                String errorMessage = cte.getLocalizedMessage();
                getLogger().error(errorMessage, cte);
                errorList.add(errorMessage);
            }
        } catch (WebServiceException se) {
            // Any other web service failure is reported with the incorrect-NBI-version message
            // rather than the exception text.
            String errorMessage = ReportUtils.getLocalizedMessage(ReportError.NBI_INCORRECT_VERSION_MSG.getErrorKey(), locale);
            getLogger().error(errorMessage);
            errorList.add(errorMessage);
        } catch (RuntimeException re) {
            String errorMessage = re.getLocalizedMessage();
            getLogger().error(errorMessage);
            errorList.add(errorMessage);
        }

        // Errors are keyed by the localized name of the page, found through the checkbox key for
        // jrxmlFileName, so several handlers can write to the shared ConcurrentHashMap without
        // clashing.
        String localizedHandlerName = ReportUtils.getLocalizedMessage(ReportCheckbox.getKeyByName(jrxmlFileName), locale);
        // A fetch error stops the handler before any template is compiled; the caller gets an
        // empty page list plus the errorMap entry.
        if (!errorList.isEmpty()) {
            errorMap.put(localizedHandlerName, errorList);
            return CompletableFuture.completedFuture(List.of());
        }

        // No timestamps at all is reported as an empty dataset, not as a fetch error.
        if (reportElementData.isEmpty()) {
            String errorMessage = ReportUtils.getLocalizedMessage(ReportError.EMPTY_DATASET.getErrorKey(), locale);
            logger.error(errorMessage);

            errorList.add(errorMessage);
            errorMap.put(localizedHandlerName, errorList);

            return CompletableFuture.completedFuture(List.of());
        }

        // Stays true only if every summed value at every timestamp equals 0.0; a single non-zero
        // value ends the inner loop and sets it false.
        boolean isZeroData = true;
        for (Map.Entry<Date, Map<String, Double>> entry : reportElementData.entrySet()) {
            for (Map.Entry<String, Double> item : entry.getValue().entrySet())
                if (!item.getValue().equals(0D)) {
                    isZeroData = false;
                    break;
                }
        }

        // A dataset that is all zeros is reported the same way as an empty one, so no blank chart
        // or table is built.
        if (reportElementData.isEmpty() || isZeroData) {
            String errorMessage = ReportUtils.getLocalizedMessage(ReportError.EMPTY_DATASET.getErrorKey(), locale);
            getLogger().error(errorMessage);

            errorList.add(errorMessage);
            errorMap.put(localizedHandlerName, errorList);
            return CompletableFuture.completedFuture(List.of());
        }

        List<JasperPrint> readyReports = new ArrayList<>();
        // This parameter map is shared by the chart and table fills; the table fill replaces the
        // dataset entry but keeps unitOfMeasure from the chart step.
        Map<String, Object> reportParams = new HashMap<>();

        // The left flag of mode asks for the chart page and the right flag for the table page;
        // both may be set, and each page fails on its own without stopping the other.
        if (mode.getLeft())
            try {
                getLogger().info("[Report] create chart page");
                // The template path is the chart template directory plus the name plus a suffix,
                // so for name X the file is X_CHART.jrxml.
                JasperReport reportChart = getCompiledReport(getChartPathTemplate() + jrxmlFileName + "_CHART.jrxml");
                JRBeanCollectionDataSource cyberixDatasource = new JRBeanCollectionDataSource(fillReportDtoChart(reportElementData, locale));

                // The data goes in as a report parameter named by getTemplateDataSet, and the
                // report itself is filled from JREmptyDataSource, so the template must read its
                // rows from this parameter.
                reportParams.put(getTemplateDataSet(), cyberixDatasource);

                // The same maximum is computed inside fillReportDtoChart, so the unit in this axis
                // label matches the unit the bar values were converted to.
                double maxTraffic = getMaxTraffic(reportElementData.values().stream().toList());

                // The label text is a comma and a space followed by the localized unit name, to be
                // appended to a caption in the template.
                String trafficUnitString = ", " + ReportUtils.getLocalizedMessage(TrafficUnit.getTrafficUnitKey(maxTraffic), locale);
                reportParams.put("unitOfMeasure", trafficUnitString);

                ReportUtils.setLocalizedParameters(reportParams, locale);
                readyReports.add(JasperFillManager.fillReport(reportChart, reportParams, new JREmptyDataSource()));
            } catch (Exception e) {
                String message = ReportUtils.getLocalizedMessage(ReportError.REPORT_GENERATION_ERROR_CHART.getErrorKey(), locale);
                getLogger().error(message, e);
                errorList.add(message);
            }

        if (mode.getRight())
            try {
                getLogger().info("[Report] create table page");
                JasperReport reportTable = getCompiledReport(getTablePathTemplate() + jrxmlFileName + "_TABLE.jrxml");
                JRBeanCollectionDataSource cyberixDatasource = new JRBeanCollectionDataSource(fillReportDtoTable(reportElementData, locale));

                reportParams.put(getTemplateDataSet(), cyberixDatasource);

                ReportUtils.setLocalizedParameters(reportParams, locale);
                readyReports.add(JasperFillManager.fillReport(reportTable, reportParams, new JREmptyDataSource()));
            } catch (Exception e) {
                String message = ReportUtils.getLocalizedMessage(ReportError.REPORT_GENERATION_ERROR_TABLE.getErrorKey(), locale);
                getLogger().error(message, e);
                errorList.add(message);
            }

        // Errors from one page are recorded even when the other page succeeded, so a caller can
        // get a partial page list and an errorMap entry together.
        if (!errorList.isEmpty()) {
            errorMap.put(localizedHandlerName, errorList);
        }

        return CompletableFuture.completedFuture(readyReports);
    }

    /**
     * Returns the largest single value over all timestamps and types, not a sum; it starts at 0.0,
     * so an empty list or only negative values give 0.0.
     */
    private Double getMaxTraffic(List<Map<String, Double>> array) {
        Double maxTraffic = 0.0;
        for (Map<String, Double> map: array) {
            for (var item : map.keySet()) {
                if (map.get(item) > maxTraffic) {
                    maxTraffic = map.get(item);
                }
            }
        }
        return maxTraffic;
    }

    /**
     * Метод для заполнения объектов <code>ReportDto</code>, отображаемых на страницах _CHART отчета.
     *
     * @param aggregatedTraffic Сгруппированные по датам и типам данные, полученные от NBI.
     * @param locale            Язык и регион, выбранные в интерфейсе пользователя.
     * @return Сформированный список объектов <code>BarChartTrafficDto</code>
     */
    public List<? extends ReportDto> fillReportDtoChart(Map<Date, Map<String, Double>> aggregatedTraffic, Locale locale) {
        List<ReportDto> result = new ArrayList<>();

        // One unit is chosen from the overall maximum and used to convert every bar, so all bars
        // share a scale.
        double maxTraffic = getMaxTraffic(aggregatedTraffic.values().stream().toList());
        String trafficUnitKey = TrafficUnit.getTrafficUnitKey(maxTraffic);

        for (var date : aggregatedTraffic.keySet()) {
            // Dates are formatted in the system default time zone with the inherited dateFormat,
            // and the sort below parses them back with the same formatter.
            String dateString = dateFormat.format(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
            Map<String, Double> trafficByType = aggregatedTraffic.get(date);

            // A type missing at a timestamp is plotted as 0 rather than skipped, so each date
            // always yields exactly two bars.
            Double inTraffic = trafficByType.getOrDefault(TrafficType.IN.getName(), 0D);
            Double outTraffic = trafficByType.getOrDefault(TrafficType.OUT.getName(), 0D);

            inTraffic = TrafficUnit.convertTrafficBasedOnUnit(inTraffic, trafficUnitKey);
            outTraffic = TrafficUnit.convertTrafficBasedOnUnit(outTraffic, trafficUnitKey);

            // Series names are localized labels, while the map lookups above use the raw type
            // names.
            result.add(new BarChartTrafficDto(dateString, inTraffic, ReportUtils.getLocalizedMessage(TrafficType.IN.getKey(), locale)));
            result.add(new BarChartTrafficDto(dateString, outTraffic, ReportUtils.getLocalizedMessage(TrafficType.OUT.getKey(), locale)));
        }

        // HashMap key order is arbitrary, so the result is sorted by the parsed date; the sort is
        // stable, which keeps the incoming bar before the outgoing bar for each date.
        return result
            .stream()
            .sorted(
                Comparator.comparing(trafficStatisticsItem -> LocalDateTime.from(dateFormat.parse(((BarChartTrafficDto) trafficStatisticsItem).getDate())))
            )
            .toList();
    }

    /**
     * Метод для заполнения объектов <code>ReportDto</code>, отображаемых на страницах _TABLE отчета.
     *
     * @param aggregatedTraffic Сгруппированные по датам и типам данные, полученные от NBI.
     * @param locale            Язык и регион, выбранные в интерфейсе пользователя.
     * @return Сформированный список объектов <code>CommonThreeParametersDto</code>
     */
    public List<? extends ReportDto> fillReportDtoTable(Map<Date, Map<String, Double>> aggregatedTraffic, Locale locale) {
        // Builds one table row per timestamp with date, incoming and outgoing cells, then sorts
        // rows by the parsed date because the map order is arbitrary. Unlike the chart, each cell
        // chooses its own unit from its own value.
        return aggregatedTraffic.entrySet()
            .stream()
            .map(
                entry -> {
                    String dateString = dateFormat.format(entry.getKey().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
                    Map<String, Double> trafficByType = entry.getValue();

                    Double inTraffic = trafficByType.getOrDefault(TrafficType.IN.getName(), 0D);
                    Double outTraffic = trafficByType.getOrDefault(TrafficType.OUT.getName(), 0D);

                    // The converter gives a number and a unit key separated by a space; index 0 is
                    // shown as is and index 1 is localized, so the string has to contain that
                    // space.
                    String[] inTrafficKeyArray = TrafficUnit.convertTrafficBytesToStringWithUnitKey(inTraffic).split(" ");
                    String[] outTrafficKeyArray = TrafficUnit.convertTrafficBytesToStringWithUnitKey(outTraffic).split(" ");

                    return new CommonThreeParametersDto(
                        dateString,
                        "%s %s".formatted(inTrafficKeyArray[0], ReportUtils.getLocalizedMessage(inTrafficKeyArray[1], locale)),
                        "%s %s".formatted(outTrafficKeyArray[0], ReportUtils.getLocalizedMessage(outTrafficKeyArray[1], locale))
                    );
                }
            )
            .sorted(
                Comparator.comparing(trafficStatisticsItem -> LocalDateTime.from(dateFormat.parse(trafficStatisticsItem.getFirstParameter())))
            )
            .toList();
    }
}
