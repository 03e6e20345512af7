/*
 * Builds the Wi-Fi summary section of a full report as up to four filled Jasper tables: nodes and
 * users, access points online and offline, SSIDs, and access points by client count. createReport
 * fetches all Wi-Fi network info for the requested domain in one NBI call. If that call fails, it
 * records a localized error and returns an empty list. Otherwise it turns the response into DTO
 * row lists keyed by the public keys at the bottom. Each table is compiled and filled in its own
 * try block from one shared parameter map, so a failing table adds an error message without
 * stopping the others. Errors go into the shared error map under the localized report name, and
 * the prints come back as an already completed future.
 */
package org.cyberix.softwlc.executor.fullreport.tables;

import com.sun.xml.ws.client.ClientTransportException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.ws.WebServiceException;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.apache.commons.lang3.tuple.MutablePair;
import org.cyberix.radius.nbi.client.RadiusNbiClient;
import org.cyberix.radius.nbi.object.ems.xml.allwifinetworkinforesponse.xsd.ApItem;
import org.cyberix.radius.nbi.object.ems.xml.allwifinetworkinforesponse.xsd.GetAllWifiNetworkInfoResponse;
import org.cyberix.radius.nbi.object.ems.xml.allwifinetworkinforesponse.xsd.OnlineByApType;
import org.cyberix.radius.nbi.object.ems.xml.allwifinetworkinforesponse.xsd.SsidItem;
import org.cyberix.radius.nbi.object.ems.xml.allwifinetworkinforesponse.xsd.SsidItemsArray;
import org.cyberix.radius.nbi.object.ems.xml.allwifinetworkinforesponse.xsd.UsersCountItem;
import org.cyberix.radius.nbi.object.response.xsd.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.xsd.NbiResponse;
import org.cyberix.softwlc.executor.fullreport.ReportUtils;
import org.cyberix.softwlc.executor.fullreport.dto.CommonThreeParametersDto;
import org.cyberix.softwlc.executor.fullreport.dto.ReportDto;
import org.cyberix.softwlc.executor.fullreport.dto.WifiSumApMaxUsrInfoDto;
import org.cyberix.softwlc.executor.fullreport.dto.WifiSummaryInfoSsidDto;
import org.cyberix.softwlc.executor.fullreport.enums.ReportError;
import org.cyberix.softwlc.executor.misc.ReportCheckbox;
import org.cyberix.softwlc.executor.services.NbiClient;
import org.cyberix.softwlc.executor.services.executor.report_interfaces.DefaultReportCreator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("WIFI_SUMMARY_INFO")
public class WifiSummaryInfoTable extends DefaultReportCreator {
    /**
     * Each *_DATASET name is the report parameter under which one table's rows are passed, and the
     * matching *_PATTERN is the template file appended to getTablePathTemplate(); the four pairs
     * map one-to-one onto the four tables.
     */
    private static final String NODES_DATASET = "wifiSumNodesInfoDataSet";
    private static final String NODES_USERS_PATTERN = "WIFI_SUM_NODES_USERS_INFO.jrxml";

    private static final String AP_DATASET = "wifiSumApInfoDataSet";
    private static final String AP_PATTERN = "WIFI_SUM_AP_INFO.jrxml";

    private static final String SSID_DATASET = "wifiSsidInfoDataSet";
    private static final String SSID_TABLE_PATTERN = "WIFI_SUM_SSID_INFO.jrxml";

    private static final String AP_MAX_USR_DATASET = "wifiApMaxUsrInfoDataSet";
    private static final String AP_MAX_USR_PATTERN = "WIFI_SUM_AP_MAX_USERS_INFO.jrxml";

    private static final Logger logger = LoggerFactory.getLogger(WifiSummaryInfoTable.class);

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public String getTemplateDataSet() {
        // Returns an empty string because createReport is overridden and passes rows through the
        // four named datasets instead of a single template dataset.
        return "";
    }

    @Override
    protected NbiParameterArray prepareParams(Map<String, String> fullReportParams) {
        // The Wi-Fi info call takes only the domain, so no NBI parameters are built; getStatistics
        // ignores this array.
        return new NbiParameterArray();
    }

    @Override
    protected NbiResponse getStatistics(
            Map<String, String> fullReportParams, RadiusNbiClient nbiClient, NbiParameterArray nbiParameterArray) {
        // Drops the first character of the "domain" parameter before the call; if the parameter is
        // missing, the resulting exception is caught and recorded by createReport.
        return nbiClient.getPort().getAllWifiNetworkInfo(fullReportParams.get("domain").substring(1));
    }

    /**
     * Заполняет все DTO списки
     */
    private Map<String, List<ReportDto>> fillReportDtoLists(GetAllWifiNetworkInfoResponse sumInfoResponse) {
        // ConcurrentHashMap rejects null values; each builder below always returns a list,
        // possibly empty, so every key is present.
        Map<String, List<ReportDto>> tablesFilledDto = new ConcurrentHashMap<>();
        tablesFilledDto.put(NODES_USERS_KEY, getWifiNodesAndUsersTablesInfo(sumInfoResponse));
        tablesFilledDto.put(AP_KEY, getWifiApTableInfo(sumInfoResponse));
        tablesFilledDto.put(SSIDS_KEY, getWifiSsidTableInfo(sumInfoResponse));
        tablesFilledDto.put(AP_MAX_USERS_KEY, getWifiApMaxUsersTableInfo(sumInfoResponse));
        return tablesFilledDto;
    }

    private List<ReportDto> getWifiNodesAndUsersTablesInfo(GetAllWifiNetworkInfoResponse wifiInfoResponse) {
        List<ReportDto> result = new ArrayList<>();
        // Always exactly one row: node, AP and synced-AP counts as strings, with null counts shown
        // as "0", e.g. nodeCount 3, apCount null and syncApCount 7 give ("3", "0", "7").
        result.add(new CommonThreeParametersDto(Optional
                .ofNullable(wifiInfoResponse.getNodeCount())
                .orElse(0)
                .toString(),
                Optional
                .ofNullable(wifiInfoResponse.getApCount())
                .orElse(0)
                .toString(),
                Optional
                .ofNullable(wifiInfoResponse.getSyncApCount())
                .orElse(0)
                .toString()));

        return result;
    }

    private List<ReportDto> getWifiApTableInfo(GetAllWifiNetworkInfoResponse wifiInfoResponse) {
        List<ReportDto> result = new ArrayList<>();
        List<OnlineByApType> onlineByApType = wifiInfoResponse.getOnlineByApType().getOnlineByApTypes();
        // Like the AP totals in createReport, the rows come from the first entry only. An empty
        // list gives no rows.
        if (onlineByApType.isEmpty()) {
            return result;
        }
        OnlineByApType onlineByApTypeItem = onlineByApType.get(0);
        // One row per ApItem: the AP name as given, then online and offline counts as strings,
        // with null read as "0".
        for (ApItem apItem : onlineByApTypeItem.getOnlineByApTypeItems()) {
            result.add(
                    new CommonThreeParametersDto(
                        apItem.getNameAp(),
                        Optional
                        .ofNullable(apItem.getOnline())
                        .orElse(0).toString(),
                        Optional
                        .ofNullable(apItem.getOffline())
                        .orElse(0).toString()));
        }
        return result;
    }

    private List<ReportDto> getWifiSsidTableInfo(GetAllWifiNetworkInfoResponse wifiInfoResponse) {
        List<ReportDto> result = new ArrayList<>();
        SsidItemsArray ssids = wifiInfoResponse.getSsidItem();
        List<SsidItem> ssidItems = ssids.getSsidItems();
        for (SsidItem ssidItem : ssidItems) {
            // A null id becomes an empty cell rather than "null"; an id of 5 becomes "5".
            String ssidId = ssidItem.getId() == null ? "" : ssidItem.getId().toString();
            // Unlike the three-string rows, the counts stay integers with null read as 0, while
            // name, status and domain pass through unchanged and may be null.
            result.add(
                    new WifiSummaryInfoSsidDto(ssidId,
                            ssidItem.getName(),
                            ssidItem.getStatus(),
                            Optional
                            .ofNullable(ssidItem.getUsrCount())
                            .orElse(0),
                            Optional
                            .ofNullable(ssidItem.getApCount())
                            .orElse(0),
                            Optional
                            .ofNullable(ssidItem.getApVapUpCount())
                            .orElse(0),
                            ssidItem.getDomainName()));
        }
        return result;
    }

    private List<ReportDto> getWifiApMaxUsersTableInfo(GetAllWifiNetworkInfoResponse wifiInfoResponse) {
        List<ReportDto> result = new ArrayList<>();
        List<UsersCountItem> usersCountItems = wifiInfoResponse.getUsersCountItem().getUsersCountItems();
        // One row per UsersCountItem, in response order; a null client size becomes 0.
        for (UsersCountItem usersCountItem : usersCountItems) {
            result.add(
                    new WifiSumApMaxUsrInfoDto(
                            usersCountItem.getName(),
                            usersCountItem.getType(),
                            usersCountItem.getDomain(),
                            Optional
                            .ofNullable(usersCountItem.getClientSize())
                            .orElse(0)));
        }
        return result;
    }

    /**
     * The future is already complete when it is returned, because every fill below runs
     * synchronously in this method.
     */
    @Override
    @Async
    public CompletableFuture<List<JasperPrint>> createReport(Map<String, String> fullReportParams,
                                                             NbiClient nbiClient,
                                                             String jrxmlFileName,
                                                             MutablePair<Boolean, Boolean> mode,
                                                             ConcurrentHashMap<String,
                                                                                             List<String>> errorMap) {
        // This locale drives every error message and the localized template parameters below.
        Locale locale = StringUtils.parseLocale(fullReportParams.get("language"));
        List<String> errorList = new ArrayList<>();
        NbiParameterArray nbiParameterArray = prepareParams(fullReportParams);
        NbiResponse response = null;

        try {
            // A failure in either getting the client or making the call lands in one of the
            // catches, and response stays null.
            RadiusNbiClient nbi = nbiClient.getNbiClient();
            response = getStatistics(fullReportParams, nbi, nbiParameterArray);
        } catch (ClientTransportException cte) {
            // Only a transport failure whose message contains "504: Gateway" is turned into the
            // localized timeout message and recorded. Any other transport failure records its own
            // message.
            if (cte.getMessage().contains("504: Gateway")) {
                String errorMessage = ReportUtils.getLocalizedMessage(ReportError
                        .TIMEOUT_EXCEPTION_MSG
                        .getErrorKey(),
                        locale);
                getLogger().error(errorMessage);
                errorList.add(errorMessage);
            } else {
                String errorMessage = cte.getLocalizedMessage();
                getLogger().error(errorMessage);
                errorList.add(errorMessage);
            }
        } catch (WebServiceException se) {
            // Any other JAX-WS failure is reported as the incorrect-NBI-version message;
            // ClientTransportException extends WebServiceException, so its catch must stay above
            // this one.
            String errorMessage = ReportUtils.getLocalizedMessage(ReportError
                    .NBI_INCORRECT_VERSION_MSG
                    .getErrorKey(),
                    locale);
            getLogger().error(errorMessage);
            errorList.add(errorMessage);
        } catch (RuntimeException re) {
            // Remaining runtime failures, such as a missing "domain" parameter, are recorded with
            // their own message.
            String errorMessage = re.getLocalizedMessage();
            getLogger().error(errorMessage);
            errorList.add(errorMessage);
        }

        // The cast runs before the error check; on the error path response is still null and
        // infoResp is never used.
        GetAllWifiNetworkInfoResponse infoResp = (GetAllWifiNetworkInfoResponse) response;
        // The localized report name is the key under which this report's errors are stored in the
        // shared error map.
        String localizedHandlerName = ReportUtils.getLocalizedMessage(ReportCheckbox.getKeyByName(jrxmlFileName),
                locale);

        if (!errorList.isEmpty()) { //При ошибке в nbi не создавать отчет
            errorMap.put(localizedHandlerName, errorList);
            // No tables are built after an NBI error; the caller sees the failure only through
            // errorMap.
            return CompletableFuture.completedFuture(List.of());
        }

        // Building the row lists is outside any try, so an exception here, for example from a null
        // nested list in the response, is not caught in this method.
        Map<String, List<ReportDto>> reportElementData = fillReportDtoLists(infoResp);
        List<JasperPrint> readyReports = new ArrayList<>();
        // One map is reused for all four tables, and each fill except the last is followed by a
        // clear so entries do not leak into the next table.
        Map<String, Object> reportParams = new HashMap<>();

        try {
            JasperReport reportTable = getCompiledReport(getTablePathTemplate() + NODES_USERS_PATTERN);
            reportParams.put(NODES_DATASET, new JRBeanCollectionDataSource(reportElementData.get(NODES_USERS_KEY)));
            // Response totals may be null; each one is read as 0, and the two traffic values as
            // 0L.
            int userRegCount = Optional.ofNullable(infoResp.getTotalUsers()).orElse(0);
            int userNotRegCount = Optional.ofNullable(infoResp.getTotalUsersNotReg()).orElse(0);
            int usrAuthCount = Optional.ofNullable(infoResp.getTotalUsersAuthorized()).orElse(0);
            int userNotAuthCount = Optional.ofNullable(infoResp.getTotalUsersNonAuthorized()).orElse(0);
            long usrInputTraffic = Optional.ofNullable(infoResp.getMinITraffic()).orElse(0L);
            long usrOutputTraffic = Optional.ofNullable(infoResp.getMinOTraffic()).orElse(0L);
            reportParams.put("usrRegCount", userRegCount);
            reportParams.put("usrNotRegCount", userNotRegCount);
            reportParams.put("usrAuthCount", usrAuthCount);
            reportParams.put("usrNotAuthCount", userNotAuthCount);
            reportParams.put("usrInputTraffic", usrInputTraffic);
            reportParams.put("usrOutputTraffic", usrOutputTraffic);
            // The clear only runs after a successful fill; if the fill throws, the JRException
            // reaches the catch below with the map still holding this table's entries.
            setLocaleAndClearParams(reportParams, locale, readyReports, reportTable);
        } catch (Exception e) { //NOPMD
            String message = ReportUtils.getLocalizedMessage(ReportError
                    .REPORT_GENERATION_ERROR_TABLE
                    .getErrorKey(), locale);
            getLogger().error(message, e);
            errorList.add(message);
        }

        try {
            JasperReport reportTable = getCompiledReport(getTablePathTemplate() + AP_PATTERN);
            List<OnlineByApType> onlineByApType = infoResp.getOnlineByApType().getOnlineByApTypes();
            // The AP totals come from the first entry only; an empty list makes get(0) throw, so
            // the AP table is skipped and a table error is recorded.
            OnlineByApType onlineByApTypeItem = onlineByApType.get(0);
            int totalOnline = Optional.ofNullable(onlineByApTypeItem.getTotalOnline()).orElse(0);
            int totalOffline = Optional.ofNullable(onlineByApTypeItem.getTotalOffline()).orElse(0);
            reportParams.put(AP_DATASET, new JRBeanCollectionDataSource(reportElementData.get(AP_KEY)));
            reportParams.put("apOnlineCount", totalOnline);
            reportParams.put("apOfflineCount", totalOffline);
            setLocaleAndClearParams(reportParams, locale, readyReports, reportTable);
        } catch (Exception e) { //NOPMD
            String message = ReportUtils.getLocalizedMessage(ReportError
                    .REPORT_GENERATION_ERROR_TABLE
                    .getErrorKey(), locale);
            getLogger().error(message, e);
            errorList.add(message);
        }

        try {
            JasperReport reportTable = getCompiledReport(getTablePathTemplate() + SSID_TABLE_PATTERN);
            // The NBI client's SsidItemsArray has no counter of its own: the count is the list's size.
            int ssidCount = Optional.ofNullable(infoResp.getSsidItem().getSsidItems().size()).orElse(0);
            reportParams.put(SSID_DATASET, new JRBeanCollectionDataSource(reportElementData.get(SSIDS_KEY)));
            reportParams.put("ssidCount", ssidCount);
            setLocaleAndClearParams(reportParams, locale, readyReports, reportTable);
        } catch (Exception e) { //NOPMD
            String message = ReportUtils.getLocalizedMessage(ReportError
                    .REPORT_GENERATION_ERROR_TABLE
                    .getErrorKey(), locale);
            getLogger().error(message, e);
            errorList.add(message);
        }

        try {
            JasperReport reportTable = getCompiledReport(getTablePathTemplate() + AP_MAX_USR_PATTERN);
            // The last table is localized and filled directly without clearing, since the map is
            // not used afterwards.
            reportParams.put(AP_MAX_USR_DATASET, new JRBeanCollectionDataSource(reportElementData.get(AP_MAX_USERS_KEY)));
            ReportUtils.setLocalizedParameters(reportParams, locale);
            readyReports.add(JasperFillManager.fillReport(reportTable, reportParams, new JREmptyDataSource()));
        } catch (Exception e) { //NOPMD
            String message = ReportUtils.getLocalizedMessage(ReportError
                    .REPORT_GENERATION_ERROR_TABLE
                    .getErrorKey(), locale);
            getLogger().error(message, e);
            errorList.add(message);
        }

        // Table failures do not empty the result: the prints that were filled are still returned,
        // alongside the collected messages.
        if (!errorList.isEmpty()) {
            errorMap.put(localizedHandlerName, errorList);
        }

        return CompletableFuture.completedFuture(readyReports);
    }

    private void setLocaleAndClearParams(
            Map<String, Object> reportParams,
            Locale locale,
            List<JasperPrint> readyReports,
            JasperReport reportTable) throws JRException {
        // Localizes first so the template sees translated labels, then fills with an empty data
        // source because rows reach the template only through the dataset parameters, and clears
        // last.
        ReportUtils.setLocalizedParameters(reportParams, locale);
        readyReports.add(JasperFillManager.fillReport(reportTable, reportParams, new JREmptyDataSource()));
        reportParams.clear();
    }

    /**
     * Keys of the map built by fillReportDtoLists, read back in createReport to pick each table's
     * rows.
     */
    public static final String NODES_USERS_KEY = "nodes_users";
    public static final String AP_KEY = "ap";
    public static final String SSIDS_KEY = "ssids";
    public static final String AP_MAX_USERS_KEY = "apMaxUsers";
}
