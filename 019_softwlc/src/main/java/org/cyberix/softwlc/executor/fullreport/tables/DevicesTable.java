/*
 * Builds the "DEVICES" table report: a list of access points from the Radius NBI for one domain,
 * one row each. createReport drives the flow: prepareParams builds fixed query parameters,
 * getStatistics fetches every page into the first response, fillReportDtoList turns each item into
 * a DevicesTableDto, and the list fills a compiled Jasper table template. Failures at each stage
 * become localized messages in the shared errorMap under the localized handler name, instead of
 * being thrown.
 */
package org.cyberix.softwlc.executor.fullreport.tables;

import com.sun.xml.ws.client.ClientTransportException;

import java.time.ZoneId;
import java.util.ArrayList;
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
import org.cyberix.radius.nbi.object.ems.aplist.xsd.GetGeoObjectListRequest;
import org.cyberix.radius.nbi.object.ems.aplist.xsd.NbiDomainFilter;
import org.cyberix.radius.nbi.object.ems.aplist.xsd.NbiFreeSearchFilter;
import org.cyberix.radius.nbi.object.response.geo.list.xsd.NbiGeoApListItem;
import org.cyberix.radius.nbi.object.response.geo.list.xsd.NbiGetGeoApListResponse;
import org.cyberix.radius.nbi.object.response.xsd.NbiParameter;
import org.cyberix.radius.nbi.object.response.xsd.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.xsd.NbiResponse;
import org.cyberix.softwlc.executor.fullreport.DeviceStatusCode;
import org.cyberix.softwlc.executor.fullreport.ReportUtils;
import org.cyberix.softwlc.executor.fullreport.dto.DevicesTableDto;
import org.cyberix.softwlc.executor.fullreport.dto.ReportDto;
import org.cyberix.softwlc.executor.fullreport.enums.ReportError;
import org.cyberix.softwlc.executor.fullreport.enums.TrafficUnit;
import org.cyberix.softwlc.executor.misc.Const;
import org.cyberix.softwlc.executor.misc.ReportCheckbox;
import org.cyberix.softwlc.executor.services.NbiClient;
import org.cyberix.softwlc.executor.services.executor.report_interfaces.DefaultReportCreator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("DEVICES")
public class DevicesTable extends DefaultReportCreator {
    /**
     * Name of the report parameter that carries the bean data source. The table template reads its
     * rows from this parameter, not from the main data source.
     */
    private static final String templateDataSet = "cyberixApDataSet";
    private static final Logger logger = LoggerFactory.getLogger(DevicesTable.class);

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public String getTemplateDataSet() {
        return templateDataSet;
    }

    /**
     * Ignores fullReportParams and always sends the same filters. The "offset" parameter starts at
     * "0" and getStatistics changes it in place while paging. The "limit" value is also the
     * full-page size the paging loop compares against.
     */
    @Override
    public NbiParameterArray prepareParams(Map<String, String> fullReportParams) {
        NbiParameterArray nbiParamsArray = new NbiParameterArray();
        List<NbiParameter> nbiParameters = nbiParamsArray.getParameter();
        nbiParameters.add(createNbiParameter("orderType", "ASC"));
        nbiParameters.add(createNbiParameter("types", "WEP,WOP,GenericAp,WB,ESR,MES"));
        nbiParameters.add(createNbiParameter("offset", "0"));
        nbiParameters.add(createNbiParameter("orderFields", "name"));
        nbiParameters.add(createNbiParameter("limit", String.valueOf(Const.MAX_AP_LIMIT_PARAMETER_VALUE)));
        nbiParameters.add(createNbiParameter("esrmode", "-1"));
        nbiParameters.add(createNbiParameter("ott", "-1"));
        nbiParameters.add(createNbiParameter("status", "0,1,2,3,4,5"));
        return nbiParamsArray;
    }

    @Override
    protected NbiResponse getStatistics(Map<String, String> fullReportParams, RadiusNbiClient nbiClient, NbiParameterArray nbiParameterArray) {

        GetGeoObjectListRequest request = new GetGeoObjectListRequest();

        // Создаём фильтр по ключевому слову по аналогии с окном поиска на вкладке AP List
        NbiFreeSearchFilter freeSearchFilter = new NbiFreeSearchFilter();
        freeSearchFilter.setSearchString(null);
        request.setFreeSearch(freeSearchFilter);

        // Указываем домен; при вводе имени с ведущей точкой (.Root_domain) ищем также во вложенных доменах
        // допускаем ввод имени домена как в краткой форме (напр., Root_domain), так и в полной (.Root_domain)

        String originalDomain = fullReportParams.get("domain");
        // ".Root_domain" gives name "Root_domain" with nested true, while "Root_domain" gives the
        // same name with nested false. A missing "domain" entry throws a NullPointerException
        // here, which createReport catches as a RuntimeException.
        String adaptedDomain = originalDomain.startsWith(".") ? originalDomain.substring(1) : originalDomain;
        NbiDomainFilter domainFilter = new NbiDomainFilter();
        domainFilter.setName(adaptedDomain);
        domainFilter.setNested(originalDomain.startsWith("."));
        request.getDomains().add(domainFilter);
        request.setParams(nbiParameterArray);

        NbiGetGeoApListResponse response = nbiClient.getPort().getGeoObjectsList(request);
        checkResponse(response, "Error retrieving ap list info");
        // Starting at the limit makes the loop request a second page even when the first page came
        // back short.
        int dataPortionSize = Const.MAX_AP_LIMIT_PARAMETER_VALUE;

        // Запрашиваем следующие порции, пока приходят полные порции по 1000 записей
        while (dataPortionSize == Const.MAX_AP_LIMIT_PARAMETER_VALUE) {
            // The offset object belongs to the same parameter array as the request, so each pass
            // adds the limit to it: with limit L it goes "0", L, 2L. If the item count is an exact
            // multiple of L, the last request returns zero items and ends the loop.
            request.getParams().getParameter().stream()
                    .filter(parameter -> parameter.getName().equals("offset"))
                    .findFirst()
                    .ifPresent(offsetParam ->
                            offsetParam.setValue(String.valueOf(Integer.parseInt(offsetParam.getValue()) + Const.MAX_AP_LIMIT_PARAMETER_VALUE))
                    );
            NbiGetGeoApListResponse nextResponse = nbiClient.getPort().getGeoObjectsList(request);
            checkResponse(nextResponse, "Error retrieving ap list info");
            // Later pages are appended to the first response's item list, so the returned response
            // holds every item. All its other fields come from the first page.
            response.getPortion().getItems().addAll(nextResponse.getPortion().getItems());
            dataPortionSize = nextResponse.getPortion().getItems().size();
        }
        return response;
    }

    /**
     * Casts the response, so only a NbiGetGeoApListResponse is accepted. An item whose status has
     * no DeviceStatusCode makes requireNonNull throw. Max traffic is scaled to the largest unit
     * not above it: 1536 bytes becomes 1.5 with the localized KB label.
     */
    public List<ReportDto> fillReportDtoList(NbiResponse response, Locale locale) {
        List<NbiGeoApListItem> items = ((NbiGetGeoApListResponse) response).getPortion().getItems();

        List<ReportDto> apListInfo = new ArrayList<>();
        for (NbiGeoApListItem item : items) {
            // The disconnect time is shown only when available is 0. It is the item's start time,
            // in the server's default zone, using the inherited dateFormat.
            String disconnectDateStr = (item.getAvailable().intValue() == 0) ?
                    item.getStartTime().toGregorianCalendar().toInstant()
                            .atZone(ZoneId.systemDefault()).format(dateFormat)
                    : "";

            String maxTraffic = TrafficUnit.convertTrafficBytesToStringWithUnitKey(item.getMaxTraffic(),locale);

            apListInfo.add(new DevicesTableDto(
                    item.getName(),
                    Objects.requireNonNull(DeviceStatusCode.getByCode(item.getStatus())).color(),
                    item.getDomain(),
                    item.getMac(),
                    item.getIp(),
                    item.getMaxUsers(),
                    maxTraffic,
                    secondsToStr(item.getUptime().longValue(), locale),
                    disconnectDateStr
            ));
        }
        return apListInfo;
    }

    @Override
    @Async
    public CompletableFuture<List<JasperPrint>> createReport
            (Map<String, String> fullReportParams,
             NbiClient nbiClient,
             String jrxmlFileName,
             MutablePair<Boolean, Boolean> mode,
             ConcurrentHashMap<String, List<String>> errorMap) {

        var locale = StringUtils.parseLocale(fullReportParams.get("language"));
        NbiParameterArray nbiParameterArray = prepareParams(fullReportParams); // Модификация параметров специфичная для каждого обработчика
        List<ReportDto> reportElementData = new ArrayList<>();
        List<String> errorList = new ArrayList<>();
        try {
            RadiusNbiClient nbi = nbiClient.getNbiClient();
            var response = this.getStatistics(fullReportParams, nbi, nbiParameterArray);
            reportElementData = fillReportDtoList(response, locale);
        } catch (ClientTransportException cte) {
            // 504 gateway timeouts are recorded as timeouts. Other transport errors are recorded
            // with their own message.
            if (cte.getMessage().contains("504: Gateway")) {
                var errorMessage = ReportUtils.getLocalizedMessage(ReportError.TIMEOUT_EXCEPTION_MSG.getErrorKey(), locale);
                this.getLogger().error(errorMessage);
                errorList.add(errorMessage);
            } else {
                var errorMessage = cte.getLocalizedMessage();
                this.getLogger().error(errorMessage, cte);
                errorList.add(errorMessage);
            }
        } catch (WebServiceException se) {
            var errorMessage = ReportUtils.getLocalizedMessage(ReportError.NBI_INCORRECT_VERSION_MSG.getErrorKey(),locale);
            this.getLogger().error(errorMessage);
            errorList.add(errorMessage);
        } catch (RuntimeException re) {
            var errorMessage = re.getLocalizedMessage();
            this.getLogger().error(errorMessage);
            errorList.add(errorMessage);
        }
        // Computed once so that fetch errors and rendering errors go under the same errorMap key.
        String localizedHandlerName = ReportUtils.getLocalizedMessage(ReportCheckbox.getKeyByName(jrxmlFileName), locale);

        // Stops before compiling the template, so no partial report is produced when fetching
        // failed.
        if (!errorList.isEmpty()){
            errorMap.put(localizedHandlerName, errorList);
            return CompletableFuture.completedFuture(List.of());
        }

        List<JasperPrint> readyReports = new ArrayList<>();
        try {
            // Будем использовать только одну часть отчёта.
            JasperReport reportTable = getCompiledReport(getTablePathTemplate() + jrxmlFileName + "_TABLE.jrxml");

            JRBeanCollectionDataSource cyberixDatasource = new JRBeanCollectionDataSource(reportElementData);
            Map<String, Object> reportParams = new HashMap<>();
            reportParams.put(templateDataSet, cyberixDatasource);
            ReportUtils.setLocalizedParameters(reportParams, StringUtils.parseLocale(fullReportParams.get("language")));

            // JREmptyDataSource supplies one empty record, so the main report prints once, and the
            // table takes its rows from the parameter set above.
            readyReports.add(JasperFillManager.fillReport(reportTable, reportParams, new JREmptyDataSource()));
        } catch (Exception e) {
            var message = ReportUtils.getLocalizedMessage(ReportError.REPORT_GENERATION_ERROR_TABLE.getErrorKey(), locale);
            this.getLogger().error(message, e);
            errorList.add(message);

        }

        // errorMap is shared with other report creators running at the same time. put replaces any
        // earlier list stored under this handler name.
        if (!errorList.isEmpty()){
            errorMap.put(localizedHandlerName, errorList);
        }
        return CompletableFuture.completedFuture(readyReports);
    }

    /**
     * Splits seconds into years of 365 days, days, hours, minutes and seconds, and leaves out zero
     * parts. 90061 gives 1 day, 1 hour, 1 minute, 1 second, with each label padded by spaces, so
     * the result ends in a space. 0 gives an empty string.
     */
    private String secondsToStr(long seconds, Locale locale) {
        long years = seconds / (3600 * 24 * 365);
        seconds -= years * 3600 * 24 * 365;
        long days = seconds / (3600 * 24);
        seconds -= days * 3600 * 24;
        long hours = seconds / 3600;
        seconds -= hours * 3600;
        long mins = seconds / 60;
        seconds -= mins * 60;

        var yearsStr = String.format(" %s ", ReportUtils.getLocalizedMessage("devices.table.years", locale));
        var daysStr = String.format(" %s ", ReportUtils.getLocalizedMessage("devices.table.days", locale));
        var hoursStr = String.format(" %s ", ReportUtils.getLocalizedMessage("devices.table.hours", locale));
        var minutesStr = String.format(" %s ", ReportUtils.getLocalizedMessage("devices.table.minutes", locale));
        var secondsStr = String.format(" %s ", ReportUtils.getLocalizedMessage("devices.table.seconds", locale));


        return (years > 0 ? years + yearsStr : "") +
                (days > 0 ? days + daysStr : "") +
                (hours > 0 ? hours + hoursStr : "") +
                (mins > 0 ? mins + minutesStr : "") +
                (seconds > 0 ? seconds + secondsStr : "");
    }
}
