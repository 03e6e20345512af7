/*
 * Builds the MES/ESR device statistics section of a full report as a list of filled JasperReports
 * prints. createReport fetches device statistics for the requested period and step through
 * getStatistics. It then builds an optional general table of all returned devices, followed by a
 * chart and/or table per device for each metric series that device reports. The left flag of mode
 * enables charts and the right flag enables tables. Failures at any stage are stored as localized
 * messages in the shared error map under the handler's localized name: a failed fetch yields no
 * prints at all, while a failed fill drops only that one print.
 */
package org.cyberix.softwlc.executor.fullreport.charts;

import com.sun.xml.ws.client.ClientTransportException;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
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
import org.cyberix.radius.nbi.object.ems.xml.retrievemesandesrstatisticresponse.xsd.MesEsrDeviceItem;
import org.cyberix.radius.nbi.object.ems.xml.retrievemesandesrstatisticresponse.xsd.RetrieveMesAndEsrStatisticResponse;
import org.cyberix.radius.nbi.object.ems.xml.retrievemesandesrstatisticresponse.xsd.RrdTask;
import org.cyberix.radius.nbi.object.ems.xml.retrievemesandesrstatisticresponse.xsd.RrdUnit;
import org.cyberix.radius.nbi.object.response.xsd.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.xsd.NbiResponse;
import org.cyberix.softwlc.executor.fullreport.ReportUtils;
import org.cyberix.softwlc.executor.fullreport.RrdTaskEnum;
import org.cyberix.softwlc.executor.fullreport.dto.CommonTwoParametersDto;
import org.cyberix.softwlc.executor.fullreport.dto.MesEsrBarChartDto;
import org.cyberix.softwlc.executor.fullreport.dto.MesEsrTableDto;
import org.cyberix.softwlc.executor.fullreport.dto.ReportDto;
import org.cyberix.softwlc.executor.fullreport.enums.ReportError;
import org.cyberix.softwlc.executor.fullreport.enums.TrafficUnit;
import org.cyberix.softwlc.executor.misc.Const;
import org.cyberix.softwlc.executor.misc.ReportCheckbox;
import org.cyberix.softwlc.executor.services.NbiClient;
import org.cyberix.softwlc.executor.services.executor.report_interfaces.DefaultReportCreator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Registered as a Spring bean under the name MES_ESR_STAT; the fields declared here are all
 * constants, so per-request data lives only in locals of the methods below.
 */
@Component("MES_ESR_STAT")
public class MesEsrStatChart extends DefaultReportCreator {
    /**
     * Parameter-map keys for JasperFillManager: every fill puts its bean data source under
     * mesEsrDataSet, chart and table fills also set title and deviceName, and only chart fills set
     * yAxisLabel.
     */
    private static final String mesEsrDataSet = "mesEsrDataSet";
    private static final String deviceNameParam = "deviceName";
    private static final String reportTitleParam = "title";
    private static final String yAxisLabelParam = "yAxisLabel";

    //legend keys
    private static final String freeRamChartLegendLocaleKey = "chart.mes_esr_stat.free_ram.yAxisLabel";
    /**
     * Each legend key is localized twice: once into the legend of every bar DTO of its series in
     * fillReportRrdList, and once as the chart's yAxisLabel parameter.
     */
    private static final String softGreChartLegendLocaleKey = "chart.mes_esr_stat.soft_gre.yAxisLabel";
    private static final String subSoftGreChartLegendLocaleKey = "chart.mes_esr_stat.sub_soft_gre.yAxisLabel";
    private static final String bridgeChartLegendLocaleKey = "chart.mes_esr_stat.bridge.yAxisLabel";
    private static final String arpTableChartLegendLocaleKey = "chart.mes_esr_stat.arp_table.yAxisLabel";
    private static final String cpuTempChartLegendLocaleKey = "chart.mes_esr_stat.cpu_temperature.yAxisLabel";
    private static final String cpuLoadChartLegendLocaleKey = "chart.mes_esr_stat.cpu_load.yAxisLabel";

    //title keys
    private static final String freeRamChartTitleLocaleKey = "chart.mes_esr_stat.title.freeRam";
    /**
     * Title keys are localized and then passed to String.format with the device name as the only
     * argument, so a %s in the localized text receives that name.
     */
    private static final String softGreChartTitleLocaleKey = "chart.mes_esr_stat.title.softGre";
    private static final String subSoftGreChartTitleLocaleKey = "chart.mes_esr_stat.title.subSoftGre";
    private static final String bridgeChartTitleLocaleKey = "chart.mes_esr_stat.title.bridge";
    private static final String arpTableChartTitleLocaleKey = "chart.mes_esr_stat.title.arpTable";
    private static final String cpuTempChartTitleLocaleKey = "chart.mes_esr_stat.title.cpuTemperature";
    private static final String cpuLoadChartTitleLocaleKey = "chart.mes_esr_stat.title.cpuLoad";

    private static final Logger logger = LoggerFactory.getLogger(MesEsrStatChart.class);

    @Override
    public String getTemplateDataSet() {
        return "";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /**
     * Builds the request parameters from the START_DATE and END_DATE request entries via the
     * inherited prepareBaseParams; a missing entry is passed on as null. getStatistics later reads
     * the first two resulting parameters back as start and end.
     */
    @Override
    public NbiParameterArray prepareParams(Map<String, String> fullReportParams) {
        return prepareBaseParams(fullReportParams.get("START_DATE"),
                fullReportParams.get("END_DATE"));
    }

    /**Get statistics for MES/ESR list
     *
     * @param fullReportParams full set of parameters request from frontend
     * @param nbiClient Radius Nbi Client
     * @param nbiParameterArray parameters for statistics request
     * @return NbiResponse of MES/ESR list
     */
    @Override
    protected NbiResponse getStatistics(Map<String, String> fullReportParams,
                                        RadiusNbiClient nbiClient,  NbiParameterArray nbiParameterArray) {
        RetrieveMesAndEsrStatisticResponse response;
        try {
            String domainWithDot = fullReportParams.get("domain");
            // Treats the first parameter as the start time and the second as the end time, both
            // parsed with the inherited dateFormat; text that does not parse raises
            // DateTimeParseException, handled below.
            LocalDateTime startTime = LocalDateTime.from(dateFormat.parse(nbiParameterArray.getParameter().get(0).getValue()));
            LocalDateTime endTime = LocalDateTime.from(dateFormat.parse(nbiParameterArray.getParameter().get(1).getValue()));
            // The step entry is parsed with Integer.parseInt, so a missing or non-numeric value
            // throws NumberFormatException, which is not caught here and reaches the
            // RuntimeException handler in createReport.
            response = nbiClient.getPort().retrieveMesAndEsrStatistic(
                    domainWithDot,
                    ReportUtils.toXMLGregorianCalendar(startTime),
                    ReportUtils.toXMLGregorianCalendar(endTime),
                    Integer.parseInt(fullReportParams.get("step")),
                    nbiParameterArray);
        } catch (DateTimeParseException e) {
            // Wrapping in RuntimeException lets createReport record the failure through its
            // generic handler; the wrapper's message is built from the parse exception.
            logger.error("Failed to parse dates while retrieving MES/ESR statistics", e);
            throw new RuntimeException(e);
        }
        // Only a response that passes the inherited checkResponse reaches createReport, which
        // casts it back to RetrieveMesAndEsrStatisticResponse.
        checkResponse(response, "Error retrieving MES/ESR list info");
        return response;
    }

    @Override
    public CompletableFuture<List<JasperPrint>> createReport(Map<String, String> fullReportParams,
                                                             NbiClient nbiClient,
                                                             String jrxmlFileName,
                                                             MutablePair<Boolean, Boolean> mode,
                                                             ConcurrentHashMap<String, List<String>> errorMap) {
        // This locale drives every localized title, axis label, unit, suffix and error message
        // produced below.
        Locale locale = StringUtils.parseLocale(fullReportParams.get("language"));
        NbiParameterArray nbiParameterArray = prepareParams(fullReportParams);
        // The handler name is the key under which this creator's errors are stored in errorMap,
        // localized from the checkbox key that matches the jrxml file name.
        String localizedHandlerName = ReportUtils.getLocalizedMessage(ReportCheckbox.getKeyByName(jrxmlFileName), locale);
        // Collects every failure message of this call; it is also passed into the sub-report
        // builders so their fill errors land in the same list.
        List<String> errorList = new ArrayList<>();
        List<MesEsrDeviceItem> mesEsrDeviceItemList = new ArrayList<>();
        try {
            RadiusNbiClient nbi = nbiClient.getNbiClient();
            NbiResponse response = getStatistics(fullReportParams, nbi, nbiParameterArray);
            // The cast holds because getStatistics returns the RetrieveMesAndEsrStatisticResponse
            // it received from the port.
            mesEsrDeviceItemList = ((RetrieveMesAndEsrStatisticResponse)response).getMesEsrDeviceItemsArray().getMesEsrDeviceItems();
        } catch (ClientTransportException cte) {
            // A 504 gateway response is recorded as a timeout error. Any other transport failure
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
            // ClientTransportException is a subclass of WebServiceException and is caught first;
            // any other web service failure is reported with the localized incorrect-NBI-version
            // message, and its exception text is not logged.
            String errorMessage = ReportUtils.getLocalizedMessage(ReportError.NBI_INCORRECT_VERSION_MSG.getErrorKey(), locale);
            getLogger().error(errorMessage);
            errorList.add(errorMessage);
        } catch (RuntimeException re) {
            // Last handler for runtime failures, including the wrapped date parse error and a bad
            // step value from getStatistics; the exception's own message is recorded.
            String errorMessage = re.getLocalizedMessage();
            getLogger().error(errorMessage);
            errorList.add(errorMessage);
        }
        // A failed fetch ends the call here: errors are published under the handler name and a
        // completed future of an empty list is returned, so no partial sections are built.
        if (!errorList.isEmpty()) {
            errorMap.put(localizedHandlerName, errorList);
            return CompletableFuture.completedFuture(List.of());
        }
        List<ReportDto> mesEsrGeneralDataList = new ArrayList<>();
        List<JasperPrint> readyReports = new ArrayList<>();
        for (MesEsrDeviceItem item : mesEsrDeviceItemList) {
            String fwVersion = (item.getFwVersion().equals("-1.0.0.0")) ? "" : item.getFwVersion();
            String deviceName = (fwVersion.equals("")) ? item.getName() + ReportUtils.getLocalizedMessage("table.mes_esr_general_stat.unavailable", locale) : item.getName();
            mesEsrGeneralDataList.add(new MesEsrTableDto(
                    deviceName,
                    item.getDomain(),
                    item.getMac(),
                    item.getIpAddress(),
                    item.getSerialNumber(),
                    fwVersion));
        }
        // The general table is built only in table mode and only when at least one device came
        // back; with no devices the loop below also does nothing, so an empty list is returned.
        if (mode.getRight() && !mesEsrGeneralDataList.isEmpty()) {
            JRBeanCollectionDataSource mesEsrGeneralDataSource = new JRBeanCollectionDataSource(mesEsrGeneralDataList);
            Map<String, Object> mesEsrGeneralReportParams = new HashMap<>();
            mesEsrGeneralReportParams.put(mesEsrDataSet, mesEsrGeneralDataSource);
            ReportUtils.setLocalizedParameters(mesEsrGeneralReportParams, locale);
            try {
                // Templates are found by appending _GENERAL_TABLE, _CHART or _TABLE to the jrxml
                // base name under the inherited table or chart path prefix, so all metrics share
                // one chart template and one table template and differ only in parameters.
                JasperReport mesEsrGeneralReportTable = getCompiledReport(
                        getTablePathTemplate() + jrxmlFileName + "_GENERAL_TABLE.jrxml"
                );
                // The list is still empty here, so the general table ends up first in the output.
                // The rows reach the template through the mesEsrDataSet parameter, while the main
                // report is filled from JREmptyDataSource, which supplies a single empty record.
                readyReports.add(0, JasperFillManager.fillReport(
                        mesEsrGeneralReportTable,
                        mesEsrGeneralReportParams,
                        new JREmptyDataSource()));
            } catch (Exception e) {
                // A failed general table is recorded but does not stop the per-device charts and
                // tables.
                String message = ReportUtils.getLocalizedMessage(ReportError.REPORT_GENERATION_ERROR_TABLE.getErrorKey(), locale);
                getLogger().error(message, e);
                errorList.add(message);
            }
        }

        // DateTimeFormatter pattern applied to every point's date label in convertTimeToString.
        String dateFormatString = fullReportParams.get("axis_date_format");
        // One list per metric, reused across devices: each is cleared at the start of a device's
        // iteration so a device's sections never include another device's points. Clearing does
        // not affect earlier prints, because the sub-report builders fill from newly built lists
        // and not from these.
        List<ReportDto> esrFreeRamDataList = new ArrayList<>();
        List<ReportDto> softGreDataList = new ArrayList<>();
        List<ReportDto> subSoftGreDataList = new ArrayList<>();
        List<ReportDto> bridgeDataList = new ArrayList<>();
        List<ReportDto> arpTableDataList = new ArrayList<>();
        List<ReportDto> cpuTempDataList = new ArrayList<>();
        List<ReportDto> cpuLoadDataList = new ArrayList<>();
        for (MesEsrDeviceItem item : mesEsrDeviceItemList) {
            esrFreeRamDataList.clear();
            softGreDataList.clear();
            subSoftGreDataList.clear();
            bridgeDataList.clear();
            arpTableDataList.clear();
            cpuTempDataList.clear();
            cpuLoadDataList.clear();
            String itemName = item.getName();
            List<RrdTask> rrdTasks = item.getRrdTaskArray().getRrdTasks();
            for (RrdTask task : rrdTasks) {
                // Every task of a device is routed by name into its metric's list; enum values
                // with no case here add nothing, and two tasks of the same kind append into one
                // list and so share one chart.
                switch (RrdTaskEnum.getByName(task.getTaskName())) {
                    case FREE_RAM -> {
                        // Free RAM is the only series passed needRound = true and thus converted
                        // from KB to GB; every other series keeps its raw values.
                        fillReportRrdList(task, dateFormatString, esrFreeRamDataList, itemName,
                                true, ReportUtils.getLocalizedMessage(freeRamChartLegendLocaleKey, locale));
                    }
                    case SOFT_GRE -> {
                        fillReportRrdList(task, dateFormatString, softGreDataList, itemName,
                                false, ReportUtils.getLocalizedMessage(softGreChartLegendLocaleKey, locale));
                    }
                    case SUB_SOFT_GRE -> {
                        fillReportRrdList(task, dateFormatString, subSoftGreDataList, itemName,
                                false, ReportUtils.getLocalizedMessage(subSoftGreChartLegendLocaleKey, locale));
                    }
                    case BRIDGE -> {
                        fillReportRrdList(task, dateFormatString, bridgeDataList, itemName,
                                false, ReportUtils.getLocalizedMessage(bridgeChartLegendLocaleKey, locale));
                    }
                    case ARP_TABLE -> {
                        fillReportRrdList(task, dateFormatString, arpTableDataList, itemName,
                                false, ReportUtils.getLocalizedMessage(arpTableChartLegendLocaleKey, locale));
                    }
                    case CPU_TEMPERATURE -> {
                        fillReportRrdList(task, dateFormatString, cpuTempDataList, itemName,
                                false, ReportUtils.getLocalizedMessage(cpuTempChartLegendLocaleKey, locale));
                    }
                    case CPU_LOAD -> {
                        fillReportRrdList(task, dateFormatString, cpuLoadDataList, itemName,
                                false, ReportUtils.getLocalizedMessage(cpuLoadChartLegendLocaleKey, locale));
                    }
                }
            }
            // Sections are emitted per device in a fixed order: free RAM, soft GRE, sub soft GRE,
            // bridge, ARP table, CPU temperature, CPU load. Each is skipped when its list is
            // empty, and within a section the chart comes before the table.
            if (!esrFreeRamDataList.isEmpty()) {
                readyReports.addAll(
                    createRamSubReport(esrFreeRamDataList, locale, jrxmlFileName, itemName,
                        mode, freeRamChartTitleLocaleKey,
                            freeRamChartLegendLocaleKey, errorList));
            }
            // Every non-RAM series goes through createSubReport, which differs from
            // createRamSubReport only in how table values are rendered.
            if (!softGreDataList.isEmpty()) {
                readyReports.addAll(
                    createSubReport(softGreDataList, locale, jrxmlFileName, itemName,
                        mode, softGreChartTitleLocaleKey,
                            softGreChartLegendLocaleKey, errorList));
            }
            if (!subSoftGreDataList.isEmpty()) {
                readyReports.addAll(
                    createSubReport(subSoftGreDataList, locale, jrxmlFileName, itemName,
                        mode, subSoftGreChartTitleLocaleKey,
                            subSoftGreChartLegendLocaleKey, errorList));
            }
            if (!bridgeDataList.isEmpty()) {
                readyReports.addAll(
                    createSubReport(bridgeDataList, locale, jrxmlFileName, itemName,
                        mode, bridgeChartTitleLocaleKey,
                            bridgeChartLegendLocaleKey, errorList));
            }
            if (!arpTableDataList.isEmpty()) {
                readyReports.addAll(
                    createSubReport(arpTableDataList, locale, jrxmlFileName, itemName,
                        mode, arpTableChartTitleLocaleKey,
                            arpTableChartLegendLocaleKey, errorList));
            }
            if (!cpuTempDataList.isEmpty()) {
                readyReports.addAll(
                    createSubReport(cpuTempDataList, locale, jrxmlFileName, itemName,
                        mode, cpuTempChartTitleLocaleKey,
                            cpuTempChartLegendLocaleKey, errorList));
            }
            if (!cpuLoadDataList.isEmpty()) {
                readyReports.addAll(
                    createSubReport(cpuLoadDataList, locale, jrxmlFileName, itemName,
                        mode, cpuLoadChartTitleLocaleKey,
                            cpuLoadChartLegendLocaleKey, errorList));
            }
        }
        // Errors from individual fills are published here while the prints that did succeed are
        // still returned, so callers can receive both partial output and messages.
        if (!errorList.isEmpty()) {
            errorMap.put(localizedHandlerName, errorList);
        }
        // All work runs on the calling thread; the returned future is already complete.
        return CompletableFuture.completedFuture(readyReports);
    }

    //Method for parsing RrdTask
    private void fillReportRrdList(RrdTask task, String dateFormatString,
                                   List<ReportDto> dataList, String itemName,
                                   boolean needRound, String localizedMessage) {
        List< RrdUnit > rrdUnitList = task.getTaskRrdDataArray().getRrdUnits();
        // A task without units contributes no rows, which can leave its metric list empty and
        // suppress that whole section.
        if (rrdUnitList != null) {
            for (RrdUnit rrdUnit : rrdUnitList) {
                String dateStr = convertTimeToString(rrdUnit.getTime(), dateFormatString);
                Double rrdValue = rrdUnit.getValue();
                double value;
                // The undefined marker is kept as is rather than divided; later builders test the
                // stored int value against Const.RRD_TASK_UNDEFINED_INT_VALUE to print n/a or plot
                // zero.
                if (Objects.equals(rrdValue, Const.RRD_TASK_UNDEFINED_DOUBLE_VALUE)) {
                    value = rrdValue;
                } else {
                    value = needRound ? roundAndConvertKbToGb(rrdValue) : rrdValue;
                }
                // The cast to int truncates toward zero, so fractions are dropped. Example:
                // 3,500,000 KB / 1048576 = 3.34, stored as 3; a CPU reading of 41.9 is stored as
                // 41.
                dataList.add(new MesEsrBarChartDto(itemName, dateStr, (int) value, localizedMessage));
            }
        }
    }

    //Formats a time in epoch seconds with the given pattern.
    private String convertTimeToString(Long time, String dateFormat) {
        // The pattern is the caller's axis_date_format; an invalid pattern makes
        // DateTimeFormatter.ofPattern throw IllegalArgumentException.
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(dateFormat);
        // Epoch seconds are scaled to milliseconds for Date, then converted in the JVM's default
        // time zone, so labels follow the server's zone. Example: time 60 becomes 60000 ms, one
        // minute past the epoch, shown in the server's local time.
        LocalDateTime date = new Date(time * 1000).toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDateTime();
        return dateFormatter.format(date);
    }

    //Method for converting RAM unit (KB to float GB)
    private double roundAndConvertKbToGb(double ramInKb) {
        // Divides by 1024 × 1024 and returns the fraction as is. Example: 2,097,152 KB gives 2.0,
        // and 1,572,864 KB gives 1.5, which the caller's int cast turns into 1.
        return ramInKb / 1048576; //1024*1024
    }

    //Convert MesEsrBarChartDto to CommonTwoParametersDto for RAM report data
    private List<ReportDto> convertRamChartToTableData(List<ReportDto> chartDataList, Locale locale) {
        // Builds the RAM table rows in the same order as the chart points: undefined points become
        // n/a, and every other value gets a space and the localized GB unit appended. Example:
        // data 3 becomes 3 followed by the localized GB text.
        return chartDataList.stream()
                .map(reportDto -> {
                    MesEsrBarChartDto mesEsrBarChartDto = (MesEsrBarChartDto) reportDto;
                    if (Objects.equals(mesEsrBarChartDto.getData(), Const.RRD_TASK_UNDEFINED_INT_VALUE)) {
                        return new CommonTwoParametersDto(mesEsrBarChartDto.getDate(), "n/a");
                    } else {
                        return new CommonTwoParametersDto(mesEsrBarChartDto.getDate(),
                                mesEsrBarChartDto.getData().toString() +
                                        " " + ReportUtils.getLocalizedMessage(TrafficUnit.GB.getKey(), locale));
                    }
                })
                .collect(Collectors.toList());
    }

    //Convert MesEsrBarChartDto to CommonTwoParametersDto for remaining (not RAM) report data
    private List<ReportDto> convertChartToTableData(List<ReportDto> chartDataList) {
        // Same mapping without a unit: undefined points become n/a, and other points become their
        // integer text, such as 41.
        return chartDataList.stream()
                .map(reportDto -> {
                    MesEsrBarChartDto mesEsrBarChartDto = (MesEsrBarChartDto) reportDto;
                    if (Objects.equals(mesEsrBarChartDto.getData(), Const.RRD_TASK_UNDEFINED_INT_VALUE)) {
                        return new CommonTwoParametersDto(mesEsrBarChartDto.getDate(), "n/a");
                    } else {
                        return new CommonTwoParametersDto(mesEsrBarChartDto.getDate(), mesEsrBarChartDto.getData().toString());
                    }
                }).collect(Collectors.toList());
    }

    //Method for creating common RAM report
    private List<JasperPrint> createRamSubReport (List<ReportDto> dataList, Locale locale, String jrxmlFileName, String deviceNameStr,
                                                  MutablePair<Boolean, Boolean> mode, String reportTitleLocaleKey,
                                                  String chartLegendLocaleKey, List<String> errorList) {
        List<JasperPrint> readyReports = new ArrayList<>();
        // dataList is never empty here because the caller checks isEmpty first; the first row's
        // device name equals itemName, since fillReportRrdList stamps every row with it.
        String devName = ((MesEsrBarChartDto)dataList.get(0)).getDeviceName();
        String chartTitle = String.format(ReportUtils.getLocalizedMessage(reportTitleLocaleKey, locale), devName);
        String label = ReportUtils.getLocalizedMessage(chartLegendLocaleKey, locale);
        Map<String, Object> reportParamsChart = new HashMap<>();
        // The chart gets a copy in which undefined points are 0, while the table below keeps the
        // marker so it can print n/a; building the copy leaves dataList untouched.
        reportParamsChart.put(mesEsrDataSet, new JRBeanCollectionDataSource(substituteUndefinedValuesByZero(dataList)));
        reportParamsChart.put(reportTitleParam, chartTitle);
        reportParamsChart.put(yAxisLabelParam, label);
        reportParamsChart.put(deviceNameParam, deviceNameStr);

        // Table rows carry only a date and a value text, so the table map gets no yAxisLabel.
        List<ReportDto> convertedData = convertRamChartToTableData(dataList, locale);
        Map<String, Object> reportParamsTable = new HashMap<>();
        reportParamsTable.put(mesEsrDataSet, new JRBeanCollectionDataSource(convertedData));
        reportParamsTable.put(reportTitleParam, chartTitle);
        reportParamsTable.put(deviceNameParam, deviceNameStr);

        ReportUtils.setLocalizedParameters(reportParamsChart, locale);
        ReportUtils.setLocalizedParameters(reportParamsTable, locale);
        // A chart failure is recorded and the table is still attempted, so the chart and the table
        // fail independently and either may be missing from the result.
        if (mode.getLeft()) {
            try {
                JasperReport reportChart = getCompiledReport(
                        getChartPathTemplate() + jrxmlFileName + "_CHART.jrxml");
                readyReports.add(JasperFillManager.fillReport(
                        reportChart,
                        reportParamsChart,
                        new JREmptyDataSource()));
            } catch (Exception e) {
                String message = ReportUtils.getLocalizedMessage(ReportError.REPORT_GENERATION_ERROR_CHART.getErrorKey(), locale);
                getLogger().error(message, e);
                errorList.add(message);
            }
        }
        if (mode.getRight()) {
            try {
                JasperReport reportTable = getCompiledReport(
                        getTablePathTemplate() + jrxmlFileName + "_TABLE.jrxml"
                );
                readyReports.add(JasperFillManager.fillReport(
                        reportTable,
                        reportParamsTable,
                        new JREmptyDataSource()));
            } catch (Exception e) {
                String message = ReportUtils.getLocalizedMessage(ReportError.REPORT_GENERATION_ERROR_TABLE.getErrorKey(), locale);
                getLogger().error(message, e);
                errorList.add(message);
            }
        }
        return readyReports;
    }

    //Method for creation remaining reports (not ram)
    private List<JasperPrint> createSubReport (List<ReportDto> dataList, Locale locale, String jrxmlFileName, String deviceNameStr,
                                               MutablePair<Boolean, Boolean> mode, String reportTitleLocaleKey,
                                               String chartLegendLocaleKey, List<String> errorList) {
        // Same steps as createRamSubReport, except that table values are plain integers without a
        // unit.
        String devName = ((MesEsrBarChartDto)dataList.get(0)).getDeviceName();
        String chartTitle = String.format(ReportUtils.getLocalizedMessage(reportTitleLocaleKey, locale), devName);
        String label = ReportUtils.getLocalizedMessage(chartLegendLocaleKey, locale);
        Map<String, Object> reportParamsChart = new HashMap<>();
        reportParamsChart.put(mesEsrDataSet, new JRBeanCollectionDataSource(substituteUndefinedValuesByZero(dataList)));
        reportParamsChart.put(reportTitleParam, chartTitle);
        reportParamsChart.put(yAxisLabelParam, label);
        reportParamsChart.put(deviceNameParam, deviceNameStr);

        List<ReportDto> convertedData = convertChartToTableData(dataList);
        Map<String, Object> reportParamsTable = new HashMap<>();
        reportParamsTable.put(mesEsrDataSet, new JRBeanCollectionDataSource(convertedData));
        reportParamsTable.put(reportTitleParam, chartTitle);
        reportParamsTable.put(deviceNameParam, deviceNameStr);

        ReportUtils.setLocalizedParameters(reportParamsChart, locale);
        ReportUtils.setLocalizedParameters(reportParamsTable, locale);

        List<JasperPrint> readyReports = new ArrayList<>();
        if (mode.getLeft()) {
            try {
                JasperReport reportChart = getCompiledReport(
                        getChartPathTemplate() + jrxmlFileName + "_CHART.jrxml");
                readyReports.add(JasperFillManager.fillReport(
                        reportChart,
                        reportParamsChart,
                        new JREmptyDataSource()));
            } catch (Exception e) {
                String message = ReportUtils.getLocalizedMessage(ReportError.REPORT_GENERATION_ERROR_CHART.getErrorKey(), locale);
                getLogger().error(message, e);
                errorList.add(message);
            }
        }
        if (mode.getRight()) {
            try {
                JasperReport reportTable = getCompiledReport(
                        getTablePathTemplate() + jrxmlFileName + "_TABLE.jrxml"
                );
                readyReports.add(JasperFillManager.fillReport(
                        reportTable,
                        reportParamsTable,
                        new JREmptyDataSource()));
            } catch (Exception e) {
                String message = ReportUtils.getLocalizedMessage(ReportError.REPORT_GENERATION_ERROR_TABLE.getErrorKey(), locale);
                getLogger().error(message, e);
                errorList.add(message);
            }
        }
        return readyReports;
    }

    //Substitute undefined values by int zero value.
    private List<ReportDto> substituteUndefinedValuesByZero(List<ReportDto> dataList) {
        // Builds a new list of new DTOs, so the caller's list, which also feeds the table
        // conversion, keeps its undefined markers.
        List<ReportDto> resultList = new ArrayList<>();
        for (ReportDto item : dataList) {
            MesEsrBarChartDto bar = (MesEsrBarChartDto) item;
            // Example: a point whose data equals the undefined int marker is plotted as 0, while a
            // value of 12 is copied as 12; device name, date and legend are carried over
            // unchanged.
            if (Objects.equals(bar.getData(), Const.RRD_TASK_UNDEFINED_INT_VALUE)) {
                resultList.add(new MesEsrBarChartDto(bar.getDeviceName(), bar.getDate(), 0, bar.getLegend()));
            } else {
                resultList.add(new MesEsrBarChartDto(bar.getDeviceName(), bar.getDate(), bar.getData(), bar.getLegend()));
            }
        }
        return resultList;
    }
}
