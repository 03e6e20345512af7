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
import org.springframework.util.StringUtils;

/**
 * Класс, содержащий логику для обработки запроса статистики по обновлённым юзерам на хотспоте и построению их диаграммы.
 * По аннотации {@link Component} имеет bean name TOTAL_RENEW_USERS, по которому к нему можно обратиться.
 */
@Component(value = "TOTAL_RENEW_USERS")
public class HsTotalRenewedUsersChart extends DefaultReportCreator {

  /** Поле, содержащее логический тип действия сообщения к SoftWLC. */
  private static final String nbiAction = "TOTAL_UPDATED_USERS_TIME_STAT";

  /** Поле, содержащее название набора данных шаблона отчёта. */
  private static final String templateDataSet = "updatedUsersDataSet";

  /** Ключ для локализованния заголовка диаграммы для hotspot отчёта. */
  private static final String hotspotChartLegendLocaleKey = "hs.chart.total_renewed_users.legend";

  /** Ключ для локализованния заголовка диаграммы для enterprise отчёта. */
  private static final String enterpriseChartLegendLocaleKey = "ent.chart.total_renewed_users.legend";

  /** Поле для работы с логами. */
  private static final Logger logger = LoggerFactory.getLogger(HsTotalRenewedUsersChart.class);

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
    // Only the two dates form the base parameters; the other ones are appended to the returned
    // list.
    NbiParameterArray nbiParamsArray = prepareBaseParams(fullReportParams.get("START_DATE"), fullReportParams.get("END_DATE"));
    List<NbiParameter> nbiParameters = nbiParamsArray.getParameter();
    // An absent "step" still yields a parameter with a null value; filter_nas_ip alone is
    // conditional.
    nbiParameters.add(createNbiParameter("step", fullReportParams.get("step")));
    nbiParameters.add(createNbiParameter("client_type", fullReportParams.get("client_type")));
    // The request key "domain" is sent as filter_ap_domain.
    nbiParameters.add(createNbiParameter("filter_ap_domain", fullReportParams.get("domain")));
    if (fullReportParams.containsKey("filter_nas_ip")) {
      nbiParameters.add(createNbiParameter("filter_nas_ip", fullReportParams.get("filter_nas_ip")));
    }
    // A null client_type throws NullPointerException in this String switch.
    switch (fullReportParams.get("client_type")) {
      // This mutates the caller's map; an unknown client_type leaves locale_key unchanged.
      case "hotspot" -> fullReportParams.put("locale_key", hotspotChartLegendLocaleKey);
      case "enterprise" -> fullReportParams.put("locale_key", enterpriseChartLegendLocaleKey);
    }

    return nbiParamsArray;
  }

  @Override
  public NbiCodeRadiusTimeStatisticResponce getStatistics(Map<String, String> fullReportParams, RadiusNbiClient nbi,
                                                          NbiParameterArray nbiParamsArray) {
    // StringUtils.parseLocale normalises the tag, so "en-US" or "en_US" are both sent as "en_US";
    // an empty string gives null and then a NullPointerException on toString.
    Locale locale = StringUtils.parseLocale(fullReportParams.get("language"));
    NbiCodeRadiusTimeStatisticResponce response = nbi.getPort()
        .retrieveTimeStatistic(nbiAction, nbiParamsArray, locale.toString());
    // The message names the updated users statistic.
    checkResponse(response, "Error retrieving updated users statistics");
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
  public List<? extends ReportDto> fillReportDtoListChart(Map<String, Double> preparedReportParams,
                                                          Locale locale, String localeKey) {
    // Keys are date strings parsed later with dateFormat, and values are counts held as Double.
    List<BarChartDto> result = new ArrayList<>();
    // The localized legend is computed once for all bars.
    String localizedMessage = ReportUtils.getLocalizedMessage(localeKey, locale);
    for (Map.Entry<String, Double> entry : preparedReportParams.entrySet()) {
      // intValue truncates, so 2.6 becomes 2; a null value throws.
      result.add(new BarChartDto(
          entry.getKey(),
          entry.getValue().intValue(),
          localizedMessage));
    }

    // Sorting by parsed date defines the bar order; a key that cannot be parsed aborts the method.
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
      // The cell holds the truncated count as text.
      result.add(new CommonTwoParametersDto(
          entry.getKey(),
          Integer.toString(entry.getValue().intValue())));
    }

    // The same date ordering as the chart keeps the table and the chart aligned.
    return result.stream()
        .sorted(Comparator.comparing(item -> LocalDateTime.from(dateFormat.parse(item.getFirstParameter()))))
        .toList();
  }
}
