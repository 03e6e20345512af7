/*
 * Builds the device-type report as a pie chart page and/or a table page, using the
 * PieReportCreator base for parameters, statistics and addToPieMap. createReport takes the device
 * counts from addToPieMap along with the running total it returns. The chart rows carry a legend
 * with count, percentage and localized device name, sorted by share. The table rows pair the
 * localized name with the count. Errors and empty data are recorded in errorMap under the
 * localized handler name, as in the other chart creators.
 */
package org.cyberix.softwlc.executor.fullreport.charts;

import com.sun.xml.ws.client.ClientTransportException;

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
import org.cyberix.radius.nbi.object.response.xsd.NbiParameterArray;
import org.cyberix.softwlc.executor.fullreport.ReportUtils;
import org.cyberix.softwlc.executor.fullreport.dto.CommonTwoParametersDto;
import org.cyberix.softwlc.executor.fullreport.dto.ReportDto;
import org.cyberix.softwlc.executor.fullreport.enums.DeviceType;
import org.cyberix.softwlc.executor.fullreport.enums.ReportError;
import org.cyberix.softwlc.executor.misc.ReportCheckbox;
import org.cyberix.softwlc.executor.services.NbiClient;
import org.cyberix.softwlc.executor.services.executor.report_interfaces.PieReportCreator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Hotspot devices types chart.
 */
@Component("TYPE_DEVICES_STAT")
public class HsTypeDeviceStatChart extends PieReportCreator {
    /**
     * Action name that the base class supplies to the NBI through getNbiAction.
     */
    private static final String nbiAction = "TOTAL_UPDATED_USERS_BY_DEV_TYPE";
    /**
     * Parameter name under which each page's bean data source is passed to the template.
     */
    private static final String templateDataSet  = "devicesTypeDataSet";
    private static final Logger logger = LoggerFactory.getLogger(HsTypeDeviceStatChart.class);

    @Override
    public String getNbiAction() {
        return nbiAction;
    }

    /**
     * This two-argument override returns an empty list. createReport calls the three-argument
     * overload below instead.
     */
    @Override
    protected List<ReportDto> fillReportDtoListChart(Map<String, Double> map, double sum) {
        return List.of();
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public String getTemplateDataSet() {
        return templateDataSet;
    }

    /**
     * Each row's second value is the sector percentage, and its first is the legend text. For
     * value 30 and totalSum 120, the percentage is "25.00" and the legend is "30 (25.00%) - "
     * followed by the localized device name.
     */
    public List<? extends ReportDto> fillReportDtoListChart(Map<String, Double> preparedReportParams, double totalSum, Locale locale) {
        List<CommonTwoParametersDto> result = new ArrayList<>();
        for (String itemLabel : preparedReportParams.keySet()) {
            Double value = preparedReportParams.get(itemLabel);
            // String.format uses Locale.ROOT, so the decimal separator is always a dot and
            // Double.parseDouble can read the value back in the sort.
            String sectorPercentage = String.format(Locale.ROOT, "%.2f", value * 100 / totalSum);
            String legend = String.format("%d (%s%%) - %s",
                    value.intValue(),
                    sectorPercentage,
                    ReportUtils.getLocalizedMessage(DeviceType.getLocaleKeyByOrderKey(itemLabel), locale));
            result.add(new CommonTwoParametersDto(legend, sectorPercentage));
        }
        // Rows are sorted by percentage, largest first. Sorting is stable, so ties keep the
        // HashMap key order.
        return result.stream()
                .sorted(Comparator.comparing(item -> Double.parseDouble(item.getSecondParameter()), Comparator.reverseOrder()))
                .toList();
    }

    /**
     * Rows follow the HashMap's key order, unsorted. Each count is truncated to an int, so 4.7
     * shows as "4".
     */
    @Override
    public List<ReportDto> fillReportDtoListTable(Map<String, Double> preparedReportParams, Locale locale) {
        List<ReportDto> result = new ArrayList<>();
        for (String itemLabel : preparedReportParams.keySet()) {
            result.add(new CommonTwoParametersDto(ReportUtils.getLocalizedMessage(DeviceType.getLocaleKeyByOrderKey(itemLabel), locale),
                    String.valueOf(preparedReportParams.get(itemLabel).intValue())));
        }
        return result;
    }

    /**
     * Follows the same flow as the auth-type chart. Fetch errors, or data that is empty or all
     * zero, return an empty list with an errorMap entry. Otherwise the chart and/or table pages
     * are filled per mode's flags, and a failure on one page does not stop the other.
     */
    @Override
    @Async
    public CompletableFuture<List<JasperPrint>> createReport(Map<String, String> fullReportParams, NbiClient nbiClient, String jrxmlFileName, MutablePair<Boolean, Boolean> mode, ConcurrentHashMap<String, List<String>> errorMap) {
        getLogger().info("[Report] Start handler");
        NbiParameterArray nbiParameterArray = prepareParams(fullReportParams);
        Map<String, Double> preparedReportParams = new HashMap<>();
        List<String> errorList = new ArrayList<>();
        // Starts at zero. addToPieMap receives it and returns the updated total, which becomes the
        // divisor for the chart percentages.
        double totalSum = 0.0;
        prepareParams(fullReportParams);
        Locale locale = StringUtils.parseLocale(fullReportParams.get("language"));
        try {
            RadiusNbiClient nbi = nbiClient.getNbiClient();
            getLogger().info("[Report] get data from nbi");
            totalSum = addToPieMap(getStatistics(fullReportParams, nbi, nbiParameterArray), preparedReportParams, totalSum);
        } catch (ClientTransportException cte) {
            // A 504 gateway reply is recorded as a timeout. Other transport failures are recorded
            // with their own message.
            String cteMessage = cte.getMessage();
            // The message may be null, so it is checked before the 504 test.
            if (cteMessage != null && cteMessage.contains("504: Gateway")) {
                String errorMessage
                        = ReportUtils.getLocalizedMessage(ReportError.TIMEOUT_EXCEPTION_MSG.getErrorKey(), locale);
                getLogger().error(errorMessage);
                errorList.add(errorMessage);
            } else {
                // Falls back to toString when the exception has no message, so the recorded error
                // is never null.
                String errorMessage = cte.getLocalizedMessage() != null ? cte.getLocalizedMessage() : cte.toString();
                getLogger().error(errorMessage);
                errorList.add(errorMessage);
            }
        } catch (WebServiceException se){
            // Must stay after the ClientTransportException catch, which is a subtype of
            // WebServiceException.
            String errorMessage
                    = ReportUtils.getLocalizedMessage(ReportError.NBI_INCORRECT_VERSION_MSG.getErrorKey(), locale);
            getLogger().error(errorMessage);
            errorList.add(errorMessage);
        } catch (RuntimeException re) {
            String errorMessage = re.getLocalizedMessage();
            getLogger().error(errorMessage);
            errorList.add(errorMessage);
        }

        String localizedHandlerName
                = ReportUtils.getLocalizedMessage(ReportCheckbox.getKeyByName(jrxmlFileName), locale);
        if (!errorList.isEmpty()) {
            errorMap.put(localizedHandlerName, errorList);
            return CompletableFuture.completedFuture(List.of());
        }

        getLogger().info("[Report] get data from nbi");
        // Values that are all exactly 0.0 count as no data and produce the EMPTY_DATASET message.
        boolean isZeroData = true;
        for (Map.Entry<String, Double> entry : preparedReportParams.entrySet()) {
            if (!entry.getValue().equals(0.0)) {
                isZeroData = false;
                break;
            }
        }

        if (!preparedReportParams.isEmpty() && !isZeroData) {
            List<JasperPrint> readyReports = new ArrayList<>();
            // One parameter map is shared by both pages. The table step replaces the data set
            // entry the chart step put there.
            Map<String, Object> reportParams = new HashMap<>();
            if (mode.getLeft()) {
                try {
                    getLogger().info("[Report] create chart page");
                    JasperReport reportChart = getCompiledReport(getChartPathTemplate() + jrxmlFileName + "_CHART.jrxml");
                    // Uses the three-argument overload, which needs totalSum to compute the
                    // percentages.
                    List<? extends ReportDto> reportElementData = fillReportDtoListChart(preparedReportParams, totalSum, locale);
                    JRBeanCollectionDataSource cyberixDatasource = new JRBeanCollectionDataSource(reportElementData);
                    reportParams.put(getTemplateDataSet(), cyberixDatasource);
                    ReportUtils.setLocalizedParameters(reportParams, StringUtils.parseLocale(fullReportParams.get("language")));
                    // The main report gets JREmptyDataSource, and the rows arrive only through the
                    // data set parameter.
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
                    List<? extends ReportDto> reportElementData = new ArrayList<>(fillReportDtoListTable(preparedReportParams, locale));
                    JRBeanCollectionDataSource cyberixDatasource = new JRBeanCollectionDataSource(reportElementData);
                    reportParams.put(getTemplateDataSet(), cyberixDatasource);
                    ReportUtils.setLocalizedParameters(reportParams, StringUtils.parseLocale(fullReportParams.get("language")));
                    readyReports.add(JasperFillManager.fillReport(reportTable, reportParams, new JREmptyDataSource()));
                } catch (Exception e) {
                    String message = ReportUtils.getLocalizedMessage(ReportError.REPORT_GENERATION_ERROR_TABLE.getErrorKey(), locale);
                    getLogger().error(message, e);
                    errorList.add(message);
                }
            }
            // Pages that were filled are returned even if the other page failed.
            if (!errorList.isEmpty()) {
                errorMap.put(localizedHandlerName, errorList);
            }
            return CompletableFuture.completedFuture(readyReports);
        } else {
            // Reached when addToPieMap filled nothing or only zero values.
            String errorMessage = ReportUtils.getLocalizedMessage(ReportError.EMPTY_DATASET.getErrorKey(), locale);
            logger.error(errorMessage);
            errorList.add(errorMessage);
            errorMap.put(localizedHandlerName, errorList);
            return CompletableFuture.completedFuture(List.of());
        }
    }
}
