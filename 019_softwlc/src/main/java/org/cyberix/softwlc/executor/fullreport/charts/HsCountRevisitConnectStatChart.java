/*
 * Builds the hotspot report of how many users came back a given number of times. createReport
 * prepares the NBI parameters, fetches key-value diagram data from the RADIUS NBI service and
 * folds it into a label-to-count map, then fills a chart and/or a table Jasper report from that
 * map. Failures at any stage become localized messages stored in the shared error map under the
 * report's localized name, and the returned future holds whatever reports were built, possibly
 * none. The locale field is set by prepareParams and read later by addToPieMap and
 * fillReportDtoListChart, so prepareParams must run first; createReport is synchronized, so calls
 * to it on this bean run one at a time and one call's locale is not replaced by another's mid-run.
 */
package org.cyberix.softwlc.executor.fullreport.charts;

import com.sun.xml.ws.client.ClientTransportException;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.ws.WebServiceException;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.apache.commons.lang3.tuple.MutablePair;
import org.cyberix.radius.nbi.client.RadiusNbiClient;
import org.cyberix.radius.nbi.object.response.statistic.xsd.NbiGraphItemResponse;
import org.cyberix.radius.nbi.object.response.xsd.NbiParameter;
import org.cyberix.radius.nbi.object.response.xsd.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.xsd.NbiResponse;
import org.cyberix.softwlc.executor.fullreport.ReportUtils;
import org.cyberix.softwlc.executor.fullreport.dto.BarChartDto;
import org.cyberix.softwlc.executor.fullreport.dto.CommonTwoParametersDto;
import org.cyberix.softwlc.executor.fullreport.dto.ReportDto;
import org.cyberix.softwlc.executor.fullreport.enums.ReportError;
import org.cyberix.softwlc.executor.misc.ReportCheckbox;
import org.cyberix.softwlc.executor.services.NbiClient;
import org.cyberix.softwlc.executor.services.executor.report_interfaces.DefaultReportCreator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Класс для формирования диаграммы "Количество пользователей с заданным
 * количеством возвращений"
 */
@Component("COUNT_REVISIT_CONNECT_STAT")
public class HsCountRevisitConnectStatChart extends DefaultReportCreator {
    /**
     * Passed as the action argument of getRadiusKeyValueDiagram.
     */
    private static final String nbiAction = "USER_RETURN_COUNT_STAT";
    /**
     * Jasper parameter key that carries the bean data source into both the chart and the table
     * template.
     */
    private static final String templateDataSet = "countRevisitConnectDataSet";
    private static final String chartLegendLocaleKey = "hs.chart.count_revisit_connect_stat.legend";
    private static final Logger logger = LoggerFactory.getLogger(HsCountRevisitConnectStatChart.class);
    /**
     * Per-instance, not per-call, state: written by prepareParams and read by every later
     * localization step of the same run.
     */
    private Locale locale;
    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public String getTemplateDataSet() {
        return templateDataSet;
    }

    @Override
    public NbiParameterArray prepareParams(Map<String, String> fullReportParams) {
        // Extra parameters are appended after the base ones, so whatever prepareBaseParams puts
        // first stays at indices 0 and 1, where getStatistics reads the start and end dates.
        NbiParameterArray nbiParamsArray = prepareBaseParams(fullReportParams.get("START_DATE"), fullReportParams.get("END_DATE"));
        locale = StringUtils.parseLocale(fullReportParams.get("language"));
        List<NbiParameter> nbiParameters = nbiParamsArray.getParameter();
        nbiParameters.add(createNbiParameter("step", fullReportParams.get("step")));
        // The client type is fixed to hotspot whatever the incoming params say.
        nbiParameters.add(createNbiParameter("client_type", "hotspot"));
        nbiParameters.add(createNbiParameter("filter_ap_domain", fullReportParams.get("domain")));
        // The return-visit period is forwarded as is; no unit conversion happens here.
        nbiParameters.add(createNbiParameter("return_period_s", fullReportParams.get("return_visit_period")));
        // Added only when the key is present; a present key with a null value is still sent.
        if (fullReportParams.containsKey("filter_nas_ip"))
            nbiParameters.add(createNbiParameter("filter_nas_ip", fullReportParams.get("filter_nas_ip")));
        return nbiParamsArray;
    }

    @Override
    public NbiResponse getStatistics(Map<String, String> fullReportParams, RadiusNbiClient nbiClient, NbiParameterArray nbiParamsArray) {
        // Indices 0 and 1 are parsed with dateFormat as start and end and then converted to XML
        // calendars for the SOAP call.
        LocalDateTime start = LocalDateTime.from(dateFormat.parse(nbiParamsArray.getParameter().get(0).getValue()));
        LocalDateTime end = LocalDateTime.from(dateFormat.parse(nbiParamsArray.getParameter().get(1).getValue()));

        var response = nbiClient.getPort().getRadiusKeyValueDiagram(fullReportParams.get("domain"),
                ReportUtils.toXMLGregorianCalendar(start), ReportUtils.toXMLGregorianCalendar(end), nbiAction, nbiParamsArray);
        checkResponse(response, "Error retrieving returned count statistics");
        return response;
    }

    @Override
    public List<? extends ReportDto> fillReportDtoListChart(Map<String, Double> preparedReportParams) {
        // Each bar gets the label, the count truncated by intValue (for example 7.9 becomes 7) and
        // the same localized legend text.
        List<BarChartDto> result = new ArrayList<>();
        String localizedChart = ReportUtils.getLocalizedMessage(chartLegendLocaleKey, locale);
        for (String item : preparedReportParams.keySet()) {
            result.add(new BarChartDto(item, preparedReportParams.get(item).intValue(), localizedChart));
        }
        return result.stream().sorted(Comparator.comparing(item -> {
            String key = item.getDate();
            // Sorts by the leading number of the label. For example, "2..4 x" splits on ".." to
            // "2" and "10 x" splits on space to "10", so 2 comes before 10 numerically, where
            // string order would put "10" first. A label whose leading token is not an integer
            // throws NumberFormatException, which createReport catches as a generation error.
            String splitted = key.split("\\.\\.")[0].split(" ")[0];
            return Integer.parseInt(splitted);
        })).toList();
    }

    @Override
    public List<? extends ReportDto> fillReportDtoListTable(Map<String, Double> preparedReportParams) {
        List<CommonTwoParametersDto> result = new ArrayList<>();
        for (Map.Entry<String, Double> entry : preparedReportParams.entrySet()) {
            result.add(new CommonTwoParametersDto(entry.getKey(), String.valueOf(entry.getValue().intValue())));
        }
        // Same numeric ordering as the chart, so table rows and bars appear in the same sequence.
        return result.stream().sorted(Comparator.comparing(item -> {
            String key = item.getFirstParameter();
            String splitKey = key.split("\\.\\.")[0].split(" ")[0];
            return Integer.parseInt(splitKey);
        })).toList();
    }

    /**
     * Runs the whole pipeline for one request: parameters, fetch, fold, then optional chart and
     * table rendering, with every failure turned into a localized entry in errorMap.
     */
    @Override
    @Async
    public synchronized CompletableFuture<List<JasperPrint>> createReport(Map<String, String> fullReportParams, NbiClient nbiClient,
                                             final String jrxmlFileName, MutablePair<Boolean, Boolean> mode,
                                             ConcurrentHashMap<String, List<String>> errorMap) {
        // Must come first because it sets the locale that every later error message and label
        // uses.
        NbiParameterArray nbiParameterArray = prepareParams(fullReportParams);
        Map<String, Double> reportElementData = new HashMap<>();
        List<String> errorList = new ArrayList<>();

        try {
            RadiusNbiClient nbi = nbiClient.getNbiClient();
            NbiResponse response = getStatistics(fullReportParams, nbi, nbiParameterArray);
            // The merged map is keyed by localized return-count labels, not by raw item names.
            addToPieMap(response, reportElementData);
        } catch (ClientTransportException e) {
            // A gateway timeout produces the localized timeout message; any other transport
            // failure is reported with its own message.
            if (e.getMessage().contains("504: Gateway")) {
                // A 504 gateway response is mapped to the localized timeout text instead of the
                // transport's own message.
                String errorMessage = ReportUtils.getLocalizedMessage(ReportError.TIMEOUT_EXCEPTION_MSG.getErrorKey(), locale);
                getLogger().error(errorMessage);
                errorList.add(errorMessage);
            } else {
                String errorMessage = e.getLocalizedMessage();
                getLogger().error(errorMessage);
                errorList.add(errorMessage);
            }
        }
        catch (WebServiceException e) {
            // This catch sits after ClientTransportException, which is a subclass and so must be
            // caught first; any other web service failure is reported with the NBI version
            // message.
            String errorMessage = ReportUtils.getLocalizedMessage(ReportError.NBI_INCORRECT_VERSION_MSG.getErrorKey(), locale);
            getLogger().error(errorMessage);
            errorList.add(errorMessage);
        }
        catch (RuntimeException e) {
            // Catches anything else at runtime, including a failed cast of the response in
            // addToPieMap, and reports its own message.
            String errorMessage = e.getLocalizedMessage();
            getLogger().error(errorMessage);
            errorList.add(errorMessage);
        }

        // The error map key is the localized name of the checkbox matched to the template file
        // name, so errors are grouped per report type.
        String localizedHandlerName = ReportUtils.getLocalizedMessage(ReportCheckbox.getKeyByName(jrxmlFileName), locale);

        // A fetch failure ends the call here with an empty list, and nothing is rendered from
        // partial data.
        if (!errorList.isEmpty()) {
            errorMap.put(localizedHandlerName, errorList);
            return CompletableFuture.completedFuture(List.of());
        }

        // The data counts as empty unless some value is not exactly 0.0; an empty map also leaves
        // the flag true.
        boolean isZeroData = true;
        for (Map.Entry<String, Double> entry : reportElementData.entrySet()) {
            if (!entry.getValue().equals(0.0)) {
                isZeroData = false;
                break;
            }
        }

        if (!reportElementData.isEmpty() && !isZeroData) {
            List<JasperPrint> readyReports = new ArrayList<>();
            // One parameter map serves both templates; the table step overwrites the dataset entry
            // that the chart step put there.
            Map<String, Object> reportParams = new HashMap<>();

            // The left flag selects the chart and the right flag the table; with both false the
            // list comes back empty and no error is recorded.
            if (mode.getLeft()) {
                try {
                    JasperReport reportChart = getCompiledReport(getChartPathTemplate() + jrxmlFileName + "_CHART.jrxml");
                    JRBeanCollectionDataSource cyberixDatasource = new JRBeanCollectionDataSource(
                            fillReportDtoListChart(reportElementData));
                    reportParams.put(getTemplateDataSet(), cyberixDatasource);
                    // Localized parameters come from parsing the language again, not from the
                    // locale field.
                    ReportUtils.setLocalizedParameters(reportParams, StringUtils.parseLocale(fullReportParams.get("language")));
                    // The bars reach the template through the data-source parameter;
                    // JREmptyDataSource only gives the main band its single empty record.
                    readyReports.add(JasperFillManager.fillReport(reportChart, reportParams, new JREmptyDataSource()));
                }
                catch (Exception e) {
                    // A chart failure is logged with its stack trace and recorded, and the table
                    // step still runs.
                    String message = ReportUtils.getLocalizedMessage(ReportError.REPORT_GENERATION_ERROR_CHART.getErrorKey(), locale);
                    getLogger().error(message, e);
                    errorList.add(message);
                }
            }

            if (mode.getRight()) {
                try {
                    JasperReport reportTable = getCompiledReport(getTablePathTemplate() + jrxmlFileName + "_TABLE.jrxml");
                    JRBeanCollectionDataSource cyberixDatasource = new JRBeanCollectionDataSource(
                            fillReportDtoListTable(reportElementData));
                    reportParams.put(getTemplateDataSet(), cyberixDatasource);
                    ReportUtils.setLocalizedParameters(reportParams, StringUtils.parseLocale(fullReportParams.get("language")));
                    readyReports.add(JasperFillManager.fillReport(reportTable, reportParams, new JREmptyDataSource()));
                }
                catch (Exception e) {
                    String message = ReportUtils.getLocalizedMessage(ReportError.REPORT_GENERATION_ERROR_CHART.getErrorKey(), locale);
                    getLogger().error(message, e);
                    errorList.add(message);
                }
            }

            // Partial success: the errors are recorded while the reports that did build are still
            // returned.
            if (!errorList.isEmpty())
                errorMap.put(localizedHandlerName, errorList);

            return CompletableFuture.completedFuture(readyReports);
        }

        // Reached when the map is empty or all zero; this is reported as an empty-dataset error
        // with no reports.
        String errorMessage = ReportUtils.getLocalizedMessage(ReportError.EMPTY_DATASET.getErrorKey(), locale);
        getLogger().error(errorMessage);
        errorList.add(errorMessage);
        errorMap.put(localizedHandlerName, errorList);
        return CompletableFuture.completedFuture(List.of());
    }

    /**
     * Assumes the response is an NbiGraphItemResponse and turns each item name into a localized
     * return-count label.
     */
    private void addToPieMap(NbiResponse response, Map<String, Double> preparedReportParams) {
        for (var item : ((NbiGraphItemResponse) response).getArray().getItem()) {
            String returnConnectCountStr = ReportUtils.getReturnConnectCountRepresentationString(item.getName(), locale);
            // Items whose names map to the same label are summed; for example, values 3.0 and 4.0
            // under one label give 7.0.
            preparedReportParams.merge(returnConnectCountStr, item.getValue(), (oldValue, newValue) -> oldValue + newValue);
        }
    }
}
