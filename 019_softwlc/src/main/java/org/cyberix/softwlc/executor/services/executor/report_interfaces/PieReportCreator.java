/*
 * Builds pie-style reports from a key/value diagram NBI query. It follows the flow of
 * DefaultReportCreator.createReport but sums values per label. Subclasses name the NBI action and
 * turn the label-to-total map and the grand total into chart beans. prepareParams adds step,
 * client type, domain and an optional NAS filter to the base from and to parameters. getStatistics
 * reads the period back from the first two parameters and calls the diagram endpoint, and
 * addToPieMap merges the returned items into the map while building the total.
 */
package org.cyberix.softwlc.executor.services.executor.report_interfaces;

import com.sun.xml.ws.client.ClientTransportException;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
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
import org.cyberix.radius.nbi.object.response.xsd.NbiRadiusItemGraphSingle;
import org.cyberix.radius.nbi.object.response.xsd.NbiResponse;
import org.cyberix.softwlc.executor.fullreport.ReportUtils;
import org.cyberix.softwlc.executor.fullreport.dto.ReportDto;
import org.cyberix.softwlc.executor.fullreport.enums.ReportError;
import org.cyberix.softwlc.executor.misc.ReportCheckbox;
import org.cyberix.softwlc.executor.services.NbiClient;
import org.springframework.scheduling.annotation.Async;
import org.springframework.util.StringUtils;

public abstract class PieReportCreator extends DefaultReportCreator {

    /**
     * Legend pattern of count, percentage text and label. For example, formatting 12, "40.00" and
     * "Other" gives "12 (40.00%) - Other".
     */
    public static final String CHART_LEGEND_FORMAT_STRING = "%d (%s%%) - %s";

    /**
     * Two-decimal percentage text: 12 of 30 gives 40.0, formatted as 40.00, with the decimal
     * separator taken from the default locale.
     */
    public static final String CHART_PERCENTAGE_FORMAT_STRING = "%.2f";

    /**
     * Action name passed to getRadiusKeyValueDiagram, which selects the statistic the pie shows.
     */
    protected abstract String getNbiAction();

    /**
     * totalSum is the sum of all item values, so a label's share is its value divided by totalSum,
     * e.g. 3 of 6 is 50%.
     */
    protected abstract List<? extends ReportDto> fillReportDtoListChart(Map<String, Double> preparedReportParams, double totalSum);

    /**
     * The pie flow collects its data through addToPieMap and never calls this method.
     */
    @Override
    public Map<String, Double> fillReportDtoList(NbiResponse response){return null;}

    @Override
    public NbiParameterArray prepareParams(Map<String, String> fullReportParams) {
        NbiParameterArray nbiParamsArray = prepareBaseParams(fullReportParams.get("START_DATE"), fullReportParams.get("END_DATE"));

        List<NbiParameter> nbiParameters = nbiParamsArray.getParameter();
        nbiParameters.add(createNbiParameter("step", fullReportParams.get("step")));
        // The client type is fixed to hotspot for every pie report.
        nbiParameters.add(createNbiParameter("client_type", "hotspot"));
        nbiParameters.add(createNbiParameter("filter_ap_domain", fullReportParams.get("domain")));

        if(fullReportParams.containsKey("filter_nas_ip")) {
            nbiParameters.add(createNbiParameter("filter_nas_ip", fullReportParams.get("filter_nas_ip")));
        }

        return nbiParamsArray;
    }

    @Override
    @Async
    public CompletableFuture<List<JasperPrint>> createReport(Map<String, String> fullReportParams,
                                                             NbiClient nbiClient,
                                                             String jrxmlFileName,
                                                             MutablePair<Boolean, Boolean> mode,
                                                             ConcurrentHashMap<String, List<String>> errorMap) {
        getLogger().info("[Report] Start handler");

        NbiParameterArray nbiParameterArray = prepareParams(fullReportParams);

        // Throws NumberFormatException before any NBI request when step is missing or is not a
        // whole number.
        Long.parseLong(fullReportParams.get("step"));

        // map - for collect data from nbi response
        Map<String, Double> preparedReportParams = new HashMap<>();

        // collected error messages
        List<String> errorList = new ArrayList<>();

        // sum of all chart values
        double totalSum = 0;

        prepareParams(fullReportParams);
        Locale locale = StringUtils.parseLocale(fullReportParams.get("language"));
        String localizedHandlerName = ReportUtils.getLocalizedMessage(ReportCheckbox.getKeyByName(jrxmlFileName), locale);

        try {
            RadiusNbiClient nbi = nbiClient.getNbiClient();
            getLogger().info("[Report] get data from nbi");

            NbiResponse response = getStatistics(fullReportParams, nbi, nbiParameterArray);
            // totalSum starts at 0, so it ends as the sum of every item value, including items
            // that share a label.
            totalSum = addToPieMap(response, preparedReportParams, totalSum);
        }
        catch (ClientTransportException cte) {
            // Only a transport error whose message contains the gateway text becomes the timeout
            // message here.
            if (cte.getMessage().contains(gatewayError)) {
                String errorMessage = ReportUtils.getLocalizedMessage(ReportError.TIMEOUT_EXCEPTION_MSG.getErrorKey(), locale);
                getLogger().error(errorMessage);
                errorList.add(errorMessage);
            }

        } catch (WebServiceException se) {
            // Any other web-service failure is reported with the incorrect NBI version message.
            String errorMessage = ReportUtils.getLocalizedMessage(ReportError.NBI_INCORRECT_VERSION_MSG.getErrorKey(), locale);
            getLogger().error(errorMessage);
            errorList.add(errorMessage);

        } catch (RuntimeException re) {
            // Receives failures rethrown by getStatistics, including the one checkResponse raises
            // for a nonzero code.
            String errorMessage = re.getLocalizedMessage();
            getLogger().error(errorMessage);
            errorList.add(errorMessage);
        }
        // in case of error, return error
        if (!errorList.isEmpty()) {
            errorMap.put(localizedHandlerName, errorList);
            return CompletableFuture.completedFuture(List.of());
        }

        List<JasperPrint> readyReports = new ArrayList<>();
        Map<String, Object> reportParams = new HashMap<>();

        // Checks the per-label totals: when every total is 0.0, the report fails with the
        // empty-dataset error.
        boolean isZeroData = true;
        for (Map.Entry<String, Double> entry : preparedReportParams.entrySet()) {
            if(!entry.getValue().equals(0d)) {
                isZeroData = false;
                break;
            }
        }
        if (preparedReportParams.isEmpty() || isZeroData) {
            String errorMessage = ReportUtils.getLocalizedMessage(ReportError.EMPTY_DATASET.getErrorKey(), locale);
            getLogger().error(errorMessage);
            errorList.add(errorMessage);
            errorMap.put(localizedHandlerName, errorList);
            return CompletableFuture.completedFuture(List.of());
        }

        if (mode.getLeft()) {
            try {
                getLogger().info("[Report] create chart page");
                JasperReport reportChart =
                        getCompiledReport(getChartPathTemplate() + jrxmlFileName + FILE_CHART);

                // Chart beans receive the grand total along with the label map.
                List<? extends ReportDto> reportElementData = fillReportDtoListChart(preparedReportParams, totalSum);
                JRBeanCollectionDataSource cyberixDatasource =
                        new JRBeanCollectionDataSource((Collection<?>) reportElementData);
                // The shared parameter map carries the data source under the dataset name the
                // template expects.
                reportParams.put(getTemplateDataSet(), cyberixDatasource);

                ReportUtils.setLocalizedParameters(reportParams, locale);

                readyReports.add(JasperFillManager.fillReport(reportChart, reportParams, new JREmptyDataSource()));
            } catch (Exception e) {
                String errorMessage = ReportUtils.getLocalizedMessage(ReportError.REPORT_GENERATION_ERROR_CHART.getErrorKey(), locale);
                getLogger().error(errorMessage);
                errorList.add(errorMessage);
            }
        }
        if (mode.getRight()) {
            try {
                getLogger().info("[Report] create table page");
                JasperReport reportTable =
                        getCompiledReport(getTablePathTemplate() + jrxmlFileName + FILE_TABLE);

                // The table uses the base one-argument overload, which returns an empty list
                // unless a subclass overrides it.
                List<? extends ReportDto> reportElementData =
                        new ArrayList<>(fillReportDtoListTable(preparedReportParams));
                JRBeanCollectionDataSource cyberixDatasource =
                        new JRBeanCollectionDataSource((Collection<?>) reportElementData);
                // Overwrites the chart's data source under the same key in the shared map.
                reportParams.put(getTemplateDataSet(), cyberixDatasource);

                ReportUtils.setLocalizedParameters(reportParams, locale);

                readyReports.add(JasperFillManager.fillReport(reportTable, reportParams, new JREmptyDataSource()));
            } catch (Exception e) {
                String message = ReportUtils.getLocalizedMessage(ReportError.REPORT_GENERATION_ERROR_TABLE.getErrorKey(), locale);
                getLogger().error(message, e);
                errorList.add(message);
            }
        }

        if (!errorList.isEmpty()) {
            errorMap.put(localizedHandlerName, errorList);
        }
        return CompletableFuture.completedFuture(readyReports);
    }
    /**
     * Adds every diagram item to the label map, summing values for repeated labels, and returns
     * totalSum increased by all values. Empty names are grouped under Other. For example, items
     * ("",2), ("A",3) and ("",1) give {Other=3.0, A=3.0} and add 6 to totalSum.
     */
    protected double addToPieMap(NbiResponse response, Map<String, Double> preparedReportParams, double totalSum) {
        NbiGraphItemResponse responseCasted = (NbiGraphItemResponse) response;
        for (NbiRadiusItemGraphSingle item : responseCasted.getArray().getItem()) {
            totalSum += item.getValue();

            String itemLabel = item.getName().isEmpty() ? "Other" : item.getName();

            preparedReportParams.merge(itemLabel, item.getValue(),
                    (oldValue, newValue) -> oldValue + newValue);
        }
        return totalSum;
    }

    @Override
    public NbiResponse getStatistics(Map<String, String> fullReportParams,
                                      RadiusNbiClient nbi, NbiParameterArray nbiParamsArray) {

        LocalDateTime startTime = LocalDateTime.from(dateFormat.parse(nbiParamsArray.getParameter().get(0).getValue()));
        LocalDateTime endTime = LocalDateTime.from(dateFormat.parse(nbiParamsArray.getParameter().get(1).getValue()));

        NbiGraphItemResponse response;

        try {
            response = nbi.getPort().getRadiusKeyValueDiagram(
                    fullReportParams.get("domain"),
                    ReportUtils.toXMLGregorianCalendar(startTime),
                    ReportUtils.toXMLGregorianCalendar(endTime),
                    getNbiAction(), nbiParamsArray);
        } catch (Exception e) {
            getLogger().error("Fail due nbi request");
            throw new RuntimeException(e.getMessage());
        }

        checkResponse(response, "Error retrieving device statistics by OS");
        return response;
    }

}
