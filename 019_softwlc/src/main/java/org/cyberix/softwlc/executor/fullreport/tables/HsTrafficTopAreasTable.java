/*
 * Builds the top-areas traffic table of the full report from two NBI diagram requests, one for
 * incoming and one for outgoing traffic. createReport prepares a single parameter array, appends a
 * traffic type, and calls getStatistics twice on that same array, changing only the traffic type
 * between the calls. The two item lists are merged per area name into incoming and outgoing totals
 * and checked for errors and empty data. The totals are then sorted by incoming traffic, turned
 * into localized unit strings and filled into a compiled Jasper table template. Failures are not
 * rethrown; they go into the shared error map under the localized report name, and an empty list
 * is returned.
 */
package org.cyberix.softwlc.executor.fullreport.tables;

import com.sun.xml.ws.client.ClientTransportException;

import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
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
import org.cyberix.radius.nbi.object.response.statistic.xsd.NbiGraphItemResponse;
import org.cyberix.radius.nbi.object.response.xsd.NbiParameter;
import org.cyberix.radius.nbi.object.response.xsd.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.xsd.NbiRadiusItemGraphSingle;
import org.cyberix.radius.nbi.object.response.xsd.NbiResponse;
import org.cyberix.softwlc.executor.fullreport.ReportUtils;
import org.cyberix.softwlc.executor.fullreport.dto.CommonThreeParametersDto;
import org.cyberix.softwlc.executor.fullreport.dto.CommonTwoParametersDto;
import org.cyberix.softwlc.executor.fullreport.dto.ReportDto;
import org.cyberix.softwlc.executor.fullreport.enums.ReportError;
import org.cyberix.softwlc.executor.fullreport.enums.TrafficType;
import org.cyberix.softwlc.executor.fullreport.enums.TrafficUnit;
import org.cyberix.softwlc.executor.misc.ReportCheckbox;
import org.cyberix.softwlc.executor.services.NbiClient;
import org.cyberix.softwlc.executor.services.executor.report_interfaces.DefaultReportCreator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("TRAFFIC_TOP_AREAS")
public class HsTrafficTopAreasTable extends DefaultReportCreator {
  /**
   * NBI action sent with both the incoming and the outgoing diagram request.
   */
  private static final String nbiAction = "TOP_TOTAL_SESSION_TRAFFIC_BY_APDOMAIN";
  /**
   * Key under which createReport puts the table's bean data source into the Jasper parameters, so
   * it must match the dataset parameter the template expects.
   */
  private static final String templateDataSet = "trafficTopAreasDataSet";
  private static final Logger logger = LoggerFactory.getLogger(HsTrafficTopAreasTable.class);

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
    // Starts from the base date parameters and appends filters. filter_nas_ip is added only when
    // its key is present, while step, client_type and the domain filter are always added, with
    // null values when the keys are missing.
    NbiParameterArray nbiParamsArray = prepareBaseParams
        (fullReportParams.get("START_DATE"), fullReportParams.get("END_DATE"));
    List<NbiParameter> nbiParameters = nbiParamsArray.getParameter();
    nbiParameters.add(createNbiParameter("step", fullReportParams.get("step")));
    nbiParameters.add(createNbiParameter("client_type", fullReportParams.get("client_type")));
    nbiParameters.add(createNbiParameter("filter_ap_domain", fullReportParams.get("domain")));
    if (fullReportParams.containsKey("filter_nas_ip")) nbiParameters.add(
        createNbiParameter("filter_nas_ip", fullReportParams.get("filter_nas_ip")));
    return nbiParamsArray;
  }

  @Override
  public NbiResponse getStatistics(Map<String, String> fullReportParams, RadiusNbiClient nbi,
                                   NbiParameterArray nbiParamsArray) {
    // Takes the first two array entries as the period start and end, so whatever builds the array
    // must keep the date strings in those positions and in a form dateFormat can parse.
    LocalDateTime startTime = LocalDateTime.from(dateFormat.parse(nbiParamsArray.getParameter().
        get(0).getValue()));
    LocalDateTime endTime = LocalDateTime.from(dateFormat.parse(nbiParamsArray.getParameter().get(1)
        .getValue()));
    try {
      // The domain is passed both as a call argument and, inside the array, as filter_ap_domain.
      NbiGraphItemResponse incomingTrafficResponse = nbi.getPort().getRadiusKeyValueDiagram(
          fullReportParams.get("domain"),
          ReportUtils.toXMLGregorianCalendar(startTime),
          ReportUtils.toXMLGregorianCalendar(endTime),
          nbiAction,
          nbiParamsArray
      );

      // Hands the response and a context message to the shared checker before the response is
      // returned.
      checkResponse(incomingTrafficResponse,
          "Error retrieving top platforms by total traffic statistics");
      return incomingTrafficResponse;
    } catch (DateTimeParseException e) {
      logger.error("Failed to parse dates while retrieving top areas statistics by traffic", e);
      throw new RuntimeException(e.getMessage());
    }
  }

  @Override
  public Map<String, Double> fillReportDtoList(NbiResponse response) {
    //не используется
    return Map.of();
  }

  /**
   * Merges both lists by area name into (incoming, outgoing) strings, summing repeated names. For
   * example, incoming A:100, A:50, B:10 and outgoing A:5, C:7 give A=("150.0","5.0") and
   * B=("10.0","0.0"). C is not added, because outgoing items only update areas already seen among
   * the incoming items.
   */
  private Map<String, CommonTwoParametersDto> fillReportDtoList(List<NbiRadiusItemGraphSingle>
                                                                    incomingTrafficData,
                                                                List<NbiRadiusItemGraphSingle>
                                                                    outgoingTrafficData) {
    Map<String, CommonTwoParametersDto> paramsMap = new HashMap<>();

    for (NbiRadiusItemGraphSingle item : incomingTrafficData) {
      String domain = item.getName();
      Double itemValue = item.getValue();

      // Totals are kept as strings, so each repeat is parsed, summed and written back as a string.
      if (paramsMap.containsKey(domain)) {
        String first = paramsMap.get(domain).getFirstParameter();
        double doubleValue = Double.parseDouble(first) + itemValue;
        paramsMap.get(domain).setFirstParameter(Double.toString(doubleValue));
      } else {
        paramsMap.put(domain, new CommonTwoParametersDto(
            itemValue.toString(),
            Double.toString(0.0)
        ));
      }
    }

    for (NbiRadiusItemGraphSingle item : outgoingTrafficData) {
      String domain = item.getName();
      Double itemValue = item.getValue();

      if (paramsMap.containsKey(domain)) {
        String second = paramsMap.get(domain).getSecondParameter();
        Double doubleValue;
        // Entries created above always start at "0.0", so this null branch only matters if a DTO
        // arrives with no outgoing value.
        if (second != null) {
          doubleValue = Double.parseDouble(second) + itemValue;
        } else doubleValue = itemValue;
        paramsMap.get(domain).setSecondParameter(doubleValue.toString());
      }
    }

    return paramsMap;
  }

  private List<? extends ReportDto> convertParamsMapToDtoList(Map<String, CommonTwoParametersDto>
                                                                  paramsMap, Locale locale) {
    List<CommonThreeParametersDto> result = new ArrayList<>();
    paramsMap.forEach((key, value) -> {
      result.add(new CommonThreeParametersDto(
          key,
          value.getFirstParameter(),
          value.getSecondParameter()
      ));
    });
    // Sorts by incoming traffic, which is the second field of the three-field DTO, from largest to
    // smallest. With the example above, A (150.0) comes before B (10.0).
    List<CommonThreeParametersDto> res = result
        .stream()
        .sorted(Comparator.comparing(e ->
            Double.parseDouble(((CommonThreeParametersDto) e).getSecondParameter())).reversed())
        .toList();
    res.forEach(item -> {
      // The converter's result is split on a space: the part before it is kept as the number, and
      // the part after it is used as a message key for the localized unit name.
      String convertedTrafficWithUnitKey = TrafficUnit
          .convertTrafficBytesToStringWithUnitKey(Double.valueOf(item.getSecondParameter()));
      String[] inTrafficKeyArray = convertedTrafficWithUnitKey.split(" ");
      item.setSecondParameter
          ("%s %s".formatted(inTrafficKeyArray[0],
              ReportUtils.getLocalizedMessage(inTrafficKeyArray[1], locale)));

      convertedTrafficWithUnitKey = TrafficUnit
          .convertTrafficBytesToStringWithUnitKey(Double.valueOf(item.getThirdParameter()));
      String[] outTrafficKeyArray = convertedTrafficWithUnitKey.split(" ");
      item.setThirdParameter
          ("%s %s".formatted(outTrafficKeyArray[0],
              ReportUtils.getLocalizedMessage(outTrafficKeyArray[1], locale)));
    });

    return res;
  }

  @Override
  @Async
  public CompletableFuture<List<JasperPrint>> createReport(
      Map<String, String> fullReportParams,
      NbiClient nbiClient,
      String jrxmlFileName,
      MutablePair<Boolean, Boolean> mode,
      ConcurrentHashMap<String, List<String>> errorMap
  ) {
    getLogger().info("[Report] Start handler");
    List<String> errorList = new ArrayList<>();
    NbiParameterArray nbiParameterArray = prepareParams(fullReportParams);
    // Stays empty whenever either NBI call throws, because it is filled only after both responses
    // arrive.
    Map<String, CommonTwoParametersDto>
        reportElementData = new HashMap<>(); // классифицируем пришедшие параметры
    getLogger().info("[Report] get data from nbi");

    // traffic_type must stay the last array entry, because the second request rewrites the last
    // element to OUT instead of adding a new parameter.
    nbiParameterArray
        .getParameter()
        .add(createNbiParameter("traffic_type", TrafficType.IN.getName()));
    // Parsed once here so the catch blocks below can localize their messages.
    Locale locale = StringUtils.parseLocale(fullReportParams.get("language"));
    try {
      RadiusNbiClient nbi = nbiClient.getNbiClient();
      NbiGraphItemResponse incomingTrafficResponse = (NbiGraphItemResponse) getStatistics
          (fullReportParams, nbi, nbiParameterArray);
      nbiParameterArray
          .getParameter()
          .get(nbiParameterArray.getParameter().size() - 1)
          .setValue(TrafficType.OUT.getName());
      NbiGraphItemResponse outgoingTrafficResponse = (NbiGraphItemResponse)
          getStatistics(fullReportParams, nbi, nbiParameterArray);

      // Copies the merged totals in; putIfAbsent cannot clash here because the target map is still
      // empty.
      fillReportDtoList(
          incomingTrafficResponse.getArray().getItem(),
          outgoingTrafficResponse.getArray().getItem())
          .forEach(reportElementData::putIfAbsent);
    } catch (ClientTransportException cte) {
      // A 504 from the gateway produces a timeout error entry. Any other transport failure is
      // reported with its own message.
      if (cte.getMessage() != null && cte.getMessage().contains("504: Gateway")) {
        String errorMessage = ReportUtils.getLocalizedMessage(
            ReportError.TIMEOUT_EXCEPTION_MSG.getErrorKey(), locale
        );

        getLogger().error(errorMessage);
        errorList.add(errorMessage);
      } else {
        String errorMessage = cte.getLocalizedMessage();

        getLogger().error(errorMessage, cte);
        errorList.add(errorMessage);
      }
    } catch (WebServiceException se) {
      // ClientTransportException is handled by the more specific catch above. Any other web
      // service failure is reported with the incorrect-NBI-version message.
      String errorMessage = ReportUtils.getLocalizedMessage(
          ReportError.NBI_INCORRECT_VERSION_MSG.getErrorKey(), locale);
      getLogger().error(errorMessage);
      errorList.add(errorMessage);
    } catch (RuntimeException re) {
      // Covers the RuntimeException that getStatistics throws when date parsing fails, and any
      // other unchecked failure during the calls or the merge.
      String errorMessage = re.getLocalizedMessage();

      getLogger().error(errorMessage);
      errorList.add(errorMessage);
    }

    String localizedHandlerName = ReportUtils.getLocalizedMessage(
        ReportCheckbox.getKeyByName(jrxmlFileName), locale);

    // Any NBI error ends the report with no pages, so nothing is rendered from partial data.
    if (!errorList.isEmpty()) {
      errorMap.put(localizedHandlerName, errorList);
      return CompletableFuture.completedFuture(List.of());
    }
    // Checks only the outgoing totals against the exact string "0.0". The data counts as zero only
    // if every area has that value, even when some incoming totals are non-zero.
    boolean isZeroData = true;
    for (Map.Entry<String, CommonTwoParametersDto> entry : reportElementData.entrySet()) {
      if (!(entry.getValue().getSecondParameter()).equals("0.0")) {
        isZeroData = false;
        break;
      }
    }

    // An empty map or all-zero outgoing data is recorded as an empty-dataset error instead of
    // producing a blank table.
    if (reportElementData.isEmpty() || isZeroData) {
      String errorMessage = ReportUtils.getLocalizedMessage
          (ReportError.EMPTY_DATASET.getErrorKey(), locale);

      logger.error(errorMessage);
      errorList.add(errorMessage);
      errorMap.put(localizedHandlerName, errorList);
      return CompletableFuture.completedFuture(List.of());
    }
    List<JasperPrint> readyReports = new ArrayList<>();
    try {
      getLogger().info("[Report] create table page");

      // The template path is the table template directory, then the report file name, then the
      // _TABLE.jrxml suffix.
      JasperReport reportTable = getCompiledReport
          (getTablePathTemplate() + jrxmlFileName + "_TABLE.jrxml");

      JRBeanCollectionDataSource cyberixDatasource = new JRBeanCollectionDataSource
          (convertParamsMapToDtoList(reportElementData,
              StringUtils.parseLocale(fullReportParams.get("language"))));

      Map<String, Object> reportParams = new HashMap<>();
      reportParams.put(getTemplateDataSet(), cyberixDatasource);

      ReportUtils.setLocalizedParameters
          (reportParams,
              StringUtils.parseLocale(fullReportParams.get("language")));

      // The rows reach the template through the dataset parameter, so the main data source is
      // empty and only drives one fill pass.
      readyReports.add(JasperFillManager.fillReport(
          reportTable,
          reportParams,
          new JREmptyDataSource()
      ));
    } catch (Exception e) {
      String errorMessage = ReportUtils.getLocalizedMessage(
          ReportError.REPORT_GENERATION_ERROR_TABLE.getErrorKey(), locale
      );

      logger.error(errorMessage, e);
      errorList.add(errorMessage);
    }
    // At this point the list can only hold a table generation error, in which case readyReports is
    // still empty.
    if (!errorList.isEmpty()) {
      errorMap.put(localizedHandlerName, errorList);
    }
    // Returns an already completed future; with @Async the framework may run this method on
    // another thread, and callers read failures from errorMap instead of from the future.
    return CompletableFuture.completedFuture(readyReports);
  }
}
