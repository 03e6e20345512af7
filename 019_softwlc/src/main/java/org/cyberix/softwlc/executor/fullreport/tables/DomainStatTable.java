/*
 * Builds the per-domain traffic table, with one row per SSID type and a total row. createReport
 * reads the locale, fetches the domain's per-SSID-type statistics from the RADIUS NBI service
 * through getStatistics, and turns them into localized rows with fillReportDtoList. It then fills
 * a Jasper table template with those rows. Failures while fetching or filling are logged and
 * stored as localized messages in the shared errorMap under the handler's localized name, and the
 * future then completes with an empty list.
 */
package org.cyberix.softwlc.executor.fullreport.tables;

import com.sun.xml.ws.client.ClientTransportException;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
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
import org.cyberix.radius.nbi.object.response.domaintraffic.xsd.NbiDomainSsidTypeStatisticItem;
import org.cyberix.radius.nbi.object.response.domaintraffic.xsd.NbiDomainSsidTypeStatisticResponse;
import org.cyberix.radius.nbi.object.response.xsd.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.xsd.NbiResponse;
import org.cyberix.softwlc.executor.fullreport.DomainStat;
import org.cyberix.softwlc.executor.fullreport.ReportUtils;
import org.cyberix.softwlc.executor.fullreport.SsidType;
import org.cyberix.softwlc.executor.fullreport.dto.DomainStatTableDto;
import org.cyberix.softwlc.executor.fullreport.dto.ReportDto;
import org.cyberix.softwlc.executor.fullreport.enums.ReportError;
import org.cyberix.softwlc.executor.fullreport.enums.TrafficUnit;
import org.cyberix.softwlc.executor.misc.ReportCheckbox;
import org.cyberix.softwlc.executor.services.NbiClient;
import org.cyberix.softwlc.executor.services.executor.report_interfaces.DefaultReportCreator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Обработчик генерации таблицы общей статистики по трафику
 */
@Component("DOMAIN_STAT")
public class DomainStatTable extends DefaultReportCreator {
    /**
     * Parameter name under which createReport passes the row data source to the Jasper template.
     */
    private static final String templateDataSet = "domainStatDataSet";
    private final Logger logger = LoggerFactory.getLogger(DomainStatTable.class);

    @Override
    public Logger getLogger() {
        return this.logger;
    }

    @Override
    public String getTemplateDataSet() {
        return templateDataSet;
    }

    @Override
    protected NbiParameterArray prepareParams(Map<String, String> fullReportParams) {
        // getStatistics reads the first and second parameters of the resulting array back as start
        // and end, so the array must keep that order.
        String startDateString = fullReportParams.get("START_DATE");
        String endDateString = fullReportParams.get("END_DATE");

        return prepareBaseParams(startDateString, endDateString);
    }

    @Override
    protected NbiResponse getStatistics(Map<String, String> fullReportParams, RadiusNbiClient nbiClient, NbiParameterArray nbiParameterArray) {
        // Only one leading dot is removed, so ".site" becomes "site" and "..site" becomes ".site".
        // A missing domain throws NullPointerException here, which createReport reports through
        // its RuntimeException branch.
        String domain = fullReportParams.get("domain");

        if (domain.startsWith(".")) {
            domain = domain.substring(1);
        }

        // The dates are parsed back with dateFormat and sent as XML calendar strings.
        LocalDateTime startTime = LocalDateTime.from(dateFormat.parse(nbiParameterArray.getParameter().get(0).getValue()));
        LocalDateTime endTime = LocalDateTime.from(dateFormat.parse(nbiParameterArray.getParameter().get(1).getValue()));

        return nbiClient.getPort().retrieveDomainSsidTypeStatistic(
                domain,
                ReportUtils.toXMLGregorianCalendar(startTime).toString(),
                ReportUtils.toXMLGregorianCalendar(endTime).toString());
    }

    /**
     * Formats each item's traffic for display but adds the raw byte counts into sumItem, so the
     * total is formatted once with its own unit. Missing types are then padded in, the rows are
     * sorted, and the total row is appended last.
     */
    public List<ReportDto> fillReportDtoList(NbiResponse response, Locale locale) {
        List<ReportDto> result = new ArrayList<>();
        DomainStat sumItem = new DomainStat(
                ReportUtils.getLocalizedMessage(SsidType.total.getKey(), locale),
                0.0,
                0.0,
                0L,
                0L);

        // A response of any other type throws ClassCastException, which createReport reports as a
        // plain runtime error.
        NbiDomainSsidTypeStatisticResponse responseCasted = (NbiDomainSsidTypeStatisticResponse) response;

        for (NbiDomainSsidTypeStatisticItem item : responseCasted.getItems()) {

            // The converter's text is split on a space into a value and a unit key, and only the
            // key is localized, so the code relies on exactly that "value key" shape.
            String[] inTrafficUnitKeyArray = TrafficUnit
                    .convertTrafficBytesToStringWithUnitKey(item.getInputOctets().doubleValue())
                    .split(" ");
            String[] outTrafficUnitKeyArray = TrafficUnit
                    .convertTrafficBytesToStringWithUnitKey(item.getOutputOctets().doubleValue())
                    .split(" ");

            String inTrafficWithUnitLocalized = "%s %s".formatted(
                    inTrafficUnitKeyArray[0],
                    ReportUtils.getLocalizedMessage(inTrafficUnitKeyArray[1], locale));
            String outTrafficWithUnitLocalized = "%s %s".formatted(
                    outTrafficUnitKeyArray[0],
                    ReportUtils.getLocalizedMessage(outTrafficUnitKeyArray[1], locale));

            // Sums are taken in bytes, not from the formatted strings: items with 1000 and 500
            // input octets give an incoming total of 1500.0. Unique MAC and login counts are added
            // per type, so the total is the sum of the per-type counts.
            sumItem.setIncomingTraffic(sumItem.getIncomingTraffic() + item.getInputOctets().doubleValue());
            sumItem.setOutgoingTraffic(sumItem.getOutgoingTraffic() + item.getOutputOctets().doubleValue());
            sumItem.setUniqueMacCount(sumItem.getUniqueMacCount() + item.getCountUnicMac());
            sumItem.setUniqueClientsCount(sumItem.getUniqueClientsCount() + item.getCountUnicLogin());

            // The outgoing string is passed before the incoming one, and the total row uses the
            // same order.
            result.add(new DomainStatTableDto(
                    ReportUtils.getLocalizedMessage(SsidType.getLocalizationKeyByCode(item.getSsidType().intValue()), locale),
                    outTrafficWithUnitLocalized,
                    inTrafficWithUnitLocalized,
                    item.getCountUnicMac(),
                    item.getCountUnicLogin()));
        }
        // Padding runs before the sort and before the total row exists, so the padded rows are
        // sorted with the rest and the total is never padded.
        fillInAbsentTableData(result, locale);

        String[] sumInTrafficUnitArray = TrafficUnit
                .convertTrafficBytesToStringWithUnitKey(sumItem.getIncomingTraffic())
                .split(" ");
        String[] sumOutTrafficUnitArray = TrafficUnit
                .convertTrafficBytesToStringWithUnitKey(sumItem.getOutgoingTraffic())
                .split(" ");

        DomainStatTableDto sumDomainStatTableDto = new DomainStatTableDto(
                sumItem.getTrafficType(),
                "%s %s".formatted(
                        sumOutTrafficUnitArray[0],
                        ReportUtils.getLocalizedMessage(sumOutTrafficUnitArray[1], locale)),
                "%s %s".formatted(
                        sumInTrafficUnitArray[0],
                        ReportUtils.getLocalizedMessage(sumInTrafficUnitArray[1], locale)),
                sumItem.getUniqueMacCount(),
                sumItem.getUniqueClientsCount());

        // The sort key is the SsidType code looked up from the lower-cased trafficType text. The
        // total row is appended after sorting, so it always ends the table.
        result.sort(Comparator.comparing(item -> SsidType.getCodeByKey(((DomainStatTableDto) item)
                .getTrafficType().toLowerCase())));
        result.add(sumDomainStatTableDto);

        return result;
    }

    /**
     * Дополняет таблицу строками с нулевыми значениями для типов трафика, которых нет в данных.
     * @param tableData собранная изначальная таблица данных
     */
    private void fillInAbsentTableData(List<ReportDto> tableData, Locale locale){
        // Types are matched by their localized label against each row's trafficType. If the
        // response covers only one type, every other type except total gets a row showing 0 in the
        // localized byte unit for both directions and zero counts.
        for (SsidType ssidType: SsidType.values()){
            if (ssidType!= SsidType.total) {
                String trafficTypeKey = ReportUtils.getLocalizedMessage(ssidType.getKey(), locale);
                if (!tableData.stream().anyMatch(dto -> Objects.equals(((DomainStatTableDto) dto).getTrafficType(), trafficTypeKey))) {
                    tableData.add(new DomainStatTableDto(
                            ReportUtils.getLocalizedMessage(ssidType.getKey(), locale),
                            "%s %s".formatted(
                                    0,
                                    ReportUtils.getLocalizedMessage(TrafficUnit.B.getKey(), locale)),
                            "%s %s".formatted(
                                    0,
                                    ReportUtils.getLocalizedMessage(TrafficUnit.B.getKey(), locale)),
                            0L,
                            0L));
                }
            }
        }
    }
 /**
  * Runs asynchronously and always returns an already completed future. It holds a filled print
  * only when both the fetch and the fill succeed.
  */
 @Override
 @Async
 public CompletableFuture<List<JasperPrint>> createReport(
         Map<String, String> fullReportParams,
         NbiClient nbiClient,
         String jrxmlFileName,
         MutablePair<Boolean, Boolean> mode,
         ConcurrentHashMap<String, List<String>> errorMap) {
     // The locale comes from the "language" parameter and is used for both the row labels and the
     // error messages.
     Locale locale = StringUtils.parseLocale(fullReportParams.get("language"));

     NbiParameterArray nbiParameterArray = prepareParams(fullReportParams);
     List<ReportDto> reportElementData = new ArrayList<>();
     List<String> errorList = new ArrayList<>();
     // The fetch and the row building share one try, so conversion errors such as a bad cast also
     // land in the handlers below.
     try {
         var nbi = nbiClient.getNbiClient();
         NbiResponse response = getStatistics(fullReportParams, nbi, nbiParameterArray);
         reportElementData.addAll(fillReportDtoList(response, locale));
     } catch (ClientTransportException cte) {
         // A 504 gateway response is reported as a timeout. Any other ClientTransportException is
         // reported with its own message.
         if (cte.getMessage().contains("504: Gateway")) {
             String errorMessage = ReportUtils.getLocalizedMessage(ReportError.TIMEOUT_EXCEPTION_MSG.getErrorKey(), locale);
             getLogger().error(errorMessage);
             errorList.add(errorMessage);
         } else {
             String errorMessage = cte.getLocalizedMessage();
             getLogger().error(errorMessage);
             errorList.add(errorMessage);
         }
     } catch (WebServiceException se) {
         String errorMessage = ReportUtils.getLocalizedMessage(ReportError.NBI_INCORRECT_VERSION_MSG.getErrorKey(), locale);
         getLogger().error(errorMessage);
         errorList.add(errorMessage);
     } catch (RuntimeException re) {
         String errorMessage = re.getLocalizedMessage();
         getLogger().error(errorMessage);
         errorList.add(errorMessage);
     }

     // The localized handler name is the key under which this report's errors are stored in
     // errorMap.
     String localizedHandlerName = ReportUtils.getLocalizedMessage(ReportCheckbox.getKeyByName(jrxmlFileName), locale);

     // After a fetch failure no template is compiled, and an empty list is returned.
     if (!errorList.isEmpty()) {
         errorMap.put(localizedHandlerName, errorList);
         return CompletableFuture.completedFuture(List.of());
     }

     List<JasperPrint> readyReports = new ArrayList<>();
     Map<String, Object> reportParams = new HashMap<>();
     try {
         // The template path is the table path plus the file name plus "_TABLE.jrxml", so
         // "DOMAIN_STAT" resolves to "DOMAIN_STAT_TABLE.jrxml" under that path.
         JasperReport reportTable = getCompiledReport(
                 getTablePathTemplate() + jrxmlFileName + "_TABLE.jrxml");
         JRBeanCollectionDataSource cyberixDatasource = new JRBeanCollectionDataSource(reportElementData);
         reportParams.put(getTemplateDataSet(), cyberixDatasource);
         ReportUtils.setLocalizedParameters(reportParams, locale);
         // The rows go in as a parameter data source, while the main report is filled from
         // JREmptyDataSource, whose single record makes its band print once.
         readyReports.add(JasperFillManager.fillReport(reportTable, reportParams, new JREmptyDataSource()));

     } catch (Exception e) {
         String message = ReportUtils.getLocalizedMessage(ReportError.REPORT_GENERATION_ERROR_TABLE.getErrorKey(), locale);
         getLogger().error(message, e);
         errorList.add(message);
     }

     // At this point errorList can only hold the fill error, because any fetch errors already
     // caused a return.
     if (!errorList.isEmpty()) {
         errorMap.put(localizedHandlerName, errorList);
     }

     return CompletableFuture.completedFuture(readyReports);
 }

}
