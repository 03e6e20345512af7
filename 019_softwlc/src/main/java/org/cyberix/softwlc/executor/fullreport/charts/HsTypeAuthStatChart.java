/*
 * Builds the authentication-type report pages (a bar chart and/or a table) for hotspot or
 * enterprise clients. prepareParams turns the request map into NBI parameters and stores a legend
 * key back into the same map under "locale_key". createReport reads that key later, so
 * prepareParams must run first. getStatistics then fetches key/value items, and fillReportDtoList
 * sums them by name into a map. Both page builders read that map. Every failure is recorded in
 * errorMap under the localized handler name, and the returned future holds only the pages that
 * were filled.
 */
package org.cyberix.softwlc.executor.fullreport.charts;

import com.google.common.base.Strings;
import com.sun.xml.ws.client.ClientTransportException;

import java.time.LocalDateTime;
import java.util.ArrayList;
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
import org.cyberix.radius.nbi.object.response.xsd.NbiRadiusItemGraphArray;
import org.cyberix.radius.nbi.object.response.xsd.NbiRadiusItemGraphSingle;
import org.cyberix.radius.nbi.object.response.xsd.NbiResponse;
import org.cyberix.softwlc.executor.fullreport.ReportUtils;
import org.cyberix.softwlc.executor.fullreport.dto.BarChartDto;
import org.cyberix.softwlc.executor.fullreport.dto.CommonTwoParametersDto;
import org.cyberix.softwlc.executor.fullreport.dto.ReportDto;
import org.cyberix.softwlc.executor.fullreport.enums.AuthType;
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
 * Hotspot and enterprise auth type chart.
 */
@Component("TYPE_AUTH_STAT")
public class HsTypeAuthStatChart extends DefaultReportCreator {
    /**
     * Action name sent to getRadiusKeyValueDiagram to select the per-auth-type totals.
     */
    private static final String nbiAction  = "TOTAL_UPDATED_USER_BY_AUTH_TYPE";
    /**
     * Parameter name under which each page's bean data source is passed, so both templates must
     * declare a parameter with this name.
     */
    private static final String templateDataSet  = "authTypeDataSet";
    /**
     * Legend keys: prepareParams chooses one by client_type, and fillReportDtoListChart resolves
     * it into the text shared by all bars.
     */
    private static final String hotspotChartLegendLocaleKey = "hs.chart.type_auth.legend";
    private static final String enterpriseChartLegendLocaleKey = "ent.chart.type_auth.legend";
    private static final Logger logger = LoggerFactory.getLogger(HsTypeAuthStatChart.class);

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public String getTemplateDataSet() {
        return templateDataSet;
    }

    /**
     * Fetches and aggregates the data, then fills the chart page when mode's left flag is set and
     * the table page when its right flag is set. Fetch errors, or a map that is empty or all zero,
     * yield an empty list plus an errorMap entry. A failure on one page is recorded and the other
     * page is still attempted.
     */
    @Override
    @Async
    public CompletableFuture<List<JasperPrint>> createReport(Map<String, String> fullReportParams, NbiClient nbiClient, String jrxmlFileName, MutablePair<Boolean, Boolean> mode, ConcurrentHashMap<String, List<String>> errorMap) {
        getLogger().info("[Report] Start handler");
        // Besides building the parameters, this call writes "locale_key" into fullReportParams,
        // which the chart step reads.
        NbiParameterArray nbiParameterArray = prepareParams(fullReportParams);
        Map<String, Double> reportElementData = new HashMap<>();
        List<String> errorList = new ArrayList<>();
        // This one locale from "language" is used for every error message and label in the report.
        Locale locale = StringUtils.parseLocale(fullReportParams.get("language"));

        try {
            RadiusNbiClient nbi = nbiClient.getNbiClient();
            getLogger().info("[Report] get data from nbi");
            NbiResponse response = getStatistics(fullReportParams, nbi, nbiParameterArray);
            fillReportDtoList(response, reportElementData);
        } catch (ClientTransportException cte) {
            // A 504 gateway reply is reported as a timeout. Any other transport failure is
            // reported with its own message.
            if (cte.getMessage().contains("504: Gateway")) {
                String errorMessage
                        = ReportUtils.getLocalizedMessage(ReportError.TIMEOUT_EXCEPTION_MSG.getErrorKey(), locale);
                getLogger().error(errorMessage);
                errorList.add(errorMessage);
            } else {
                String errorMessage = cte.getLocalizedMessage();
                getLogger().error(errorMessage, cte);
                errorList.add(errorMessage);
            }
        } catch (WebServiceException se){
            String errorMessage
                    = ReportUtils.getLocalizedMessage(ReportError.NBI_INCORRECT_VERSION_MSG.getErrorKey(), locale);
            getLogger().error(errorMessage);
            errorList.add(errorMessage);
        } catch (RuntimeException re) {
            String errorMessage = re.getLocalizedMessage();
            getLogger().error(errorMessage);
            errorList.add(errorMessage);
        }

        // The errorMap key comes from jrxmlFileName, so every error of this report is grouped
        // under one localized name.
        String localizedHandlerName
                = ReportUtils.getLocalizedMessage(ReportCheckbox.getKeyByName(jrxmlFileName), locale);
        if (!errorList.isEmpty()) {
            errorMap.put(localizedHandlerName, errorList);
            return CompletableFuture.completedFuture(List.of());
        }

        // A map whose values are all exactly 0.0 counts as empty. For example, {"x"=0.0, "y"=0.0}
        // leads to the EMPTY_DATASET message rather than pages of zeros.
        boolean isZeroData = true;
        for (Map.Entry<String, Double> entry : reportElementData.entrySet()) {
            if (!entry.getValue().equals(0.0)) {
                isZeroData = false;
                break;
            }
        }

        if (!reportElementData.isEmpty() && !isZeroData) {
            // One parameter map serves both pages. The table step overwrites the data set entry
            // the chart step put there.
            Map<String, Object> reportParams = new HashMap<>();
            List<JasperPrint> readyReports = new ArrayList<>();

            if (mode.getLeft()) {
                try {
                    getLogger().info("[Report] create chart page");
                    // The template path is the chart folder plus the file name plus a suffix. For
                    // a jrxmlFileName of "X", the chart template is "X_CHART.jrxml".
                    JasperReport reportChart = getCompiledReport(getChartPathTemplate() + jrxmlFileName + "_CHART.jrxml");
                    JRBeanCollectionDataSource cyberixDatasource
                            = new JRBeanCollectionDataSource(fillReportDtoListChart(reportElementData, locale, fullReportParams.get("locale_key")));
                    reportParams.put(getTemplateDataSet(), cyberixDatasource);
                    ReportUtils.setLocalizedParameters(reportParams, locale);
                    // The main report gets JREmptyDataSource, so the rows reach the template only
                    // through the data set parameter.
                    readyReports.add(JasperFillManager.fillReport(reportChart, reportParams, new JREmptyDataSource()));
                } catch (Exception e) {
                    String message = ReportUtils.getLocalizedMessage(ReportError.REPORT_GENERATION_ERROR_CHART.getErrorKey(), locale);
                    getLogger().error(message, e);
                    errorList.add(message);
                }
            }

            if (mode.getRight()) {
                try {
                    getLogger().info("[Report] create table page");
                    JasperReport reportTable = getCompiledReport(getTablePathTemplate() + jrxmlFileName + "_TABLE.jrxml");
                    JRBeanCollectionDataSource cyberixDatasource
                            = new JRBeanCollectionDataSource(fillReportDtoListTable(reportElementData, locale));
                    reportParams.put(getTemplateDataSet(), cyberixDatasource);
                    ReportUtils.setLocalizedParameters(reportParams, locale);
                    readyReports.add(JasperFillManager.fillReport(reportTable, reportParams, new JREmptyDataSource()));
                } catch (Exception e) {
                    String message = ReportUtils.getLocalizedMessage(ReportError.REPORT_GENERATION_ERROR_TABLE.getErrorKey(), locale);
                    getLogger().error(message, e);
                    errorList.add(message);
                }
            }

            // Pages that were filled are still returned, together with the errors of the page that
            // failed.
            if (!errorList.isEmpty()) {
                errorMap.put(localizedHandlerName, errorList);
            }

            return CompletableFuture.completedFuture(readyReports);

        } else {
            // Reached when the NBI returned no items or only zero values.
            String errorMessage = ReportUtils.getLocalizedMessage(ReportError.EMPTY_DATASET.getErrorKey(), locale);
            logger.error(errorMessage);
            errorList.add(errorMessage);
            errorMap.put(localizedHandlerName, errorList);
            return CompletableFuture.completedFuture(List.of());
        }
    }

    /**
     * The base parameters hold the start and end dates first, and getStatistics reads them back by
     * index 0 and 1. Extra parameters must therefore be appended after them.
     */
    @Override
    public NbiParameterArray prepareParams(Map<String, String> fullReportParams) {
        NbiParameterArray nbiParamsArray = prepareBaseParams(fullReportParams.get("START_DATE"),
                fullReportParams.get("END_DATE"));
        List<NbiParameter> nbiParameters = nbiParamsArray.getParameter();
        nbiParameters.add(createNbiParameter("client_type", fullReportParams.get("client_type")));
        if (fullReportParams.containsKey("filter_nas_ip")) {
            nbiParameters.add(createNbiParameter("filter_nas_ip",
                    fullReportParams.get("filter_nas_ip")));
        }

        // client_type must be present: switching on a null String throws NullPointerException.
        switch (fullReportParams.get("client_type")) {
            case "hotspot" -> fullReportParams.put("locale_key", hotspotChartLegendLocaleKey);
            case "enterprise" -> fullReportParams.put("locale_key", enterpriseChartLegendLocaleKey);
            // Any other client type leaves "locale_key" unset, so the chart legend lookup receives
            // null.
            default -> {}
        }
        return nbiParamsArray;
    }

    /**
     * Recovers the period from parameters 0 and 1 with the inherited dateFormat and sends it as
     * XML calendars along with the domain and the action. The response then goes through
     * checkResponse before it is returned.
     */
    @Override
    public NbiGraphItemResponse getStatistics(Map<String, String> fullReportParams,
                                              RadiusNbiClient nbi,
                                              NbiParameterArray nbiParamsArray) {
        // The parsing sits outside the try, so a parse failure reaches createReport directly as a
        // RuntimeException.
        LocalDateTime startTime = LocalDateTime.from(dateFormat.parse(nbiParamsArray.getParameter().get(0).getValue()));
        LocalDateTime endTime = LocalDateTime.from(dateFormat.parse(nbiParamsArray.getParameter().get(1).getValue()));
        NbiGraphItemResponse response;
        try {
            response = nbi.getPort().getRadiusKeyValueDiagram(
                    fullReportParams.get("domain"),
                    ReportUtils.toXMLGregorianCalendar(startTime),
                    ReportUtils.toXMLGregorianCalendar(endTime),
                    nbiAction,
                    nbiParamsArray
            );
        } catch (WebServiceException e) {
            // Rethrown as is, so createReport can still tell transport and version failures apart
            // from other errors.
            throw e;
        } catch (Exception e) {
            logger.error("Failed to parse dates while retrieving type auth statistics", e);
            // Any other failure from the call is wrapped as a RuntimeException, so createReport
            // reports it with the raw message.
            throw new RuntimeException(e.getMessage(), e);
        }
        checkResponse(response, "Error retrieving type auth statistics");
        return response;
    }

    /**
     * Sums item values by name into the map. A missing array or item list leaves the map empty,
     * and createReport then reports an empty data set.
     */
    private void fillReportDtoList(NbiResponse response, Map<String, Double> preparedReportParams) {
        NbiRadiusItemGraphArray list = ((NbiGraphItemResponse)response).getArray();
        if (list == null || list.getItem() == null) {
            return;
        }
        for (NbiRadiusItemGraphSingle item : list.getItem()) {
            String itemNameToCheck = item.getName();
            // Items with a null or empty name are merged under "n/a".
            String itemName = (Strings.isNullOrEmpty(itemNameToCheck)) ? "n/a" : itemNameToCheck;

            // Duplicate names are added together. Items "x"=3.0 and "x"=4.0 give "x"=7.0.
            if (preparedReportParams.containsKey(itemName)) {
                preparedReportParams.put(itemName, preparedReportParams.get(itemName) + item.getValue());
            } else {
                preparedReportParams.put(itemName, item.getValue());
            }
        }
    }

    /**
     * Makes one bar per AuthType constant in enum order, looking up its value by auth code. Absent
     * codes show 0. Map keys that match no auth code, such as "n/a", count in createReport's zero
     * check but never appear on a page.
     */
    @Override
    public List<ReportDto> fillReportDtoListChart(Map<String, Double> preparedReportParams, Locale locale, String localeKey) {
        List<ReportDto> reportDtoList = new ArrayList<>();
        String localizedMessage = ReportUtils.getLocalizedMessage(localeKey, locale);
        for (AuthType type : AuthType.values()) {
            reportDtoList.add(new BarChartDto(
                    ReportUtils.getLocalizedMessage(type.getLocaleKey(), locale),
                    preparedReportParams.getOrDefault(type.getAuthCode(), 0.0).intValue(), localizedMessage));
        }
        return reportDtoList;
    }

    /**
     * Has the same rows and order as the chart, with each count truncated to an int and rendered
     * as a String.
     */
    @Override
    public List<ReportDto> fillReportDtoListTable(Map<String, Double> preparedReportParams, Locale locale) {
        List<ReportDto> reportDtoList = new ArrayList<>();
        for (AuthType type : AuthType.values()) {
            reportDtoList.add(new CommonTwoParametersDto(
                    ReportUtils.getLocalizedMessage(type.getLocaleKey(), locale),
                    Integer.toString(preparedReportParams.getOrDefault(type.getAuthCode(), 0.0).intValue())));
        }
        return reportDtoList;
    }
}
