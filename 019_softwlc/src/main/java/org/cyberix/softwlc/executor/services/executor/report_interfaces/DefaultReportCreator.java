/*
 * Builds Jasper report pages from RADIUS NBI time statistics for subclasses that supply the
 * request parameters, the NBI call and the bean lists. createReport runs prepareParams, then
 * getStatistics and fillReportDtoList to get a map of formatted timestamps to values. It stops
 * with an error if that map is empty or all zero. Otherwise it compiles a chart template, a table
 * template or both, as the mode pair selects, gives each its bean data source through a report
 * parameter, and returns the filled pages. Failures in the NBI call and in page filling become
 * localized messages in the shared errorMap under the localized report name instead of being
 * thrown.
 */
package org.cyberix.softwlc.executor.services.executor.report_interfaces;

import com.sun.xml.ws.client.ClientTransportException;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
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
import org.cyberix.radius.nbi.object.response.xsd.NbiCodeRadiusTimeStatisticResponce;
import org.cyberix.radius.nbi.object.response.xsd.NbiParameter;
import org.cyberix.radius.nbi.object.response.xsd.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.xsd.NbiRadiusStatisticItemArray;
import org.cyberix.radius.nbi.object.response.xsd.NbiResponse;
import org.cyberix.softwlc.executor.fullreport.ReportUtils;
import org.cyberix.softwlc.executor.fullreport.dto.ReportDto;
import org.cyberix.softwlc.executor.fullreport.enums.ReportError;
import org.cyberix.softwlc.executor.misc.ReportCheckbox;
import org.cyberix.softwlc.executor.services.NbiClient;
import org.springframework.scheduling.annotation.Async;
import org.springframework.util.StringUtils;

public abstract class DefaultReportCreator implements ReportCreator {

    /**
     * One pattern serves for parsing START_DATE and END_DATE, for the from and to NBI parameters,
     * and for the timestamp keys of the statistics map.
     */
    public static DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Matched as a substring of a transport error message; other transport errors are reported
     * with their own message.
     */
    public static final String gatewayError = "504: Gateway";

    /**
     * Classpath folder for chart templates; createReport appends the report file name and
     * FILE_CHART to it.
     */
    private static final String pathToChartTemplates = "/full_report_templates/charts/";

    private static final String pathToTableTemplates = "/full_report_templates/tables/";

    /**
     * Suffix that turns a report name X into the chart template X_CHART.jrxml; FILE_TABLE does the
     * same for the table template.
     */
    public static final String FILE_CHART = "_CHART.jrxml";

    public static final String FILE_TABLE = "_TABLE.jrxml";

    /**
     * Returns an empty path here, unlike the default in CustomReportCreator; chart and table pages
     * build their paths from getChartPathTemplate and getTablePathTemplate.
     */
    @Override
    public String getPathTemplate() {
        return "";
    }

    /**
     * createReport passes the locale_key request value as localeKey. The default empty list gives
     * a chart page with no bean rows unless a subclass overrides it.
     */
    protected List<? extends ReportDto> fillReportDtoListChart(Map<String, Double> preparedReportParams, Locale locale, String localeKey) {
        return Collections.emptyList();
    }

    /**
     * Default empty list for the locale-aware table overload; createReport in this class calls the
     * one-argument table overload.
     */
    protected List<? extends ReportDto> fillReportDtoListTable(Map<String, Double> preparedReportParams, Locale locale){
        return Collections.emptyList();
    }

    protected List<? extends ReportDto> fillReportDtoListChart(Map<String, Double> preparedReportParams) {
        return Collections.emptyList();
    }
    /**
     * Table rows for createReport; the default empty list gives a table page with no bean rows
     * unless a subclass overrides it.
     */
    protected List<? extends ReportDto> fillReportDtoListTable(Map<String, Double> preparedReportParams){
        return Collections.emptyList();
    }

    /**
     * Called before the try block in createReport, so an exception here, such as a bad date
     * period, propagates out of createReport instead of going to errorMap.
     */
    protected abstract NbiParameterArray prepareParams(Map<String, String> fullReportParams);

    /**
     * Runs inside the try block of createReport, so any RuntimeException it throws is recorded as
     * that exception's message.
     */
    protected abstract NbiResponse getStatistics(Map<String, String> fullReportParams,
                                                 RadiusNbiClient nbi,
                                                 NbiParameterArray nbiParamsArray);

    // Используется в создании репорта для формирования имени датасета
    protected abstract String getTemplateDataSet();

    /**
     * Works in two phases. In data collection any error ends the call with an empty list. In page
     * building a failed page is recorded while the other page is still built and returned. With
     * both mode flags false and valid data, the result is an empty list and no error is recorded.
     */
    @Async
    @Override
    public CompletableFuture<List<JasperPrint>> createReport(Map<String, String> fullReportParams,
                                                             NbiClient nbiClient,
                                                             String jrxmlFileName,
                                                             MutablePair<Boolean, Boolean> mode,
                                                             ConcurrentHashMap<String, List<String>> errorMap) {
        getLogger().info("[Report] Start handler");

        NbiParameterArray nbiParameterArray = prepareParams(fullReportParams);
        // map - for collect data from nbi response
        Map<String, Double> reportElementData = new HashMap<>();
        List<String> errorList = new ArrayList<>();
        // Locale for every localized message and template parameter, parsed from the language
        // entry.
        Locale locale = StringUtils.parseLocale(fullReportParams.get("language"));

        try {
            RadiusNbiClient nbi = nbiClient.getNbiClient();
            getLogger().info("[Report] get data from nbi");
            NbiResponse response = getStatistics(fullReportParams, nbi, nbiParameterArray);
            // fillReportDtoList casts the response, so a response of another type fails with
            // ClassCastException and is caught by the RuntimeException branch.
            reportElementData.putAll(fillReportDtoList(response));
        } catch (ClientTransportException cte) {
            // A transport error without the gateway text is reported with its own message.
            if (cte.getMessage() != null && cte.getMessage().contains(gatewayError)) {
                String errorMessage = ReportUtils.getLocalizedMessage(ReportError.TIMEOUT_EXCEPTION_MSG.getErrorKey(), locale);
                getLogger().error(errorMessage);
                errorList.add(errorMessage);
            } else {
                String errorMessage = cte.getLocalizedMessage() != null ? cte.getLocalizedMessage() : cte.toString();
                getLogger().error(errorMessage, cte);
                errorList.add(errorMessage);
            }

        } catch (WebServiceException se) {
            // Any other web-service failure is reported with the incorrect NBI version message,
            // whatever its actual cause.
            String errorMessage = ReportUtils.getLocalizedMessage(ReportError.NBI_INCORRECT_VERSION_MSG.getErrorKey(), locale);
            getLogger().error(errorMessage);
            errorList.add(errorMessage);

        } catch (RuntimeException re) {
            // Also receives the RuntimeException that checkResponse throws for a nonzero NBI code,
            // so the localized NBI error text becomes the recorded message.
            String errorMessage = re.getLocalizedMessage();
            getLogger().error(errorMessage);
            errorList.add(errorMessage);
        }

        // Key for this report's errors in errorMap, localized from the checkbox key that matches
        // jrxmlFileName.
        String localizedHandlerName = ReportUtils.getLocalizedMessage(ReportCheckbox.getKeyByName(jrxmlFileName), locale);

        // Any error from the data phase returns no pages at all.
        if (!errorList.isEmpty()) {
            errorMap.put(localizedHandlerName, errorList);
            return CompletableFuture.completedFuture(List.of());
        }

        // Data counts as empty only when every value equals 0.0. For example, {a=0.0, b=0.0} is
        // rejected, while {a=0.0, b=2.5} passes.
        boolean isZeroData = true;
        for (Map.Entry<String, Double> entry : reportElementData.entrySet()) {
            if(!entry.getValue().equals(0d)) {
                isZeroData = false;
                break;
            }
        }

        if (reportElementData.isEmpty() || isZeroData) {
            String errorMessage = ReportUtils.getLocalizedMessage(ReportError.EMPTY_DATASET.getErrorKey(), locale);
            getLogger().error(errorMessage);
            errorList.add(errorMessage);
            errorMap.put(localizedHandlerName, errorList);
            return CompletableFuture.completedFuture(List.of());
        }

        List<JasperPrint> readyReports = new ArrayList<>();
        // One parameter map serves both pages, so the table page overwrites the chart's data
        // source entry and sets the localized parameters again.
        Map<String, Object> reportParams = new HashMap<>();

        if (mode.getLeft()) {
            try {
                getLogger().info("[Report] create chart page");
                // The path is the chart folder plus jrxmlFileName plus FILE_CHART, so a name X
                // loads /full_report_templates/charts/X_CHART.jrxml from the classpath.
                JasperReport reportChart =
                        getCompiledReport(getChartPathTemplate() + jrxmlFileName + FILE_CHART);
                JRBeanCollectionDataSource cyberixDatasource =
                        new JRBeanCollectionDataSource(fillReportDtoListChart(reportElementData, locale, fullReportParams.get("locale_key")));
                reportParams.put(getTemplateDataSet(), cyberixDatasource);

                ReportUtils.setLocalizedParameters(reportParams, locale);

                // The template reads the beans from the dataset parameter. JREmptyDataSource only
                // gives the main report a single empty record to print.
                readyReports.add(JasperFillManager.fillReport(reportChart, reportParams, new JREmptyDataSource()));
            } catch (Exception e) {
                // A chart failure is logged with its stack trace and recorded, and does not stop
                // the table page.
                String message = ReportUtils.getLocalizedMessage(ReportError.REPORT_GENERATION_ERROR_CHART.getErrorKey(), locale);
                getLogger().error(message, e);
                errorList.add(message);
            }
        }
        if (mode.getRight()) {
            try {
                getLogger().info("[Report] create table page");
                JasperReport reportTable =
                        getCompiledReport(getTablePathTemplate() + jrxmlFileName + FILE_TABLE);

                JRBeanCollectionDataSource cyberixDatasource =
                        new JRBeanCollectionDataSource(fillReportDtoListTable(reportElementData));

                // Replaces the chart's data source under the same key in the shared map.
                reportParams.put(getTemplateDataSet(), cyberixDatasource);

                ReportUtils.setLocalizedParameters(reportParams, locale);

                readyReports.add(JasperFillManager.fillReport(reportTable, reportParams, new JREmptyDataSource()));
            } catch (Exception e) {
                String message = ReportUtils.getLocalizedMessage(ReportError.REPORT_GENERATION_ERROR_TABLE.getErrorKey(), locale);
                getLogger().error(message, e);
                errorList.add(message);
            }
        }

        // Pages that succeeded are still returned alongside any page-building errors.
        if (!errorList.isEmpty()) {
            errorMap.put(localizedHandlerName, errorList);
        }
        return CompletableFuture.completedFuture(readyReports);
    }

    /**
     * Reads each statistic item's time as epoch milliseconds and converts it to server-local
     * date-time. The formatted time becomes the key, and the value of the item's first nested
     * entry becomes the value. Items whose times format to the same second overwrite one another,
     * and an empty nested list makes get(0) throw IndexOutOfBoundsException.
     */
    public Map<String, Double> fillReportDtoList(NbiResponse response) {
        Map<String, Double> preparedReportParams = new HashMap<>();
        for (NbiRadiusStatisticItemArray item : ((NbiCodeRadiusTimeStatisticResponce) response).getResponse().getItem()) {
            LocalDateTime date =
                    new Date(item.getTime().longValue()).toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();

            preparedReportParams.put(dateFormat.format(date), item.getItem().getItem().get(0).getValue());
        }
        return preparedReportParams;
    }

    /**
     * Validates the period and snaps the start to a whole hour: minutes above 30 round up, the
     * rest round down, and seconds are dropped. The end is sent unchanged. For example, a start of
     * 10:45:20 becomes 11:00:00, and 10:30:59 becomes 10:00:00. from is added before to, and
     * PieReportCreator.getStatistics reads them back as index 0 and 1.
     */
    protected NbiParameterArray prepareBaseParams(String startDate, String endDate) {
        LocalDateTime start;
        LocalDateTime end;
        try {
            start = LocalDateTime.parse(startDate, dateFormat);
            end = LocalDateTime.parse(endDate, dateFormat);
            // Equal start and end are rejected too. This RuntimeException is not a
            // DateTimeParseException, so it passes the catch below unchanged.
            if (start.isAfter(end) || start.isEqual(end)) {
                getLogger().error("Incorrect start date or end date");
                throw new RuntimeException("Invalid date period");
            }
        } catch (DateTimeParseException e) {
            getLogger().error("Error parsing start date or end date", e);
            throw new RuntimeException(e);
        }

        if (start.getMinute() > 30) {
            start = start.plusHours(1L);
        }
        start = start.minusMinutes(start.getMinute()).minusSeconds(start.getSecond());
        LocalDateTime newStartDate  = start.atZone(ZoneId.systemDefault()).toLocalDateTime();

        NbiParameterArray result = new NbiParameterArray();
        List<NbiParameter> nbiParameters = result.getParameter();
        nbiParameters.add(createNbiParameter("from", dateFormat.format(newStartDate)));
        nbiParameters.add(createNbiParameter("to", dateFormat.format(end)));

        return result;
    }

    /**
     * Wraps any parse or conversion failure, including a null input, in an unchecked
     * RuntimeException.
     */
    protected LocalDateTime parseDate(String stringDate) {
        try {
            return LocalDateTime.from(dateFormat.parse(stringDate));
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    protected NbiParameter createNbiParameter(String name, String value) {
        NbiParameter parameter = new NbiParameter();
        parameter.setName(name);
        parameter.setValue(value);
        return parameter;
    }

    /**
     * Subclasses can override these folders; createReport builds both page paths from them.
     */
    public String getChartPathTemplate() {
        return pathToChartTemplates;
    }

    public String getTablePathTemplate() {
        return pathToTableTemplates;
    }
}
