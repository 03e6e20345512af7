package org.cyberix.softwlc.executor.fullreport.charts;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.cyberix.radius.nbi.client.RadiusNbiClient;
import org.cyberix.radius.nbi.object.response.xsd.NbiCodeRadiusTimeStatisticResponce;
import org.cyberix.radius.nbi.object.response.xsd.NbiParameter;
import org.cyberix.radius.nbi.object.response.xsd.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.xsd.NbiResponse;
import org.cyberix.softwlc.executor.fullreport.ReportUtils;
import org.cyberix.softwlc.executor.fullreport.dto.BarChartDto;
import org.cyberix.softwlc.executor.fullreport.dto.CommonTwoParametersDto;
import org.cyberix.softwlc.executor.fullreport.dto.ReportDto;
import org.cyberix.softwlc.executor.services.executor.report_interfaces.DefaultReportCreator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Класс, содержащий логику для обработки запроса статистики по возвратившимся юзерам в рамках хотспот отчёта и
 * построению их диаграммы. По аннотации {@link Component} имеет bean name TOTAL_REVISIT_USERS,
 * по которому к нему можно обратиться.
 */
@Component(value = "TOTAL_REVISIT_USERS")
public class HsTotalRevisitUsersChart extends DefaultReportCreator {

  /** Поле, содержащее логический тип действия сообщения к SoftWLC. */
  private static final String nbiAction = "TOTAL_USER_RETURN_TIME_STAT";

  /** Поле, содержащее название набора данных шаблона отчёта. */
  private static final String templateDataSet = "totalRevisitUsersDataSet";

  /** Ключ для локализованния заголовка диаграммы. */
  private static final String chartLegendLocaleKey = "hs.chart.total_revisit_users.legend";

  /** Поле для работы с логами. */
  private static final Logger logger = LoggerFactory.getLogger(HsTotalRevisitUsersChart.class);

  /**
   * Метод для получения информации о {@link #logger}.
   * @return - {@link #logger}.
   */
  @Override
  public Logger getLogger() {
    return logger;
  }

  /**
   * Метод для получения информации о {@link #templateDataSet}.
   * @return - {@link #templateDataSet}.
   */
  @Override
  public String getTemplateDataSet() {
    return templateDataSet;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public NbiParameterArray prepareParams(Map<String, String> fullReportParams) {
    // Only START_DATE and END_DATE go to the base parameters; the rest are appended to the same
    // list.
    NbiParameterArray nbiParamsArray = prepareBaseParams(fullReportParams.get("START_DATE"), fullReportParams.get("END_DATE"));
    List<NbiParameter> nbiParameters = nbiParamsArray.getParameter();
    nbiParameters.add(createNbiParameter("step", fullReportParams.get("step")));
    // client_type is fixed to hotspot whatever the request says, so this chart never switches on
    // client_type.
    nbiParameters.add(createNbiParameter("client_type", "hotspot"));
    nbiParameters.add(createNbiParameter("filter_ap_domain", fullReportParams.get("domain")));
    // The request key return_visit_period is sent as return_period_s; when it is absent, the value
    // is null.
    nbiParameters.add(createNbiParameter("return_period_s", fullReportParams.get("return_visit_period")));
    // The legend key is always the hotspot one and overwrites any locale_key already in the
    // caller's map.
    fullReportParams.put("locale_key", chartLegendLocaleKey);
    // filter_nas_ip is the only parameter that is left out when absent.
    if (fullReportParams.containsKey("filter_nas_ip")) {
      nbiParameters.add(createNbiParameter("filter_nas_ip", fullReportParams.get("filter_nas_ip")));
    }

    return nbiParamsArray;
  }

  @Override
  public NbiResponse getStatistics(Map<String, String> fullReportParams, RadiusNbiClient nbiClient,
                                   NbiParameterArray nbiParamsArray) {
    // The language is passed through unchanged.
    NbiCodeRadiusTimeStatisticResponce response = nbiClient.getPort()
        .retrieveTimeStatistic(nbiAction, nbiParamsArray, fullReportParams.get("language"));
    // The message names the returned users statistic.
    checkResponse(response, "Error retrieving returned users statistics");
    return response;
  }

  /**
   * Метод для преобразования результата ответа от {@link RadiusNbiClient} в dto диаграммы {@link BarChartDto}.
   * @param preparedReportParams - результат ответа от {@link RadiusNbiClient} после обработки.
   * @param locale - используемая локаль пользователя.
   * @param localeKey - используемый ключ локализации.
   * @see LocalDateTime
   * @see BarChartDto
   * @see ReportUtils
   * @return - иммутабельный {@link List} объектов {@link BarChartDto}.
   */
  @Override
  public List<? extends ReportDto> fillReportDtoListChart(
      Map<String, Double> preparedReportParams, Locale locale, String localeKey) {
    // Keys are dates in dateFormat and values are counts held as Double.
    List<BarChartDto> result = new ArrayList<>();
    for (String date : preparedReportParams.keySet()) {
      // The legend is resolved again on every iteration, but the result is the same for each bar;
      // intValue truncates, and a null value throws.
      result.add(new BarChartDto(
          date,
          preparedReportParams.get(date).intValue(),
          ReportUtils.getLocalizedMessage(localeKey, locale)));
    }

    // Rows are ordered by parsed date; a key that does not match dateFormat fails the whole list.
    return result.stream()
        .sorted(Comparator.comparing(item -> LocalDateTime.from(dateFormat.parse(item.getDate()))))
        .toList();
  }

  /**
   * Метод для преобразования результата ответа от {@link RadiusNbiClient} в dto таблицы {@link CommonTwoParametersDto}.
   * @param preparedReportParams - результат ответа от {@link RadiusNbiClient} после обработки.
   * @see LocalDateTime
   * @see CommonTwoParametersDto
   * @return - иммутабельный {@link List} объектов {@link CommonTwoParametersDto}.
   */
  @Override
  public List<? extends ReportDto> fillReportDtoListTable(Map<String, Double> preparedReportParams) {
    List<CommonTwoParametersDto> result = new ArrayList<>();
    for (Map.Entry<String, Double> entry : preparedReportParams.entrySet()) {
      // The count is shown truncated, for example 3.7 gives "3".
      result.add(new CommonTwoParametersDto(
          entry.getKey(),
          Integer.toString(entry.getValue().intValue())
      ));
    }

    // The table uses the same date order as the chart.
    return result.stream()
        .sorted(Comparator.comparing(item -> LocalDateTime.from(dateFormat.parse(item.getFirstParameter()))))
        .toList();
  }
}
