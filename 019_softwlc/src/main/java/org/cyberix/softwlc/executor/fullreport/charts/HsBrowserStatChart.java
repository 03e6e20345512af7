/*
 * Supplies the browser-statistics settings and row builders that PieReportCreator uses: the NBI
 * action name, the request filters, and converters that turn a map of browser labels to counts
 * into pie sectors and table rows.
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
 * Класс для формирования диаграммы Hotspot - Browsers
 */
@Component("BROWSER_STAT")
public class HsBrowserStatChart extends PieReportCreator {

    /**
     * Action name handed to PieReportCreator through getNbiAction.
     */
    private static final String nbiAction = "TOTAL_UPDATED_USERS_BY_BROWSER";
    private static final String templateDataSet = "browserDataSet";
    private static final Logger logger = LoggerFactory.getLogger(HsBrowserStatChart.class);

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

        // The base date range comes from START_DATE and END_DATE, and the other filters are
        // appended to its parameter list.
        NbiParameterArray nbiParamsArray = prepareBaseParams(fullReportParams.get("START_DATE"), fullReportParams.get("END_DATE"));

        List<NbiParameter> nbiParameters = nbiParamsArray.getParameter();
        nbiParameters.add(createNbiParameter("step", fullReportParams.get("step")));
        nbiParameters.add(createNbiParameter("client_type", fullReportParams.get("client_type")));
        nbiParameters.add(createNbiParameter("filter_ap_domain", fullReportParams.get("domain")));
        // filter_nas_ip is sent only when the key is present, while client_type and the domain
        // filter are always added, even if they are absent from the map.
        if (fullReportParams.containsKey("filter_nas_ip")) {
            nbiParameters.add(createNbiParameter("filter_nas_ip", fullReportParams.get("filter_nas_ip")));
        }
        return nbiParamsArray;
    }

    @Override
    protected List<? extends ReportDto> fillReportDtoListChart(Map<String, Double> preparedReportParams, double totalSum) {
        final List<CommonTwoParametersDto> result = new ArrayList<>();

        preparedReportParams.forEach((itemLabel, value) -> {
            // Locale.ROOT keeps a dot as the decimal separator, so the sort below can parse the
            // percentage back with Double.parseDouble; value 30 of total 120 gives 25.00.
            String sectorPercentage = String.format(Locale.ROOT, "%.2f", 100 * value / totalSum);
            // The count in the legend is truncated to int, so 30.7 shows as 30.
            String legend = String.format("%d (%s%%) - %s", value.intValue(), sectorPercentage, itemLabel);
            result.add(new CommonTwoParametersDto(legend, sectorPercentage));
        });
        //сектора сортируются по убыванию процента
        return result.stream()
                .sorted(Comparator.comparing(item ->
                        Double.parseDouble(item.getSecondParameter()), Comparator.reverseOrder()))
                .toList();
    }

    @Override
    protected List<ReportDto> fillReportDtoListTable(Map<String, Double> preparedReportParams) {
        List<ReportDto> result = new ArrayList<>();
        // One row per label with its value truncated to int, in the map's own iteration order.
        preparedReportParams.forEach((key, value) -> result.add(new CommonTwoParametersDto(key, String.valueOf(value.intValue()))));
        return result;
    }
}
