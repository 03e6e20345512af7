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
import org.cyberix.softwlc.executor.fullreport.ReportUtils;
import org.cyberix.softwlc.executor.fullreport.dto.BarChartDto;
import org.cyberix.softwlc.executor.fullreport.dto.CommonTwoParametersDto;
import org.cyberix.softwlc.executor.fullreport.dto.ReportDto;
import org.cyberix.softwlc.executor.services.executor.report_interfaces.DefaultReportCreator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Класс, содержащий логику для обработки запроса статистики по созданным юзерам на хотспоте и построению их диаграммы.
 * По аннотации {@link Component} имеет bean name TOTAL_NEW_USERS, по которому к нему можно обратиться.
 */
@Component(value = "TOTAL_NEW_USERS")
public class HsTotalNewUsersChart extends DefaultReportCreator {

  /** Поле, содержащее логический тип действия сообщения к SoftWLC. */
  private static final String nbiAction = "TOTAL_CREATED_USERS_TIME_STAT";

  /** Поле, содержащее название набора данных шаблона отчёта. */
  private static final String templateDataSet = "newUsersDataSet";

  /** Ключ для локализованния заголовка диаграммы для hotspot отчёта. */
  private static final String hotspotChartLegendLocaleKey = "hs.chart.total_new_users.legend";

  /** Ключ для локализованния заголовка диаграммы для enterprise отчёта. */
  private static final String enterpriseChartLegendLocaleKey = "ent.chart.total_new_users.legend";

  /** Поле для работы с логами. */
  private static final Logger logger = LoggerFactory.getLogger(HsTotalNewUsersChart.class);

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
    // Only START_DATE and END_DATE go to the base parameters; every other request parameter is
    // appended after them, so the base list must stay mutable.
    NbiParameterArray nbiParamsArray = prepareBaseParams(fullReportParams.get("START_DATE"), fullReportParams.get("END_DATE"));
    List<NbiParameter> nbiParameters = nbiParamsArray.getParameter();
    // A missing "step" key still adds a parameter, with a null value from the map; only
    // filter_nas_ip is left out when absent.
    nbiParameters.add(createNbiParameter("step", fullReportParams.get("step")));
    nbiParameters.add(createNbiParameter("client_type", fullReportParams.get("client_type")));
    // The request key "domain" is sent under the name filter_ap_domain.
    nbiParameters.add(createNbiParameter("filter_ap_domain", fullReportParams.get("domain")));
    if (fullReportParams.containsKey("filter_nas_ip")) {
      nbiParameters.add(createNbiParameter("filter_nas_ip", fullReportParams.get("filter_nas_ip")));
    }
    // A switch on a String throws NullPointerException when client_type is absent, so the caller
    // must always supply it.
    switch (fullReportParams.get("client_type")) {
      // This writes into the caller's map; any client_type other than hotspot or enterprise leaves
      // locale_key unset or stale.
      case "hotspot" -> fullReportParams.put("locale_key", hotspotChartLegendLocaleKey);
      case "enterprise" -> fullReportParams.put("locale_key", enterpriseChartLegendLocaleKey);
    }

    return nbiParamsArray;
  }

  @Override
  public NbiCodeRadiusTimeStatisticResponce getStatistics(Map<String, String> fullReportParams, RadiusNbiClient nbi,
                                   NbiParameterArray nbiParamsArray) {
    // The language string is passed through as given, unlike the renewed users chart, which
    // normalises it first.
    NbiCodeRadiusTimeStatisticResponce response = nbi.getPort()
        .retrieveTimeStatistic(nbiAction, nbiParamsArray, fullReportParams.get("language"));
    // The error text names this statistic so that failures from the different charts can be told
    // apart.
    checkResponse(response, "Error retrieving new users statistics");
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
    // Each key is a date string that is later parsed with dateFormat, and each value is a count
    // held as a Double.
    List<BarChartDto> result = new ArrayList<>();
    String localizedMessage = ReportUtils.getLocalizedMessage(localeKey, locale);

    for (String key : preparedReportParams.keySet()) {
      // intValue truncates toward zero, so 3.9 becomes 3; a null value for a key throws
      // NullPointerException.
      result.add(new BarChartDto(key, preparedReportParams.get(key).intValue(), localizedMessage));
    }

    // Map order is not relied on; the rows are sorted by parsed date, and a key that dateFormat
    // cannot parse fails the whole list.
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
      // The count is turned into text after truncation, so 12.7 shows as "12" in the table.
      result.add(new CommonTwoParametersDto(
          entry.getKey(),
          Integer.toString(entry.getValue().intValue())));
    }

    // The table uses the same date order as the chart, so both show matching rows.
    return result.stream()
        .sorted(Comparator.comparing(item -> LocalDateTime.from(dateFormat.parse(item.getFirstParameter()))))
        .toList();
  }
}
