/*
 * Builds the Hotspot authentication-methods report pages from NBI statistics. createReport calls
 * prepareParams to build the request filters, fetches data through getStatistics, and turns the
 * response into a time-ordered set of per-slot counts with getSetEapItem. A fetch error, or a set
 * with no non-empty slot, is written to the shared errorMap under the localized report name and
 * ends the run with no pages. Otherwise the left flag of mode adds a pie page and a bar page, and
 * the right flag adds a table page, all filled from that one set. Page errors are recorded, but
 * the pages already built are still returned.
 */
package org.cyberix.softwlc.executor.fullreport.charts;

import com.sun.xml.ws.client.ClientTransportException;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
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
import org.cyberix.radius.nbi.commander.statistic.xsd.NbiCodeAuthMethodsStatisticsResponse;
import org.cyberix.radius.nbi.object.response.xsd.NbiParameter;
import org.cyberix.radius.nbi.object.response.xsd.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.xsd.NbiRadiusItemGraphSingle;
import org.cyberix.radius.nbi.object.response.xsd.NbiRadiusStatisticItemArray;
import org.cyberix.radius.nbi.object.response.xsd.NbiResponse;
import org.cyberix.softwlc.executor.fullreport.AuthMethods;
import org.cyberix.softwlc.executor.fullreport.ReportUtils;
import org.cyberix.softwlc.executor.fullreport.dto.AuthTableDto;
import org.cyberix.softwlc.executor.fullreport.dto.BarChartDtoInt;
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
 * Класс для формирования диаграммы Hotspot - Authentication methods
 */
@Component("AUTH_METH_STAT")
public class HsAuthMethodsStatChart extends DefaultReportCreator {

    /**
     * Parameter name under which each page's bean data source is put into reportParams;
     * createReport reads it through getTemplateDataSet.
     */
    private static final String templateDataSet = "authMethDataSet";
    private static final Logger logger = LoggerFactory.getLogger(HsAuthMethodsStatChart.class);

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
        // The base date range comes from START_DATE and END_DATE, and the other filters are
        // appended to the list held by that same array, so the returned array carries all of them.
        NbiParameterArray nbiParamsArray = prepareBaseParams(fullReportParams.get("START_DATE"), fullReportParams.get("END_DATE"));
        List<NbiParameter> nbiParameters = nbiParamsArray.getParameter();
        nbiParameters.add(createNbiParameter("step", fullReportParams.get("step")));
        nbiParameters.add(createNbiParameter("ap_domain", fullReportParams.get("domain")));
        String apName = fullReportParams.get("filter_ap_name");
        // A missing filter_ap_name is sent as an empty string rather than null.
        nbiParameters.add(createNbiParameter("ap_name", apName != null ? apName : ""));
        nbiParameters.add(createNbiParameter("ssid_name", ""));
        // The next three filters are fixed at -1 and do not depend on fullReportParams.
        nbiParameters.add(createNbiParameter("eap_type", "-1"));
        nbiParameters.add(createNbiParameter("portal_status", "-1"));
        nbiParameters.add(createNbiParameter("auth_type", "-1"));
        return nbiParamsArray;
    }

    @Override
    public NbiResponse getStatistics(Map<String, String> fullReportParams, RadiusNbiClient nbi, NbiParameterArray nbiParamsArray) {
        // The method declares no checked exceptions, so a failed checkResponse can only reach
        // createReport as an unchecked exception, which createReport records as an error.
        NbiCodeAuthMethodsStatisticsResponse response = nbi.getPort().retrieveApSuccessAuthUsersStats(nbiParamsArray);
        checkResponse(response, "Error retrieving auth methods statistics");
        return response;
    }

    @Override
    @Async
    public CompletableFuture<List<JasperPrint>> createReport(Map<String, String> fullReportParams, NbiClient nbiClient, String jrxmlFileName, MutablePair<Boolean, Boolean> mode, ConcurrentHashMap<String, List<String>> errorMap) {
        getLogger().info("[Report] Start handler and get data from nbi");
        List<String> errorList = new ArrayList<>();
        NbiCodeAuthMethodsStatisticsResponse response = null;
        // The locale parsed from language is used for every error message and page label below.
        Locale locale = StringUtils.parseLocale(fullReportParams.get("language"));

        try {
            // The cast holds because getStatistics in this class returns the auth-methods response
            // type; response stays null whenever one of the catches runs.
            response = (NbiCodeAuthMethodsStatisticsResponse) getStatistics(fullReportParams, nbiClient.getNbiClient(), prepareParams(fullReportParams));
        } catch (ClientTransportException cte) {
            // Only a 504 gateway message becomes the timeout error here. Any other transport failure
            // is recorded with its own message.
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
            // ClientTransportException is a subclass of WebServiceException, so it must be caught
            // first; every other WebServiceException is reported with the incorrect-NBI-version
            // message.
            String errorMessage = ReportUtils.getLocalizedMessage(ReportError.NBI_INCORRECT_VERSION_MSG.getErrorKey(), locale);
            getLogger().error(errorMessage);
            errorList.add(errorMessage);
        } catch (RuntimeException re) {
            // Other unchecked failures, from building parameters or from checking the response,
            // are recorded with their own message.
            String errorMessage = re.getLocalizedMessage();
            getLogger().error(errorMessage);
            errorList.add(errorMessage);
        }
        // The set is built before the error check, and a null response simply gives an empty set.
        Set<AuthTableDto> itemSet = getSetEapItem(response);
        // The error key is the localized name of the report checkbox that matches jrxmlFileName,
        // so all errors of this report are grouped under one entry of the shared errorMap.
        String localizedHandlerName = ReportUtils.getLocalizedMessage(ReportCheckbox.getKeyByName(jrxmlFileName), locale);

        // A fetch error stops the run before any page is built and returns an empty list.
        if (!errorList.isEmpty()) {
            errorMap.put(localizedHandlerName, errorList);
            return CompletableFuture.completedFuture(List.of());
        }

        // Stays true only if every slot reports isEmpty; the loop stops at the first slot that
        // does not.
        boolean isZeroData = true;
        for (AuthTableDto dto : itemSet) {
            if (!dto.isEmpty()) {
                isZeroData = false;
                break;
            }
        }

        // An empty set and a set of only empty slots both give the empty-dataset error and no
        // pages.
        if (itemSet.isEmpty() || isZeroData) {
            String errorMessage = ReportUtils.getLocalizedMessage(ReportError.EMPTY_DATASET.getErrorKey(), locale);
            getLogger().error(errorMessage);
            errorList.add(errorMessage);
            errorMap.put(localizedHandlerName, errorList);
            return CompletableFuture.completedFuture(List.of());
        }

        List<JasperPrint> readyReports = new ArrayList<>();

        // All pages share one parameter map. The data-source entry is overwritten and the
        // localized parameters are set again before each fill, so each page reads only its own
        // data.
        Map<String, Object> reportParams = new HashMap<>();

        if (mode.getLeft()) {
            try {
                getLogger().info("[Report] create pie chart page");
                // The template path is the chart folder, then jrxmlFileName, then a suffix: the
                // name X gives X_PIE_CHART.jrxml, the bar page uses _BAR_CHART and the table page
                // uses _TABLE.
                JasperReport reportChart = getCompiledReport(getChartPathTemplate() + jrxmlFileName + "_PIE_CHART.jrxml");
                double totalSum = 0;

                // The pie denominator adds up every value of every time slot and every name in the
                // raw response.
                for (NbiRadiusStatisticItemArray array : response.getResponse().getItem()) {
                    List<NbiRadiusItemGraphSingle> item = array.getItem().getItem();
                    if (!item.isEmpty()) {
                        for (NbiRadiusItemGraphSingle itemGraphSingle : item) {
                            totalSum += itemGraphSingle.getValue();
                        }
                    }
                }
                List<? extends ReportDto> reportElementData = fillReportPieDtoChart(itemSet, totalSum);
                JRBeanCollectionDataSource cyberixDatasource = new JRBeanCollectionDataSource(reportElementData);
                reportParams.put(getTemplateDataSet(), cyberixDatasource);
                ReportUtils.setLocalizedParameters(reportParams, StringUtils.parseLocale(fullReportParams.get("language")));

                // The page is filled from a JREmptyDataSource, which supplies one empty record,
                // while the chart data reaches the template through the dataset parameter.
                readyReports.add(JasperFillManager.fillReport(reportChart, reportParams, new JREmptyDataSource()));
                getLogger().info("[Report] create bar chart page");
                reportChart = getCompiledReport(getChartPathTemplate() + jrxmlFileName + "_BAR_CHART.jrxml");
                reportElementData = fillReportBarDtoChart(itemSet);
                cyberixDatasource = new JRBeanCollectionDataSource(reportElementData);
                reportParams.put(getTemplateDataSet(), cyberixDatasource);
                ReportUtils.setLocalizedParameters(reportParams, locale);
                readyReports.add(JasperFillManager.fillReport(reportChart, reportParams, new JREmptyDataSource()));
            } catch (Exception e) {

                // A failure in either chart page records one chart error, and a pie page that was
                // already added stays in readyReports.
                String message = ReportUtils.getLocalizedMessage(ReportError.REPORT_GENERATION_ERROR_CHART.getErrorKey(), locale);
                getLogger().error(message, e);
                errorList.add(message);
            }
        }

        if (mode.getRight()) {
            try {
                getLogger().info("[Report] create table page");
                List<? extends ReportDto> reportElementData = fillReportDtoTable(itemSet);
                JRBeanCollectionDataSource cyberixDatasource = new JRBeanCollectionDataSource(reportElementData);
                JasperReport reportTable = getCompiledReport(getTablePathTemplate() + jrxmlFileName + "_TABLE.jrxml");
                reportParams.put(getTemplateDataSet(), cyberixDatasource);
                ReportUtils.setLocalizedParameters(reportParams, locale);
                readyReports.add(JasperFillManager.fillReport(reportTable, reportParams, new JREmptyDataSource()));
            } catch (Exception e) {
                // Table failures are recorded the same way and do not remove chart pages already
                // built.
                String message = ReportUtils.getLocalizedMessage(ReportError.REPORT_GENERATION_ERROR_TABLE.getErrorKey(), locale);
                getLogger().error(message, e);
                errorList.add(message);
            }
        }
        // Page errors are reported, but whatever pages were built are still returned.
        if (!errorList.isEmpty()) {
            errorMap.put(localizedHandlerName, errorList);
        }
        return CompletableFuture.completedFuture(readyReports);
    }

    /**
     * Основная обработка сэтов Authentication methods
     *
     * @param response - ответ NBI со статистикой методов аутентификации
     * @return - обработанный и упорядоченный по времени сет authTableDto
     */
    private Set<AuthTableDto> getSetEapItem(NbiCodeAuthMethodsStatisticsResponse response) {
        // The set is ordered by slot time. TreeSet treats equal times as duplicates, so a later
        // array in the same second as an earlier one is dropped.
        Set<AuthTableDto> result = new TreeSet<>(Comparator.comparing(AuthTableDto::getTime));
        if (response == null) {
            return result;
        }
        response.getResponse().getItem().forEach(array -> {
            AuthTableDto item = new AuthTableDto();
            // NBI time is in milliseconds and is cut to whole seconds: 90500 ms becomes 90 s.
            item.setTime(Instant.ofEpochSecond(array.getTime().longValue() / 1000));
            List<NbiRadiusItemGraphSingle> counts = array.getItem().getItem();
            counts.forEach(graphItem -> {
                // Each named count is passed to AuthMethods.apply together with the slot dto, with
                // its value truncated to int.
                AuthMethods.apply(item, graphItem.getName(), graphItem.getValue().intValue());
            });
            result.add(item);
        });
        return result;
    }

    /**
     * Builds one pie sector for each main method whose total over all slots is positive; methods
     * with a zero total get no sector.
     */
    private List<ReportDto> fillReportPieDtoChart(Set<AuthTableDto> itemSet, double totalSum) {
        List<ReportDto> result = new ArrayList<>();

        EnumSet<AuthMethods> legendItems = AuthMethods.getMainMethods();
        for (AuthMethods authMethods : legendItems) {
            long sum = itemSet.stream().mapToLong(authMethods::getValue).sum();
            if (sum > 0) {
                // sum is a long, so 100 * sum is computed as an integer before it is divided by
                // the double total: sum 25 and total 200 give 12.5, formatted as 12.50.
                String sectorPercentage = String.format("%.2f", 100 * sum / totalSum);
                // The legend reads count, percentage and method key, for example 25 (12.50%) -
                // key; the second parameter holds the bare percentage string.
                String legend = String.format("%d (%s%%) - %s", sum, sectorPercentage, authMethods.getKey());
                result.add(new CommonTwoParametersDto(legend, sectorPercentage));
            }
        }
        return result;
    }

    /**
     * Produces eight bar rows for each slot, one per method, zero counts included, in the slot
     * order of the TreeSet.
     */
    private List<ReportDto> fillReportBarDtoChart(Set<AuthTableDto> itemSet) {

        List<ReportDto> result = new ArrayList<>();

        for (AuthTableDto item : itemSet) {
            // dateFormat is inherited. The instant is shifted to the system default zone before
            // formatting, so the labels depend on the server zone.
            String dateString = dateFormat.format(item.getTime().atZone(ZoneId.systemDefault()).toLocalDateTime());

            result.add(new BarChartDtoInt(dateString, item.getNone(), AuthMethods.none.getKey()));
            result.add(new BarChartDtoInt(dateString, item.getPeap(), AuthMethods.peap.getKey()));
            result.add(new BarChartDtoInt(dateString, item.getTls(), AuthMethods.tls.getKey()));
            result.add(new BarChartDtoInt(dateString, item.getTtls(), AuthMethods.ttls.getKey()));
            result.add(new BarChartDtoInt(dateString, item.getPwd(), AuthMethods.pwd.getKey()));
            result.add(new BarChartDtoInt(dateString, item.getSim(), AuthMethods.sim.getKey()));
            result.add(new BarChartDtoInt(dateString, item.getAka(), AuthMethods.aka.getKey()));
            result.add(new BarChartDtoInt(dateString, item.getAkaPrime(), AuthMethods.akaPrime.getKey()));
        }
        return result;
    }

    /**
     * Copies each slot into a new AuthTableDto whose time is the formatted string, keeping the
     * eight counts and the time order.
     */
    private List<? extends ReportDto> fillReportDtoTable(Set<AuthTableDto> itemSet) {
        return itemSet.stream()
                .map(
                        item -> new AuthTableDto(dateFormat.format(item.getTime().atZone(ZoneId.systemDefault()).toLocalDateTime()),
                                item.getNone(),
                                item.getPeap(),
                                item.getTls(),
                                item.getTtls(),
                                item.getPwd(),
                                item.getSim(),
                                item.getAka(),
                                item.getAkaPrime()))
                .toList();
    }

}
