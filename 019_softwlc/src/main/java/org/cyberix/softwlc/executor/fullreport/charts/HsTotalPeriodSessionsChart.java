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
 * Класс, содержащий логику для обработки запроса статистики по сессиям за период на хотспоте и построению их диаграммы.
 * По аннотации {@link Component} имеет bean name TOTAL_PERIOD_SESSIONS, по которому к нему можно обратиться.
 */
@Component(value = "TOTAL_PERIOD_SESSIONS")
public class HsTotalPeriodSessionsChart extends DefaultReportCreator {

  /** Поле, содержащее логический тип действия сообщения к SoftWLC. */
  private static final String nbiAction = "TOTAL_SESSION_TIME_STAT";

  /** Поле, содержащее название набора данных шаблона отчёта. */
  private static final String templateDataSet = "sessionsDataSet";

  /** Ключ для локализованния заголовка диаграммы для hotspot отчёта. */
  private static final String hotspotChartLegendLocaleKey = "hs.chart.session_for_period.legend";

  /** Ключ для локализованния заголовка диаграммы для enterprise отчёта. */
  private static final String enterpriseChartLegendLocaleKey = "ent.chart.session_for_period.legend";

  /** Поле для работы с логами. */
  private static final Logger logger = LoggerFactory.getLogger(HsTotalPeriodSessionsChart.class);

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
    // The base parameters carry only START_DATE and END_DATE; the rest are appended to the same
    // list.
    NbiParameterArray nbiParamsArray = prepareBaseParams(fullReportParams.get("START_DATE"), fullReportParams.get("END_DATE"));
    List<NbiParameter> nbiParameters = nbiParamsArray.getParameter();
    // An absent "step" still produces a parameter with a null value, while filter_nas_ip is added
    // only when present.
    nbiParameters.add(createNbiParameter("step", fullReportParams.get("step")));
    nbiParameters.add(createNbiParameter("client_type", fullReportParams.get("client_type")));
    // The request key "domain" maps to the parameter filter_ap_domain.
    nbiParameters.add(createNbiParameter("filter_ap_domain", fullReportParams.get("domain")));
    if (fullReportParams.containsKey("filter_nas_ip")) {
      nbiParameters.add(createNbiParameter("filter_nas_ip", fullReportParams.get("filter_nas_ip")));
    }
    // If client_type is missing, the switch on the String throws NullPointerException.
    switch (fullReportParams.get("client_type")) {
      // This stores locale_key in the caller's map for later lookup of the legend; other client
      // types set nothing.
      case "hotspot" -> fullReportParams.put("locale_key", hotspotChartLegendLocaleKey);
      case "enterprise" -> fullReportParams.put("locale_key", enterpriseChartLegendLocaleKey);
    }

    return nbiParamsArray;
  }

  @Override
  public NbiCodeRadiusTimeStatisticResponce getStatistics(Map<String, String> fullReportParams,
                                                          RadiusNbiClient nbi, NbiParameterArray nbiParamsArray) {
    // The language is forwarded exactly as it arrived.
    NbiCodeRadiusTimeStatisticResponce response = nbi.getPort()
        .retrieveTimeStatistic(nbiAction, nbiParamsArray, fullReportParams.get("language"));
    // The message identifies this as the sessions-by-period statistic.
    checkResponse(response, "Error retrieving sessions by period statistics");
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
    // Each map entry becomes one bar; the key is a date string and the value a session figure.
    List<BarChartDto> result = new ArrayList<>();
    // The legend is resolved once and reused for every bar.
    String localizedMessage = ReportUtils.getLocalizedMessage(localeKey, locale);
    for (Map.Entry<String, Double> entry : preparedReportParams.entrySet()) {
      // intValue drops the fraction, so 4.99 becomes 4; a null value throws NullPointerException.
      result.add(new BarChartDto(
          entry.getKey(),
          entry.getValue().intValue(),
          localizedMessage));
    }

    // The result is ordered by parsed date, and any key that does not fit dateFormat makes the
    // sort throw.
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
      // The table shows the truncated integer as text, for example 10.5 gives "10".
      result.add(new CommonTwoParametersDto(
          entry.getKey(),
          Integer.toString(entry.getValue().intValue())));
    }

    // The table uses the same date order as the chart.
    return result.stream()
        .sorted(Comparator.comparing(item -> LocalDateTime.from(dateFormat.parse(item.getFirstParameter()))))
        .toList();
  }
}
