/*
 * Produces a table of named items ranked by the repeat-visit counts that RADIUS returns for the
 * TOP_TOTAL_USER_RETURN_BY_APDOMAIN action. createReport builds the NBI parameter array, fetches a
 * key/value diagram through getStatistics, turns it into name/count DTOs sorted from highest to
 * lowest, and fills the table template with them. A fetch error, an empty or all-zero result, or a
 * template failure each adds a localized message to the caller's error map under the report's
 * localized name. The first two cases return no pages.
 */
package org.cyberix.softwlc.executor.fullreport.tables;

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
import org.cyberix.radius.nbi.object.response.statistic.xsd.NbiGraphItemResponse;
import org.cyberix.radius.nbi.object.response.xsd.NbiParameter;
import org.cyberix.radius.nbi.object.response.xsd.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.xsd.NbiRadiusItemGraphSingle;
import org.cyberix.radius.nbi.object.response.xsd.NbiResponse;
import org.cyberix.softwlc.executor.fullreport.ReportUtils;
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
 * Топ площадок по числу подключений с повторным посещением
 */

@Component("TOP_AREA_BY_COUNT_REVISIT_CONNECT")
public class HsTopAreaByCountRevisitConnectTable extends DefaultReportCreator {
  /**
   * Action name passed to getRadiusKeyValueDiagram to select the statistic returned for each item.
   */
  private static final String nbiAction = "TOP_TOTAL_USER_RETURN_BY_APDOMAIN";
  /**
   * Report parameter name under which the bean data source is passed; it must match the dataset
   * parameter declared in the jrxml template.
   */
  private static final String templateDataSet = "revisitTopAreasDataSet";
  private static final Logger logger = LoggerFactory.getLogger(HsTopAreaByCountRevisitConnectTable.class);
  @Override
  public Logger getLogger() {
    return logger;
  }

  @Override
  public String getPathTemplate() {
    return "";
  }

  @Override
  public String getTemplateDataSet() {
    return templateDataSet;
  }

  @Override
  public NbiParameterArray prepareParams(Map<String, String> fullReportParams) {
    // Starts from the inherited date parameters and appends the shared filters. filter_nas_ip is
    // added only when the key is present in the request map.
    NbiParameterArray nbiParamsArray = prepareBaseParams(fullReportParams.get("START_DATE"),
        fullReportParams.get("END_DATE"));
    List<NbiParameter> nbiParameters = nbiParamsArray.getParameter();
    nbiParameters.add(createNbiParameter("step", fullReportParams.get("step")));
    nbiParameters.add(createNbiParameter("client_type", "hotspot"));
    nbiParameters.add(createNbiParameter("filter_ap_domain", fullReportParams.get("domain")));
    nbiParameters.add(createNbiParameter("return_period_s", fullReportParams.get("return_visit_period")));
    if (fullReportParams.containsKey("filter_nas_ip")) {
      nbiParameters.add(createNbiParameter("filter_nas_ip", fullReportParams.get("filter_nas_ip")));
    }
    return nbiParamsArray;
  }

  @Override
  protected NbiResponse getStatistics(Map<String, String> fullReportParams, RadiusNbiClient nbiClient,
      NbiParameterArray nbiParameterArray) {
    // Получаем статистику из радиуса
    NbiGraphItemResponse incomingTrafficResponse = nbiClient.getPort()
        .getRadiusKeyValueDiagram(fullReportParams.get("domain"),
            ReportUtils.toXMLGregorianCalendar(parseDate(fullReportParams.get("START_DATE"))),
            ReportUtils.toXMLGregorianCalendar(parseDate(fullReportParams.get("END_DATE"))),
            nbiAction, nbiParameterArray);
    // Passes the response and a fixed error text to the inherited checkResponse before returning
    // it to createReport.
    checkResponse(incomingTrafficResponse, "Error retrieving top platforms by number of repeat visits");
    return incomingTrafficResponse;
  }

  public List<? extends ReportDto> fillReportDtoDataList(NbiResponse response) {
    List<CommonTwoParametersDto> result = new ArrayList<>();
    // The cast relies on the response having come from getStatistics above; any other NbiResponse
    // type throws ClassCastException.
    NbiGraphItemResponse castedResponse = (NbiGraphItemResponse) response;
    // Each item becomes a DTO holding its name and its value truncated to int as text, so 12.9
    // becomes "12".
    for (NbiRadiusItemGraphSingle item : castedResponse.getArray().getItem()) {
      result.add(new CommonTwoParametersDto(item.getName(),
          String.valueOf(item.getValue().intValue())));
    }
    // Sorting parses the text back to int and reverses the natural order, so counts 3, 12 and 5
    // come out as 12, 5, 3. The stream sort is stable, so equal counts keep the server's order,
    // and toList returns an unmodifiable list.
    return result.stream().sorted(Comparator.comparing(item ->
        Integer.parseInt(((CommonTwoParametersDto) item).getSecondParameter())).reversed()).toList();
  }

  @Override
  @Async
  public CompletableFuture<List<JasperPrint>> createReport(Map<String, String> fullReportParams, NbiClient nbiClient,
      String jrxmlFileName, MutablePair<Boolean, Boolean> mode, ConcurrentHashMap<String, List<String>> errorMap) {
    // готовим параметры
    NbiParameterArray nbiParameterArray = prepareParams(fullReportParams);
    List<String> errorList = new ArrayList<>();
    NbiResponse response = null;
    Locale locale = StringUtils.parseLocale(fullReportParams.get("language"));
    // получение статистики из радиуса
    try {
      RadiusNbiClient nbi = nbiClient.getNbiClient();
      response = getStatistics(fullReportParams, nbi, nbiParameterArray);
    } catch (ClientTransportException cte) {
      // Transport errors other than a 504 are recorded with their own message.
      if (cte.getMessage().contains("504: Gateway")) {
        String errorMessage = ReportUtils.getLocalizedMessage(ReportError.TIMEOUT_EXCEPTION_MSG.getErrorKey() , locale);
        this.getLogger().error(errorMessage);
        errorList.add(errorMessage);
      } else {
        String errorMessage = cte.getLocalizedMessage();
        this.getLogger().error(errorMessage);
        errorList.add(errorMessage);
      }
    } catch (WebServiceException se) {
      // Reached for web service failures other than ClientTransportException, because that subtype
      // is caught first.
      String errorMessage =  ReportUtils.getLocalizedMessage(ReportError.NBI_INCORRECT_VERSION_MSG.getErrorKey() , locale);
      this.getLogger().error(errorMessage);
      errorList.add(errorMessage);
    } catch (RuntimeException re) {
      // Any other runtime exception from the fetch is recorded with its own message.
      String errorMessage = re.getLocalizedMessage();
      this.getLogger().error(errorMessage);
      errorList.add(errorMessage);
    }
    String localizedHandlerName = ReportUtils.
        getLocalizedMessage(ReportCheckbox.getKeyByName(jrxmlFileName), locale);

    if (!errorList.isEmpty()) {
      errorMap.put(localizedHandlerName, errorList);
      return CompletableFuture.completedFuture(List.of());
    }
    // обработка случая, когда прошло без ошибок, но данных нет
    List<? extends ReportDto> reportDataList = fillReportDtoDataList(response);
    // The loop stops at the first count that is not "0". Because values are truncated, items with
    // values below 1 also count as zero, so 0.4 becomes "0".
    boolean isZeroData = true;
    for(ReportDto item: reportDataList) {
      if (!((CommonTwoParametersDto)item).getSecondParameter().equals("0")) {
        isZeroData = false;
        break;
      }
    }
    // An empty list also leaves isZeroData true, so the isEmpty check only spells that case out.
    // Both cases lead to the localized empty-dataset error and no pages.
    if (reportDataList.isEmpty() || isZeroData) {
      String errorMessage = ReportUtils.getLocalizedMessage(ReportError.EMPTY_DATASET.getErrorKey(), locale);
      this.getLogger().error(errorMessage);
      errorList.add(errorMessage);
      errorMap.put(localizedHandlerName, errorList);
      return CompletableFuture.completedFuture(List.of());
    }
    List<JasperPrint> readyReports = new ArrayList<>();

    // получение данных в отчет
    Map<String, Object> reportParams = new HashMap<>();
    try {
      // The template path is the table template directory plus the template name with the
      // _TABLE.jrxml suffix. The main report is filled with a one-record empty source, so the
      // table reads its data only from the parameter.
      JasperReport reportTable = getCompiledReport(getTablePathTemplate() + jrxmlFileName + "_TABLE.jrxml");
      JRBeanCollectionDataSource cyberixDatasource = new JRBeanCollectionDataSource(reportDataList);
      reportParams.put(this.getTemplateDataSet(), cyberixDatasource);
      ReportUtils.setLocalizedParameters(reportParams, StringUtils.parseLocale(fullReportParams.get("language")));
      readyReports.add(JasperFillManager.fillReport(reportTable, reportParams, new JREmptyDataSource()));
    } catch (Exception e) {
      String message =  ReportUtils.getLocalizedMessage(ReportError.REPORT_GENERATION_ERROR_TABLE.getErrorKey() , locale);
      this.getLogger().error(message, e);
      errorList.add(message);
    }

    // Fill errors are recorded in the map, yet the readyReports list, empty in that case, is still
    // returned.
    if (!errorList.isEmpty()) {
      errorMap.put(localizedHandlerName, errorList);
    }
    return CompletableFuture.completedFuture(readyReports);
  }
}
