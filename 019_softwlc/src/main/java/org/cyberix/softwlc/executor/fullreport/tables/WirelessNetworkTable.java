/*
 * Builds the wireless-network table of a full report, listing every SSID of one domain with
 * localized settings. createReport runs asynchronously: getStatistics fetches the SSID list from
 * the RADIUS NBI service, fillReportDtoList turns each SSID into a WirelessNetworkDto (using
 * getNbiParameterValueByName for its attribute list), and the resulting beans fill a compiled
 * Jasper table template. Fetch and template failures are not thrown; they are logged and stored in
 * the caller's shared errorMap under the localized report name, and the returned future always
 * completes normally.
 */
package org.cyberix.softwlc.executor.fullreport.tables;

import com.sun.xml.ws.client.ClientTransportException;

import java.text.SimpleDateFormat;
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
import org.cyberix.radius.nbi.object.response.xsd.NbiParameter;
import org.cyberix.radius.nbi.object.response.xsd.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.xsd.NbiResponse;
import org.cyberix.radius.nbi.object.response.xsd.NbiSsid;
import org.cyberix.radius.nbi.object.response.xsd.NbiSsidArrayResponse;
import org.cyberix.softwlc.executor.fullreport.PortalStatus;
import org.cyberix.softwlc.executor.fullreport.ReportUtils;
import org.cyberix.softwlc.executor.fullreport.SsidSecurityType;
import org.cyberix.softwlc.executor.fullreport.SsidSettings;
import org.cyberix.softwlc.executor.fullreport.SsidStatus;
import org.cyberix.softwlc.executor.fullreport.SsidType;
import org.cyberix.softwlc.executor.fullreport.VapStatus;
import org.cyberix.softwlc.executor.fullreport.dto.ReportDto;
import org.cyberix.softwlc.executor.fullreport.dto.WirelessNetworkDto;
import org.cyberix.softwlc.executor.fullreport.enums.ReportError;
import org.cyberix.softwlc.executor.misc.Const;
import org.cyberix.softwlc.executor.misc.ReportCheckbox;
import org.cyberix.softwlc.executor.services.NbiClient;
import org.cyberix.softwlc.executor.services.executor.report_interfaces.DefaultReportCreator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Registered as a Spring bean named WIRELESS_NETWORK.
 */
@Component("WIRELESS_NETWORK")
public class WirelessNetworkTable extends DefaultReportCreator {

	/**
	 * Key under which the SSID bean collection is put into the Jasper parameter map, so the
	 * template must declare a parameter of this name.
	 */
	private static final String templateDataSet = "wirelessNetworkDataSet";

	private static final Logger logger = LoggerFactory.getLogger(WirelessNetworkTable.class);

	/**
	 * Passed unchanged to retrieveSSIDListV4 together with the two fields below: no SSID name, the
	 * largest int page size and page 1, so the whole list is requested as a single page.
	 */
	private final String ssidName = null;
	private final int pageLimit = Integer.MAX_VALUE;
	private final int pageNum = 1;

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public String getTemplateDataSet() {
		return templateDataSet;
	}

	@Override
	protected NbiParameterArray prepareParams(Map<String, String> fullReportParams) {
		// This table needs no parameter array; getStatistics ignores the value it receives.
		return null;
	}

	@Override
	protected NbiResponse getStatistics(Map<String, String> fullReportParams, RadiusNbiClient nbiClient, NbiParameterArray nbiParameterArray) {
		// The domain comes from the report parameters, and the server is asked to sort by name in
		// ascending order, so the table rows keep that order.
		return nbiClient.getPort().retrieveSSIDListV4(ssidName, fullReportParams.get(Const.DOMAIN), pageLimit, pageNum, Const.SSID_SORTING_PARAM, Const.SSID_SORTING_MODE_PARAM);
	}

	/**
	 * Requires the response to be an NbiSsidArrayResponse; any other type fails with
	 * ClassCastException, and this runs outside createReport's try blocks, so such failures leave
	 * createReport.
	 */
	private List<ReportDto> fillReportDtoList(NbiResponse response, Locale locale) {
		List<ReportDto> result = new ArrayList<>();
		SsidSettings ssidSettings;
		String formattedDate;
		for (NbiSsid ssid : ((NbiSsidArrayResponse) response).getSsids().getItem()) {
			ssidSettings = getNbiParameterValueByName(ssid.getAttr(), locale);

			// A new SimpleDateFormat is made for each SSID; the update time is rendered in the JVM
			// default time zone as dd-MM-yyyy HH:mm:ss, and a missing update date throws
			// NullPointerException.
			formattedDate = new SimpleDateFormat(Const.DATE_TIME_FORMAT)
					.format(ssid.getUpdateDate().toGregorianCalendar().getTime());

			result.add(new WirelessNetworkDto(ssid.getName(), ssid.getDomain(), ssid.getDescr(), ssidSettings, formattedDate));
		}
		return result;
	}

	/**
	 * Attribute names not listed are ignored, and a repeated name overwrites the earlier value.
	 * Security type and SSID type must be decimal integers, or Integer.parseInt throws
	 * NumberFormatException, which propagates through fillReportDtoList.
	 */
	private SsidSettings getNbiParameterValueByName(List<NbiParameter> nbiParamsList, Locale locale) {
		SsidSettings ssidSettings = new SsidSettings();
		String psLocaleKey, ssidTypeLocaleKey;
		for (NbiParameter nbiParameter : nbiParamsList) {
			switch (nbiParameter.getName()) {
				case Const.PORTAL_AUTH_PARAM:
					psLocaleKey = PortalStatus.getKeyByStatus(nbiParameter.getValue());
					ssidSettings.setPortalAuthorization(ReportUtils.getLocalizedMessage(psLocaleKey, locale));
					break;
				case Const.SSID_SECURITY_TYPE_PARAM:
					ssidTypeLocaleKey = SsidSecurityType.getLocalizationKeyByCode(Integer.parseInt(nbiParameter.getValue()));
					ssidSettings.setSsidSecurityType(ReportUtils.getLocalizedMessage(ssidTypeLocaleKey, locale));
					break;
				case Const.SSID_TYPE_PARAM:
					ssidTypeLocaleKey = SsidType.getLocalizationKeyByCode(Integer.parseInt(nbiParameter.getValue()));
					ssidSettings.setSsidType(ReportUtils.getLocalizedMessage(ssidTypeLocaleKey, locale));
					break;
				case Const.SSID_STATUS_PARAM:
					String ssidStatusLocaleKey = SsidStatus.getKeyByName(nbiParameter.getValue());
					ssidSettings.setSsidStatus(ReportUtils.getLocalizedMessage(ssidStatusLocaleKey, locale));
					break;
				case Const.VAP_STATUS_PARAM:
					String vapStatusLocaleKey = VapStatus.getKeyByName(nbiParameter.getValue());
					ssidSettings.setVapStatus(ReportUtils.getLocalizedMessage(vapStatusLocaleKey, locale));
					break;
				case Const.AP_COUNT_PARAM:
					ssidSettings.setApCount(nbiParameter.getValue());
					break;
				case Const.AP_VAP_UP_COUNT_PARAM:
					ssidSettings.setApVapUpCount(nbiParameter.getValue());
					break;
				default:
					break;
			}
		}

		// When no portal attribute produced text, portal authorization falls back to the localized
		// label of status "false".
		if (ssidSettings.getPortalAuthorization().isEmpty()) {
			ssidSettings.setPortalAuthorization(ReportUtils.getLocalizedMessage(PortalStatus.getKeyByStatus(Boolean.FALSE.toString()), locale));
		}

		// A missing AP count sets both counts to "0", overwriting any AP-with-VAP-up count already
		// read, so the two columns stay consistent.
		if (ssidSettings.getApCount().isEmpty()) {
			ssidSettings.setApCount(Const.ZERO_STR);
			ssidSettings.setApVapUpCount(Const.ZERO_STR);
		}
		return ssidSettings;
	}

	/**
	 * Returns the filled report as a one-element list, or an empty list when fetching or filling
	 * fails.
	 */
	@Override
	@Async
	public CompletableFuture<List<JasperPrint>> createReport(Map<String, String> fullReportParams,
	                                                         NbiClient nbiClient,
	                                                         String jrxmlFileName,
	                                                         MutablePair<Boolean, Boolean> mode,
	                                                         ConcurrentHashMap<String, List<String>> errorMap) {
		// The language parameter is parsed by Spring, so "ru_RU" gives Locale ru_RU and "ru" gives
		// a language-only locale.
		Locale locale = StringUtils.parseLocale(fullReportParams.get(Const.LANGUAGE));
		NbiParameterArray nbiParameterArray = prepareParams(fullReportParams);
		NbiResponse response = null;
		List<String> errorList = new ArrayList<>();
		try {
			RadiusNbiClient nbi = nbiClient.getNbiClient();
			response = getStatistics(fullReportParams, nbi, nbiParameterArray);
		} catch (ClientTransportException cte) {
			// ClientTransportException is a WebServiceException, so it has to be caught first. A
			// 504 from a gateway becomes the localized timeout message, while other transport
			// errors keep their own message and are logged with the stack trace.
			if (cte.getMessage().contains("504: Gateway")) {
				String errorMessage = ReportUtils.getLocalizedMessage(ReportError.TIMEOUT_EXCEPTION_MSG.getErrorKey(), locale);
				getLogger().error(errorMessage);
				errorList.add(errorMessage);
			} else {
				String errorMessage = cte.getLocalizedMessage();
				getLogger().error(errorMessage, cte);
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

		// Errors are keyed by the localized report title that jrxmlFileName maps to, so the caller
		// can show them per table.
		String localizedHandlerName = ReportUtils.getLocalizedMessage(ReportCheckbox.getKeyByName(jrxmlFileName), locale);

		if (!errorList.isEmpty()) {
			errorMap.put(localizedHandlerName, errorList);
			// Returns before building rows, because response is still null after a failed fetch.
			return CompletableFuture.completedFuture(List.of());
		}

		List<ReportDto> reportElementData = fillReportDtoList(response, locale);

		List<JasperPrint> readyReports = new ArrayList<>();
		Map<String, Object> reportParams = new HashMap<>();
		JasperReport reportTable;
		try {
			// The template path is the table directory plus jrxmlFileName plus "_TABLE.jrxml"; for
			// a name X this gives X_TABLE.jrxml. The main data source is a one-record empty
			// source, so the rows come only from the bean collection passed as a parameter.
			reportTable = getCompiledReport(getTablePathTemplate() + jrxmlFileName + "_TABLE.jrxml");
			reportParams.put(getTemplateDataSet(), new JRBeanCollectionDataSource(reportElementData));
			ReportUtils.setLocalizedParameters(reportParams, locale);
			readyReports
					.add(JasperFillManager.fillReport(reportTable, reportParams, new JREmptyDataSource()));
		} catch (Exception e) {
			String message = ReportUtils.getLocalizedMessage(ReportError.REPORT_GENERATION_ERROR_TABLE.getErrorKey(), locale);
			getLogger().error(message, e);
			errorList.add(message);
		}

		// Generation errors are recorded too, but the future still completes, with an empty list
		// in that case.
		if (!errorList.isEmpty()) {
			errorMap.put(localizedHandlerName, errorList);
		}

		return CompletableFuture.completedFuture(readyReports);
	}

}
