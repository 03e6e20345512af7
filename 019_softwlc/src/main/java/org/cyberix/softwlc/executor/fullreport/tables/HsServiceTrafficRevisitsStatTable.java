/*
 * Builds a one-page hotspot summary report with three tables of figures: users, traffic and return
 * visits. createReport prepares one shared NBI parameter array, then calls the users, traffic and
 * visits builders in that order. Each builder issues several single-value RADIUS count queries
 * through the private getStatistics and formats the numbers into a three-field DTO. The traffic
 * builder appends to the shared array, so the queries that run after it also carry its
 * traffic_type parameter. Fetch errors and fill errors are stored in the caller's error map under
 * the localized report name, and the Jasper template receives each DTO list as a separate bean
 * data source parameter.
 */
package org.cyberix.softwlc.executor.fullreport.tables;

import com.sun.xml.ws.client.ClientTransportException;

import java.time.LocalDateTime;
import java.util.ArrayList;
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
import org.cyberix.radius.nbi.object.response.statistic.xsd.NbiDoubleValueResponse;
import org.cyberix.radius.nbi.object.response.xsd.NbiParameter;
import org.cyberix.radius.nbi.object.response.xsd.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.xsd.NbiResponse;
import org.cyberix.softwlc.executor.fullreport.ReportUtils;
import org.cyberix.softwlc.executor.fullreport.TimeUnit;
import org.cyberix.softwlc.executor.fullreport.dto.CommonThreeParametersDto;
import org.cyberix.softwlc.executor.fullreport.enums.ReportError;
import org.cyberix.softwlc.executor.fullreport.enums.TrafficType;
import org.cyberix.softwlc.executor.fullreport.enums.TrafficUnit;
import org.cyberix.softwlc.executor.misc.ReportCheckbox;
import org.cyberix.softwlc.executor.services.NbiClient;
import org.cyberix.softwlc.executor.services.executor.report_interfaces.DefaultReportCreator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Общая статистика по сервисам, трафику и повторным посещениям
 */
@Component("SERVICE_TRAFFIC_REVISITS_STAT")
public class HsServiceTrafficRevisitsStatTable extends DefaultReportCreator {

  // nbi actions
  private final String nbiActionUniqueUsersTotal = "TOTAL_UNIQUE_USERS_AT_RADACCT";
  private final String nbiActionUniqueUsersReturned = "TOTAL_UNIQUE_USERS_RETURNED";
  private final String nbiActionUniqueMacs = "UNIQUE_MACS_AT_RADACCT";

  /**
   * Both traffic actions are queried twice each, first with traffic_type set to IN and then with
   * it set to OUT.
   */
  private final String nbiActionTotalTraffic = "TOTAL_TRAFFIC";
  private final String nbiActionAverageTraffic = "AVERAGE_USER_TRAFFIC_PER_DAY";

  /**
   * Queried after the traffic totals, so it is sent while the shared traffic_type parameter is
   * still OUT.
   */
  private final String nbiActionAverageUserTimePerDay = "AVERAGE_USER_TIME_PER_DAY";

  /**
   * The three visit actions run last and also see the traffic_type parameter left at OUT in the
   * shared array.
   */
  private final String nbiActionTotalUniqueVisits = "TOTAL_USER_MAYBE_RETURN";
  private final String nbiActionTotalReturns = "TOTAL_USER_RETURN";
  private final String nbiActionAverageReturnsPerDay = "AVERAGE_USER_RETURN_PER_DAY";

  //  dataset names in jrxml
  private final String usersDataSet = "hsUsersDataSet";
  /**
   * Keys under which createReport puts each bean data source into the report parameter map; they
   * must match parameter names declared in the jrxml template.
   */
  private final String trafficDataSet = "hsTrafficDataSet";
  private final String visitsDataSet = "hsVisitsDataSet";

  private final Logger logger = LoggerFactory.getLogger(HsServiceTrafficRevisitsStatTable.class);
  @Override
  public Logger getLogger() {
    return logger;
  }
  @Override
  public String getTemplateDataSet() {
    return "";
  }

  @Override
  public NbiParameterArray prepareParams(Map<String, String> fullReportParams) {
    // Starts from the inherited start and end date parameters and appends the filters used by
    // every query in this report. filter_nas_ip is added only when the key is present. The same
    // array object is reused for all eleven queries issued by the three builders.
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
  public NbiResponse getStatistics(Map<String, String> fullReportParams, RadiusNbiClient nbiClient,
      NbiParameterArray nbiParameterArray) {
    return null;
  }

  /**
   * Формирование данных для таблицы отчета - пользователи
   */
  private CommonThreeParametersDto getUsersStatistics(Map<String, String> fullReportParams, NbiClient nbiClient,
      NbiParameterArray nbiParamsArray) {
    // Sends three queries in order: total unique users, returning unique users and unique MACs.
    // The total is truncated to int and reused as the divisor for the return percentage.
    CommonThreeParametersDto tableDto = new CommonThreeParametersDto();

    // общее кол-во уник. пользователей
    int uniqueUsers = getStatistics(nbiActionUniqueUsersTotal, fullReportParams, nbiClient,
        nbiParamsArray).getValue().intValue();
    tableDto.setFirstParameter(String.valueOf(uniqueUsers));

    // кол-во уник. повторных польз.
    double repeatedUsers = getStatistics(nbiActionUniqueUsersReturned, fullReportParams, nbiClient,
        nbiParamsArray).getValue();
    // The division is done in double because repeatedUsers is double, so 30 returning users of 120
    // unique gives "25.0 %". With both values zero the result is NaN and formats as "NaN %", which
    // createReport later replaces with "0".
    tableDto.setSecondParameter("%.1f %%".formatted(repeatedUsers / uniqueUsers * 100));

    // общее кол-во соединений
    int uniqueMacs = getStatistics(nbiActionUniqueMacs, fullReportParams, nbiClient,
        nbiParamsArray).getValue().intValue();
    tableDto.setThirdParameter(String.valueOf(uniqueMacs));

    return tableDto;
  }

  /**
   * Формирование данных для таблицы отчета - трафик
   */
  private CommonThreeParametersDto getTrafficStatistics(Map<String, String> fullReportParams,
      NbiClient nbiClient, NbiParameterArray nbiParamsArray) {
    CommonThreeParametersDto tableDto = new CommonThreeParametersDto();
    Locale locale = StringUtils.parseLocale(fullReportParams.get("language"));
    // traffic_type must be the last parameter appended, because the OUT queries below switch it by
    // rewriting the last element of the array rather than finding it by name. The parameter stays
    // in the array after this method returns.
    NbiParameter traffic = createNbiParameter("traffic_type", TrafficType.IN.getName());
    nbiParamsArray.getParameter().add(traffic);

    //  входящий (in) общий объём трафика
    double totalIncomingTraffic = getStatistics(nbiActionTotalTraffic, fullReportParams, nbiClient,
        nbiParamsArray).getValue();

    // входящий (in) средний объём трафика
    double averageIncomingUserTrafficPerDay = getStatistics(nbiActionAverageTraffic, fullReportParams,
        nbiClient, nbiParamsArray).getValue();
    // исходящий (out) общий объём трафика
    nbiParamsArray.getParameter().get(nbiParamsArray.getParameter().size() - 1)
        .setValue(TrafficType.OUT.getName());
    double totalOutgoingTraffic = getStatistics(nbiActionTotalTraffic, fullReportParams, nbiClient,
        nbiParamsArray).getValue();
    // исходящий (out) средний объём трафика
    double averageOutgoingUserTrafficPerDay = getStatistics(nbiActionAverageTraffic, fullReportParams,
        nbiClient, nbiParamsArray).getValue();

    // исходящий (out) / входящий (in) общий объём трафика
    String[] totalInTrafficUnitKeyArray =
        TrafficUnit.convertTrafficBytesToStringWithUnitKey(totalIncomingTraffic).split(" ");
    // Each converter result is split on single spaces: element 0 is used as the numeric text and
    // element 1 as a message key. A result without a space would make the index 1 access throw,
    // and createReport would catch that as a RuntimeException.
    String[] avgInTrafficUnitKeyArray =
        TrafficUnit.convertTrafficBytesToStringWithUnitKey(averageIncomingUserTrafficPerDay).split(" ");

    String[] totalOutTrafficUnitKeyArray =
        TrafficUnit.convertTrafficBytesToStringWithUnitKey(totalOutgoingTraffic).split(" ");
    String[] avgOutTrafficUnitKeyArray =
        TrafficUnit.convertTrafficBytesToStringWithUnitKey(averageOutgoingUserTrafficPerDay).split(" ");

    // Each unit key is swapped for its text in the requested locale, giving the number followed by
    // the localized unit.
    String totalInTrafficLocalized = "%s %s".formatted(totalInTrafficUnitKeyArray[0],
        ReportUtils.getLocalizedMessage(totalInTrafficUnitKeyArray[1], locale));
    String totalOutTrafficLocalized = "%s %s".formatted(totalOutTrafficUnitKeyArray[0],
        ReportUtils.getLocalizedMessage(totalOutTrafficUnitKeyArray[1], locale));

    String avgInTrafficLocalized = "%s %s".formatted(avgInTrafficUnitKeyArray[0],
        ReportUtils.getLocalizedMessage(avgInTrafficUnitKeyArray[1], locale));
    String avgOutTrafficLocalized = "%s %s".formatted(avgOutTrafficUnitKeyArray[0],
        ReportUtils.getLocalizedMessage(avgOutTrafficUnitKeyArray[1], locale));

    // Each cell shows outgoing before incoming, separated by a slash; the first cell holds totals
    // and the second holds per-user daily averages.
    tableDto.setFirstParameter("%s / %s".formatted(totalOutTrafficLocalized, totalInTrafficLocalized));
    tableDto.setSecondParameter("%s / %s".formatted(avgOutTrafficLocalized, avgInTrafficLocalized));

    // среднее время сеанса на пользователя
    double averageUserTimePerDay = getStatistics(nbiActionAverageUserTimePerDay,
       fullReportParams, nbiClient, nbiParamsArray).getValue();
    // The seconds are turned into text and split on whitespace. The unit word is mapped to a
    // message key through TimeUnit before it is localized, and only the first two tokens are used.
    String[] timeInitArray = ReportUtils.convertSecondsToStringWithUnit(averageUserTimePerDay).split("\\s");
    String localizedUnit = ReportUtils.getLocalizedMessage(TimeUnit.getTimeUnitKeyByName(timeInitArray[1]), locale);
    tableDto.setThirdParameter("%s %s".formatted(timeInitArray[0], localizedUnit));
    return tableDto;
  }

  /**
   * Формирование данных для таблицы отчета - повторные посещения
   */
  private CommonThreeParametersDto getVisitsStatistics(Map<String, String> fullReportParams,
      NbiClient nbiClient, NbiParameterArray nbiParamsArray) {
    // Follows the same pattern as the users table: the total visit count is truncated to int and
    // then divides the return count.
    CommonThreeParametersDto tableDto = new CommonThreeParametersDto();

    //  возможно неуник. посещения - общ кол-во уникальных посещений
    int totalUniqueVisits = getStatistics(nbiActionTotalUniqueVisits, fullReportParams, nbiClient,
        nbiParamsArray).getValue().intValue();
    tableDto.setFirstParameter(String.valueOf(totalUniqueVisits));

    //  повторные посещения общ кол-во посещений, абс (% от всех посещений)
    double totalReturns = getStatistics(nbiActionTotalReturns, fullReportParams, nbiClient,
        nbiParamsArray).getValue();
   // For example, 12 returns out of 48 visits gives "12 (25.0 %)". With both counts zero the text
   // is "0 (NaN %)", and createReport strips the bracketed part, leaving "0".
   tableDto.setSecondParameter("%.0f (%.1f %%)".formatted(totalReturns, (totalReturns / totalUniqueVisits) * 100));

    // среднее кол-во повторных посещений в день
    double averageReturnsPerDay = getStatistics(nbiActionAverageReturnsPerDay,
        fullReportParams, nbiClient, nbiParamsArray).getValue();
    // The average is shown with two decimals and, like the other formatted values here, uses the
    // default formatting locale.
    tableDto.setThirdParameter(String.format("%.2f", averageReturnsPerDay));

    return tableDto;
  }

  /**
   * Получение статистики-значения из радиуса
   */
  private NbiDoubleValueResponse getStatistics(String nbiAction, Map<String, String> fullReportParams,
      NbiClient nbiClient, NbiParameterArray nbiParamsArray) {
    // Parses START_DATE and END_DATE with the inherited dateFormat on every call. It then passes
    // the domain, the action and the shared parameter array to getRadiusCountValue.
    try {
      NbiDoubleValueResponse response = nbiClient.getNbiClient().getPort()
          .getRadiusCountValue(fullReportParams.get("domain"),
              ReportUtils.toXMLGregorianCalendar(LocalDateTime.from(dateFormat.parse(fullReportParams.get("START_DATE")))),
              ReportUtils.toXMLGregorianCalendar(LocalDateTime.from(dateFormat.parse(fullReportParams.get("END_DATE")))),
              nbiAction, nbiParamsArray);
      // A non-zero response code counts as a failure. The detail is logged and thrown as a checked
      // Exception, which the catch-all below wraps, so callers only ever receive a
      // WebServiceException or a RuntimeException.
      if (response.getCode() != 0) {
        logger.error("Failed to get service, traffic, revisits statistics: {}", response.getDetail());
        throw new Exception(response.getDetail());
      }
      return response;
    } catch (WebServiceException e) {
      logger.error("Failed to get service, traffic, revisits statistics", e);
      // Rethrown unchanged so that createReport can tell transport and service failures apart from
      // data errors.
      throw e;
    } catch (Exception e) {
      logger.error("Failed to get service, traffic, revisits statistics", e);
      // The wrapper's message is the wrapped exception's toString, and createReport puts that text
      // into the error list.
      throw new RuntimeException(e);
    }
  }

  @Override
  public Map<String, Double> fillReportDtoList(NbiResponse response) {
    return Map.of();
  }

  @Override
  public CompletableFuture<List<JasperPrint>> createReport(Map<String, String> fullReportParams, NbiClient nbiClient,
      String jrxmlFileName, MutablePair<Boolean, Boolean> mode, ConcurrentHashMap<String, List<String>> errorMap) {
    // Parameters are prepared once and shared by the three builders. The builders run in a fixed
    // order because the traffic builder adds traffic_type to the array for every later query.
    NbiParameterArray nbiParamsArray = prepareParams(fullReportParams);
    List<String> errorList = new ArrayList<>();
    Locale locale = StringUtils.parseLocale(fullReportParams.get("language"));
    List<CommonThreeParametersDto> usersTableList = new ArrayList<>();
    List<CommonThreeParametersDto> trafficTableList = new ArrayList<>();
    List<CommonThreeParametersDto> visitsTableList = new ArrayList<>();

    // получение статистики из радиуса
    try {
      // An exception here skips the remaining builders. The lists may then stay partly empty, but
      // the early return below means they are never read.
      usersTableList.add(getUsersStatistics(fullReportParams, nbiClient, nbiParamsArray));
      trafficTableList.add(getTrafficStatistics(fullReportParams, nbiClient, nbiParamsArray));
      visitsTableList.add(getVisitsStatistics(fullReportParams, nbiClient, nbiParamsArray));

    } catch (ClientTransportException cte) {
      // Transport errors other than a 504 record their own message in errorList.
      if (cte.getMessage().contains("504: Gateway")) {
        String errorMessage = ReportUtils.getLocalizedMessage(ReportError.TIMEOUT_EXCEPTION_MSG.getErrorKey() , locale);
        this.getLogger().error(errorMessage);
        errorList.add(errorMessage);
      } else {
        this.getLogger().error(cte.getLocalizedMessage());
        errorList.add(cte.getLocalizedMessage());
      }
    } catch (WebServiceException se) {
      // Covers web service failures other than ClientTransportException, which is caught first as
      // the more specific type; this includes those rethrown by getStatistics.
      String errorMessage =  ReportUtils.getLocalizedMessage(ReportError.NBI_INCORRECT_VERSION_MSG.getErrorKey() , locale);
      this.getLogger().error(errorMessage);
      errorList.add(errorMessage);
    } catch (RuntimeException re) {
      // Catches non-zero response codes wrapped by getStatistics and any runtime failure while
      // formatting the values.
      String errorMessage = re.getLocalizedMessage();
      this.getLogger().error(errorMessage);
      errorList.add(errorMessage);
    }

    // The localized report name, looked up from the template name, is the key for this report's
    // entry in the shared error map.
    String localizedHandlerName = ReportUtils.
        getLocalizedMessage(ReportCheckbox.getKeyByName(jrxmlFileName), locale);
    if (!errorList.isEmpty()) {
      errorMap.put(localizedHandlerName, errorList);
      // After a fetch error no page is produced and an empty list is returned.
      return CompletableFuture.completedFuture(List.of());
    }
    // обработка случая, когда прошло без ошибок, но данных нет
    // меняем "NaN %" на 0 (делитель получается нулевым => ошибка)
    CommonThreeParametersDto item = usersTableList.get(0);
    // Reaching this point means all three builders succeeded, so each list holds exactly one DTO
    // and get(0) is valid.
    if (item.getSecondParameter().contains("NaN")) {
      item.setSecondParameter(item.getSecondParameter().replace("NaN %", "0"));
    }
    item = visitsTableList.get(0);
    if (item.getSecondParameter().contains("NaN")) {
      item.setSecondParameter(item.getSecondParameter().replace(" (NaN %)", ""));
    }
    /*
      получение данных в отчет
       - visitsTable
       - usersTable
       - trafficTable
     */
    List<JasperPrint> readyReports = new ArrayList<>();
    try {
      // Each table gets its own single-row bean source. The main report is filled with a
      // one-record JREmptyDataSource, so its bands print once while the tables read their data
      // from parameters.
      JRBeanCollectionDataSource cyberixUsersDatasource = new JRBeanCollectionDataSource(usersTableList);
      JRBeanCollectionDataSource cyberixTrafficDatasource = new JRBeanCollectionDataSource(trafficTableList);
      JRBeanCollectionDataSource cyberixVisitsDatasource = new JRBeanCollectionDataSource(visitsTableList);

      // The template path is the table template directory plus the template name with the
      // _TABLE.jrxml suffix.
      JasperReport report = getCompiledReport(getTablePathTemplate() + jrxmlFileName + "_TABLE.jrxml");
      Map<String, Object> reportParams = new HashMap<>();
      reportParams.put(usersDataSet, cyberixUsersDatasource);
      reportParams.put(trafficDataSet, cyberixTrafficDatasource);
      reportParams.put(visitsDataSet, cyberixVisitsDatasource);
      ReportUtils.setLocalizedParameters(reportParams, StringUtils.parseLocale(fullReportParams.get("language")));
      readyReports.add(JasperFillManager.fillReport(report, reportParams, new JREmptyDataSource()));

    } catch (Exception e) {
      // A compile or fill failure leaves readyReports empty. The localized error is added to the
      // map, and the empty list is still returned.
      String message =  ReportUtils.getLocalizedMessage(ReportError.REPORT_GENERATION_ERROR_TABLE.getErrorKey() , locale);
      this.getLogger().error(message, e);
      errorList.add(message);
    }

    if (!errorList.isEmpty()) {
      errorMap.put(localizedHandlerName, errorList);
    }
    // The future is already complete, because every step above runs on the calling thread.
    return CompletableFuture.completedFuture(readyReports);
  }


}
