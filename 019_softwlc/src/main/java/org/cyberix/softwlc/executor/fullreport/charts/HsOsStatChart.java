/*
 * Supplies the parts of a pie report of devices counted by operating system that PieReportCreator
 * leaves open: the action name, the dataset key and the logger, the NBI request parameters, and
 * the conversion of a label-to-count map into rows. Chart rows combine the count, its percentage
 * of the total given by the caller and the label, and are sorted by percentage in descending
 * order. Table rows list each label with its truncated count in the map's iteration order.
 */
package org.cyberix.softwlc.executor.fullreport.charts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.cyberix.radius.nbi.object.response.xsd.NbiParameter;
import org.cyberix.radius.nbi.object.response.xsd.NbiParameterArray;
import org.cyberix.softwlc.executor.fullreport.dto.CommonTwoParametersDto;
import org.cyberix.softwlc.executor.fullreport.dto.ReportDto;
import org.cyberix.softwlc.executor.services.executor.report_interfaces.PieReportCreator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Класс для формирования диаграммы "Операционные системы устройств в ЛВС"
 */
@Component("OS_STAT")
public class HsOsStatChart extends PieReportCreator {

    /**
     * Returned by getNbiAction as the statistic name for the NBI call.
     */
    private static final String nbiAction = "TOTAL_UPDATED_USERS_BY_OS";
    private static final String templateDataSet = "osDataSet";
    private static final Logger logger = LoggerFactory.getLogger(HsOsStatChart.class);

    @Override
    public String getNbiAction() {
        return nbiAction;
    }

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
        NbiParameterArray nbiParamsArray = prepareBaseParams(fullReportParams.get("START_DATE"), fullReportParams.get("END_DATE"));
        List<NbiParameter> nbiParameters = nbiParamsArray.getParameter();
        nbiParameters.add(createNbiParameter("step", fullReportParams.get("step")));
        // Client type is forwarded from the request, as are the step and domain.
        nbiParameters.add(createNbiParameter("client_type", fullReportParams.get("client_type")));
        nbiParameters.add(createNbiParameter("filter_ap_domain", fullReportParams.get("domain")));
        // The optional NAS IP filter is appended last, and only when the key is present.
        if (fullReportParams.containsKey("filter_nas_ip"))
            nbiParameters.add(createNbiParameter("filter_nas_ip", fullReportParams.get("filter_nas_ip")));
        return nbiParamsArray;
    }

    @Override
    public List<? extends ReportDto> fillReportDtoListChart(Map<String, Double> preparedReportParams, double totalSum) {
        List<CommonTwoParametersDto> result = new ArrayList<>();
        (preparedReportParams).forEach((itemLabel, value) -> {
            // Two-decimal text with a point decimal separator is parsed back for sorting
            // with Double.parseDouble.
            String sectorPercentage = String.format(Locale.ROOT, "%.2f", 100 * value / totalSum);
            // For example, a value of 1.0 with a total of 4.0 gives "25.00" and the legend "1
            // (25.00%) - label"; intValue drops any fraction of the count.
            String legend = String.format("%d (%s%%) - %s",
                    value.intValue(),
                    sectorPercentage,
                    itemLabel);
            // Keeps the percentage as text in the second parameter for the descending sort.
            result.add(new CommonTwoParametersDto(legend, sectorPercentage));
        });
        // The largest share comes first; equal shares keep the map's iteration order because the
        // stream sort is stable.
        return result.stream().sorted(Comparator.comparing(item -> Double.parseDouble(item.getSecondParameter()), Comparator.reverseOrder())).toList();
    }

    @Override
    public List<ReportDto> fillReportDtoListTable(Map<String, Double> preparedReportParams) {
        List<ReportDto> result = new ArrayList<>();
        // Each label becomes one row with its count truncated to an int, in the map's iteration
        // order.
        for (String itemLabel : preparedReportParams.keySet()) {
            result.add(new CommonTwoParametersDto(itemLabel, String.valueOf(preparedReportParams.get(itemLabel).intValue())));
        }
        (preparedReportParams).forEach((key, value) -> new CommonTwoParametersDto(key, String.valueOf(value.intValue())));
        return result;
    }
}
