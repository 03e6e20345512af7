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
 * Класс, содержащий логику для обработки запроса статистики онлайн юзеров на хотспоте и построению их диаграммы и таблицы.
 * По аннотации {@link Component} имеет bean name TOTAL_ONLINE_USERS, по которому к нему можно обратиться.
 */
@Component(value = "TOTAL_ONLINE_USERS")
public class HsTotalOnlineUsersChart extends DefaultReportCreator {

  /** Поле, содержащее логический тип действия сообщения к SoftWLC. */
  private static final String nbiAction = "TOTAL_ONLINE_USERS_TIME_STAT";

  /** Поле, содержащее название набора данных шаблона отчёта. */
  private static final String templateDataSet = "onlineUsersDataSet";

  /** Ключ для локализованния заголовка диаграммы для hotspot отчёта. */
  private static final String hotspotChartLegendLocaleKey = "hs.chart.total_online_users.legend";

  /** Ключ для локализованния заголовка диаграммы для enterprise отчёта. */
  private static final String enterpriseChartLegendLocaleKey = "ent.chart.total_online_users.legend";

  /** Поле для работы с логами. */
  private static final Logger logger = LoggerFactory.getLogger(HsTotalOnlineUsersChart.class);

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
    // Only START_DATE and END_DATE go to the base parameters; the remaining ones are appended to
    // the returned list in place.
    NbiParameterArray nbiParamsArray = prepareBaseParams(fullReportParams.get("START_DATE"), fullReportParams.get("END_DATE"));
    List<NbiParameter> nbiParameters = nbiParamsArray.getParameter();
    // When "step" is absent, a parameter with a null value is still added; only filter_nas_ip is
    // optional.
    nbiParameters.add(createNbiParameter("step", fullReportParams.get("step")));
    nbiParameters.add(createNbiParameter("client_type", fullReportParams.get("client_type")));
    // The request key "domain" is sent under the name filter_ap_domain.
    nbiParameters.add(createNbiParameter("filter_ap_domain", fullReportParams.get("domain")));
    if (fullReportParams.containsKey("filter_nas_ip")) {
      nbiParameters.add(createNbiParameter("filter_nas_ip", fullReportParams.get("filter_nas_ip")));
    }
    // A null client_type makes this switch throw NullPointerException.
    switch (fullReportParams.get("client_type")) {
      // This writes into the caller's map; any other client_type leaves locale_key as it was
      // before.
      case "hotspot" -> fullReportParams.put("locale_key", hotspotChartLegendLocaleKey);
      case "enterprise" -> fullReportParams.put("locale_key", enterpriseChartLegendLocaleKey);
    }

    return nbiParamsArray;
  }

  @Override
  public NbiCodeRadiusTimeStatisticResponce getStatistics(Map<String, String> fullReportParams, RadiusNbiClient nbi,
                                                    NbiParameterArray nbiParamsArray) {
    // The raw "language" value is sent without normalisation.
    NbiCodeRadiusTimeStatisticResponce response = nbi.getPort()
        .retrieveTimeStatistic(nbiAction, nbiParamsArray, fullReportParams.get("language"));
    // The message names online users so that a failed call can be traced to this chart.
    checkResponse(response, "Error retrieving online users statistics");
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
  public List<? extends ReportDto> fillReportDtoListChart(Map<String, Double> preparedReportParams, Locale locale, String localeKey) {
    // Keys are dates in dateFormat and values are counts held as Double.
    List<BarChartDto> result = new ArrayList<>();
    // The legend is looked up once and shared by every bar.
    String localizedMessage = ReportUtils.getLocalizedMessage(localeKey, locale);
    for (Map.Entry<String, Double> entry : preparedReportParams.entrySet()) {
      // intValue truncates, so 5.8 becomes a bar of 5; a null value throws.
      result.add(new BarChartDto(
          entry.getKey(),
          entry.getValue().intValue(),
          localizedMessage));
    }

    // Rows are sorted by parsed date, because the map's own order is not relied on; a key that
    // cannot be parsed fails the sort.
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
      // The table cell is the truncated count as text, for example 7.2 gives "7".
      result.add(new CommonTwoParametersDto(
          entry.getKey(),
          Integer.toString(entry.getValue().intValue())));
    }

    // Sorting matches the chart so that the table and the bars line up by date.
    return result.stream()
        .sorted(Comparator.comparing(item -> LocalDateTime.from(dateFormat.parse(item.getFirstParameter()))))
        .toList();
  }
}
