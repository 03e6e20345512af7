/*
 * Builds a table of session counts per area, sorted from most to fewest sessions. prepareParams
 * adds the client type and an optional NAS IP filter to the base date parameters. getStatistics
 * sends them with the TOP_TOTAL_SESSIONS_BY_APDOMAIN action. fillReportDtoList merges the returned
 * items by name into a map, and fillReportDtoListTable turns that map into rows.
 */
package org.cyberix.softwlc.executor.fullreport.tables;

import com.google.common.base.Strings;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyberix.radius.nbi.client.RadiusNbiClient;
import org.cyberix.radius.nbi.object.response.statistic.xsd.NbiGraphItemResponse;
import org.cyberix.radius.nbi.object.response.xsd.NbiParameter;
import org.cyberix.radius.nbi.object.response.xsd.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.xsd.NbiRadiusItemGraphArray;
import org.cyberix.radius.nbi.object.response.xsd.NbiRadiusItemGraphSingle;
import org.cyberix.radius.nbi.object.response.xsd.NbiResponse;
import org.cyberix.softwlc.executor.fullreport.ReportUtils;
import org.cyberix.softwlc.executor.fullreport.dto.CommonTwoParametersDto;
import org.cyberix.softwlc.executor.fullreport.dto.ReportDto;
import org.cyberix.softwlc.executor.services.executor.report_interfaces.DefaultReportCreator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Обработчик генерации таблицы с NBI-запросами по количеству сессий топ зон
 */
@Component("COUNT_SESSION_TOP_AREAS")
public class HsCountSessionsTopAreasTable extends DefaultReportCreator {
    /**
     * Action name that getStatistics sends to the key-value diagram call.
     */
    private static final String nbiAction = "TOP_TOTAL_SESSIONS_BY_APDOMAIN";
    private static final String templateDataSet = "sessionsApDataSet";
    private static final Logger logger = LoggerFactory.getLogger(HsCountSessionsTopAreasTable.class);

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
        String startDateString = fullReportParams.get("START_DATE");
        String endDateString = fullReportParams.get("END_DATE");

        NbiParameterArray nbiParamsArray =  prepareBaseParams(startDateString, endDateString);

        List<NbiParameter> nbiParameters = nbiParamsArray.getParameter();
        // client_type is always added, even when it is missing from the map, while filter_nas_ip
        // is added only when its key exists.
        nbiParameters.add(createNbiParameter("client_type", fullReportParams.get("client_type")));

        if (fullReportParams.containsKey("filter_nas_ip")) {
            nbiParameters.add(createNbiParameter("filter_nas_ip", fullReportParams.get("filter_nas_ip")));
        }
        return nbiParamsArray;
    }

    @Override
    public Map<String, Double> fillReportDtoList(NbiResponse response) {
        NbiRadiusItemGraphArray list = ((NbiGraphItemResponse) response).getArray();

        // A response with no array or no item list yields an empty map rather than an error.
        if (list == null || list.getItem() == null) {
            return Map.of();
        }

        Map<String, Double> preparedReportParams = new HashMap<>();

        for (NbiRadiusItemGraphSingle item: list.getItem()) {
            String itemNameToCheck = item.getName();
            // Items with a null or empty name are grouped together under "n/a".
            String itemName = Strings.isNullOrEmpty(itemNameToCheck) ? "n/a" : itemNameToCheck;

            // Duplicate names are summed: items "zoneA" 3.0 and "zoneA" 4.0 give one entry of 7.0.
            if (preparedReportParams.containsKey(itemName) ) {
                preparedReportParams.put(
                        itemName,
                        preparedReportParams.get(itemName) + item.getValue());
            } else {
                preparedReportParams.put(itemName, item.getValue());
            }
        }
        return preparedReportParams;
    }

    @Override
    public List<? extends ReportDto> fillReportDtoListTable(Map<String, Double> preparedReportParams) {
        List<CommonTwoParametersDto> reportDtoList = new ArrayList<>();

        for (Map.Entry<String, Double> entry : preparedReportParams.entrySet()) {
            // The value is truncated by intValue and stored as text, so 7.9 becomes "7".
            reportDtoList.add(
                    new CommonTwoParametersDto(entry.getKey(), Integer.toString(entry.getValue().intValue())));
        }

        // The text is parsed back to an int for a descending sort. Ties keep the HashMap iteration
        // order, which is unspecified.
        return reportDtoList.stream()
                .sorted(Comparator.comparing(item -> Integer.parseInt(((CommonTwoParametersDto) item).getSecondParameter())).reversed())
                .toList();
    }

    @Override
    public NbiGraphItemResponse getStatistics(Map<String, String> fullReportParams, RadiusNbiClient nbi, NbiParameterArray nbiParamsArray) {
        // The first and second parameters are read as start and end, which relies on the order
        // that prepareParams builds.
        LocalDateTime startTime = LocalDateTime.from(dateFormat.parse(nbiParamsArray.getParameter().get(0).getValue()));
        LocalDateTime endTime = LocalDateTime.from(dateFormat.parse(nbiParamsArray.getParameter().get(1).getValue()));

        NbiGraphItemResponse response;
        try {
            // The domain is passed as given, without removing a leading dot.
            response = nbi.getPort().getRadiusKeyValueDiagram(
                    fullReportParams.get("domain"),
                    ReportUtils.toXMLGregorianCalendar(startTime),
                    ReportUtils.toXMLGregorianCalendar(endTime),
                    nbiAction, nbiParamsArray);
        } catch (Exception e) {
            logger.error("Exception occurred while fetching top areas statistics", e);
            // Any failure from the call is logged, then rethrown unchecked with its message and
            // cause kept.
            throw new RuntimeException(e.getMessage(), e);
        }

        // The check runs outside the try, so an exception from it is not wrapped or logged by the
        // catch above.
        checkResponse(response, "Error retrieving sessions top areas statistics");
        return response;
    }

}
