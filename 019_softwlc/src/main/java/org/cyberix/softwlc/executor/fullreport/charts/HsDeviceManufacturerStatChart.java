/*
 * Supplies the pieces of a pie report of devices counted by manufacturer that PieReportCreator
 * leaves open: the NBI action name, the dataset key and the logger, the request parameters, and
 * the conversion of a label-to-count map into chart legend rows and table rows. Chart rows carry
 * percentages of a total passed in by the caller and are ordered largest first. Table rows keep
 * the map's own order.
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
 * Класс для формирования диаграммы "Производители устройств в ЛВС"
 */
@Component("DEV_MANUFACTURER_STAT")
public class HsDeviceManufacturerStatChart extends PieReportCreator {

    /**
     * Action name handed to the base class through getNbiAction.
     */
    private static final String nbiAction = "TOTAL_UPDATED_USERS_BY_VENDOR";
    private static final String templateDataSet = "deviceManufacturerDataSet";
    private static final Logger logger = LoggerFactory.getLogger(HsDeviceManufacturerStatChart.class);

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
        // The client type comes from the request here rather than being fixed.
        nbiParameters.add(createNbiParameter("client_type", fullReportParams.get("client_type")));
        nbiParameters.add(createNbiParameter("filter_ap_domain", fullReportParams.get("domain")));
        // Added only when the key is present; a present key with a null value is still sent.
        if (fullReportParams.containsKey("filter_nas_ip"))
            nbiParameters.add(createNbiParameter("filter_nas_ip", fullReportParams.get("filter_nas_ip")));
        return nbiParamsArray;
    }

    @Override
    protected List<? extends ReportDto> fillReportDtoListChart(Map<String, Double> preparedReportParams, double totalSum) {
        List<CommonTwoParametersDto> result = new ArrayList<>();
        (preparedReportParams).forEach((itemLabel, value) -> {
            // Percent is formatted with two decimals and a point decimal separator, and later
            // parsed back for sorting with Double.parseDouble.
            String sectorPercentage = String.format(Locale.ROOT, "%.2f", 100 * value / totalSum);
            // For example, a value of 3.0 with a total of 8.0 gives "37.50" and the legend "3
            // (37.50%) - label"; the count is truncated by intValue.
            String legend = String.format("%d (%s%%) - %s",
                    value.intValue(),
                    sectorPercentage,
                    itemLabel);
            // The second parameter keeps the percentage text so the sort below can read it back.
            result.add(new CommonTwoParametersDto(legend, sectorPercentage));
        });
        // Sorted in descending percentage order; the stream sort is stable, so ties keep the map's
        // iteration order.
        return result.stream().sorted(Comparator.comparing(item -> Double.parseDouble(item.getSecondParameter()), Comparator.reverseOrder())).toList();
    }

    @Override
    public List<ReportDto> fillReportDtoListTable(Map<String, Double> preparedReportParams) {
        List<ReportDto> result = new ArrayList<>();
        // Table rows are not sorted and follow the map's iteration order; counts are truncated, so
        // 12.9 shows as "12".
        preparedReportParams
                .forEach((key, value) -> result.add(new CommonTwoParametersDto(key, String.valueOf(value.intValue()))));
        return result;
    }
}
