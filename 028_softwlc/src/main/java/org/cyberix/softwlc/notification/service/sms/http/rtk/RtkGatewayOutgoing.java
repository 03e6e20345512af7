/*
 * Sends SMS to an HTTP gateway with a GET request. The query string carries the account
 * credentials, the recipient, and either a free text or Wi-Fi access parameters. The four-argument
 * sendMessage picks the mode from the config and the caller's preference, then calls
 * sendSmsInternal with a positional argument list. sendSmsInternal checks that list, builds the
 * query, runs it with the injected HTTP client, and parses either a JSON reply or a tag-based
 * reply into a CodeDetail. sendMessage then fills in a default code and detail wherever the reply
 * left them empty. The one-argument sendMessage always refuses.
 */
package org.cyberix.softwlc.notification.service.sms.http.rtk;

import com.typesafe.config.Config;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.object.Gateway;
import org.cyberix.softwlc.notification.object.GatewayConfigurationHolder;
import org.cyberix.softwlc.notification.service.bean.CodeDetail;
import org.cyberix.softwlc.notification.service.response.ResponseCodeType;
import org.cyberix.softwlc.notification.service.sms.OutgoingSmsGateway;
import org.cyberix.softwlc.notification.service.tools.UriTools;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Sending sms to the RTK gateway
 */
@Component
@ConditionalOnProperty(
        value = "sms.outgoing.config",
        havingValue = "rtk.conf")
public final class RtkGatewayOutgoing implements OutgoingSmsGateway {

    private static final Logger log = LoggerFactory.getLogger(RtkGatewayOutgoing.class);
    public static final String GATEWAY_CONFIG = "rtk.conf";

    /**
     * Keys read from a JSON reply.
     */
    private static final String KEY_TRANSACTION_ID = "transactionId";
    private static final String KEY_CODE = "code";
    private static final String KEY_ERROR_DESCRIPTION = "errorDescription";

    /**
     * Query parameter names sent to the gateway.
     */
    private static final String REQUEST_PAR_INTERFACE_NAME = "interfaceName";
    private static final String REQUEST_PAR_LOGIN = "login";
    private static final String REQUEST_PAR_PASSWORD = "password";
    private static final String REQUEST_PAR_BRANCH_CODE = "branchCode";
    private static final String REQUEST_PAR_WIFI_MSISDN = "wifiMsisdn";
    private static final String REQUEST_PAR_WIFI_LOGIN = "wifiLogin";
    private static final String REQUEST_PAR_WIFI_PASSWORD = "wifiPassword";
    private static final String REQUEST_PAR_WIFI_EXP_DATE = "wifiExpiredDate";
    private static final String REQUEST_PAR_WIFI_SSID = "wifiSsid";
    private static final String REQUEST_PAR_TEXT_MODE = "textMode";
    private static final String REQUEST_PAR_MESSAGE = "message";
    private static final String REQUEST_PAR_DOMAIN = "domain";

    /**
     * Prefix used in details and error texts, and the value returned by getName.
     */
    private final String gateName = "RtkGate";

    // Send sms (SMS text) from EMS portal: true or false
    // If true - then sms message will sent with full text and parameter textmode = 1, else used parameters: validTo and password
    private final boolean sendFullTextSmsFromPortal;

    private final String interfaceName;
    private final String login;
    private final String password;
    private final CloseableHttpClient httpClient;
    private final String host;
    private final int port;
    private final String path;

    /**
     * Returns the first capture group of the first match, or null when nothing matches. The
     * template must contain at least one group, or group(1) throws. For example,
     * "<RESULT>(.*)</RESULT>" applied to "<RESULT>0</RESULT>" gives "0". The pattern is compiled
     * again on every call.
     */
    public static String findPattern(final String source, final String template) {
        Pattern p = Pattern.compile(template);
        Matcher m = p.matcher(source);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }

    /**
     * Instance constructor
     *
     * @param httpClient http client used for requests to the gateway
     * @param configurationHolder config
     */
    private RtkGatewayOutgoing(final CloseableHttpClient httpClient,
            final GatewayConfigurationHolder configurationHolder) {
        final Gateway gateway = configurationHolder.getGateway(GATEWAY_CONFIG);
        Config all = gateway.getConfig();

        // All settings are read by dotted path. A missing key makes the config library throw at
        // construction.
        this.host = all.getString("connection.host");
        this.port = all.getInt("connection.port");
        // For example, "sms/send" becomes "/sms/send". A path that already starts with a slash is
        // kept as is.
        this.path = StringUtils.prependIfMissing(all.getString("connection.path"), "/");
        this.interfaceName = all.getString("connection.interface");
        this.login = all.getString("connection.login");
        this.password = all.getString("connection.password");
        // When common.send_fulltext is true, sendMessage uses text mode for every message.
        this.sendFullTextSmsFromPortal = all.getBoolean("common.send_fulltext");
        this.httpClient = httpClient;
    }

    @Override
    public CodeDetail sendMessage(Message message,
                                  String password, String timeout, boolean preferParametrizedSending)
            throws NgwException {
        String phoneNumber = message.getPhone();
        String ssid = message.getSsid();
        String messageText = message.getText();
        String incomingDomain = message.getDomain().toDomainString();
        CodeDetail result;
        // Text mode is used when send_fulltext is on or when the caller does not prefer
        // parameters. Parameter mode is used only when it is preferred and phone, password and
        // ssid are all non-null; otherwise text mode is the fallback. Text mode passes "1" as the
        // first argument, which is how sendSmsInternal tells the two argument lists apart.
        if (!isSendFullTextSmsFromPortal()) {
            if (!preferParametrizedSending) {
                result = sendSmsInternal("1", phoneNumber, messageText, incomingDomain);
            } else {
                if (ObjectUtils.allNotNull(phoneNumber, password, ssid)) {
                    // The timeout goes into the validTo position, where sendSmsInternal reads it
                    // as epoch seconds.
                    result = sendSmsInternal(phoneNumber, password, ssid, timeout, incomingDomain);
                } else {
                    result = sendSmsInternal("1", phoneNumber, messageText, incomingDomain);
                }
            }
        } else {
            result = sendSmsInternal("1", phoneNumber, messageText, incomingDomain);
        }
        // A successful JSON reply leaves the code unset, so it becomes ResponseCodeType.OK here. A
        // tag-based reply keeps the code it carried.
        if (result.getCode() == null) {
            result.setCode(ResponseCodeType.OK.getValue());
        }
        if (StringUtils.isBlank(result.getDetail()) || "TODO".equalsIgnoreCase(result.getDetail().trim())) {
            result.setDetail(gateName + ": send sms on number: " + phoneNumber);
        }

        return result;
    }

    /**
     * Send sms by user input parameters.
     *
     * @param parameters (phone, password, ssid, validTo (seconds), domain)
     *                  (or "1", phone, messageText, domain - for sending text)
     * @return code of answer, transactionIds list
     * @throws NgwException
     */
    public CodeDetail sendSmsInternal(final String... parameters)
            throws NgwException {
        // Rejects a null argument array. The array length is checked separately for each mode
        // below.
        if (parameters == null) {
            log.error("Incorrect number of params for RtkGate");
            throw new NgwException(StatusCode.INCORRECT_NUMBER_OF_PARAMS, gateName + " Error", "System error of transfer params");
        }
        final CodeDetail result = new CodeDetail();

        // The local password holds the caller's Wi-Fi password and shadows the field, so the
        // gateway account password is read as this.password. ssid, messageText and dateFormatDate
        // stay "" in the mode that does not set them, and that empty value is what the error and
        // log texts then show.
        String phone, incomingDomain, password = "";
        Long validTo;
        String messageText = "";
        String ssid = "";
        String dateFormatDate = "";
        // Incoming parameters check
        boolean textMode = false;
        // List of rest request parameters
        List<NameValuePair> requestParameters = new ArrayList<>();
        // The credentials come first in both modes. Mode-specific parameters follow, then branch
        // code, domain and msisdn.
        requestParameters.add(new BasicNameValuePair(REQUEST_PAR_INTERFACE_NAME, interfaceName));
        requestParameters.add(new BasicNameValuePair(REQUEST_PAR_LOGIN, login));
        requestParameters.add(new BasicNameValuePair(REQUEST_PAR_PASSWORD, this.password));
        if ("1".equals(parameters[0])) {
            if (parameters.length < 4) {
                final String errorText = "Params length < 4";
                log.error(errorText);
                throw new NgwException(StatusCode.INCORRECT_PARAMS, errorText);
            }
            textMode = true;
            phone = parameters[1];
            messageText = parameters[2];
            incomingDomain = parameters[3];

            // Text mode needs a non-null phone and domain and a non-empty message; anything else
            // fails with INCORRECT_PARAMS.
            if (phone == null || messageText == null || messageText.isEmpty()
                    || incomingDomain == null) {

                final String errorText = "Incorrect params for RtkGate. Phone: " + phone + ", message: '" + messageText
                        + "', domain: " + incomingDomain + ".";
                log.error(errorText);
                throw new NgwException(StatusCode.INCORRECT_PARAMS, errorText);
            }
            log.info("Trying to send set of params: textMode: {}, phone: {}, message: '{}', domain: {}",
                    "1", phone, messageText, incomingDomain);
            requestParameters.add(new BasicNameValuePair(REQUEST_PAR_TEXT_MODE, "1"));
            requestParameters.add(new BasicNameValuePair(REQUEST_PAR_MESSAGE, messageText));
        } else {
            if (parameters.length < 5) {
                final String errorText = "Params length < 5";
                log.error(errorText);
                throw new NgwException(StatusCode.INCORRECT_PARAMS, errorText);
            }
            phone = parameters[0];
            password = parameters[1];
            ssid = parameters[2];
            String validToStr = parameters[3];
            incomingDomain = parameters[4];

            // Parameter mode needs a non-empty password and ssid and a non-null phone and domain.
            if (phone == null || StringUtils.isEmpty(password) || StringUtils.isEmpty(ssid)
                    || incomingDomain == null) {

                final String errorText = "Incorrect params for RtkGate. Phone: " + phone + ", pass: " + password
                        + ", ssid: " + ssid + ", domain: "+ incomingDomain + ".";
                log.error(errorText);
                throw new NgwException(StatusCode.INCORRECT_PARAMS, errorText);
            }

            // validTo is in epoch seconds. A null or unparsable value falls back to now plus
            // 86,400 s, one day ahead. For example, now = 1,700,000,000 gives 1,700,086,400.
            if (validToStr != null) {
                try {
                    validTo = Long.parseLong(validToStr);
                } catch (Exception ex) {
                    validTo = (System.currentTimeMillis() / 1000) + 24 * 60 * 60;
                }
            } else {
                validTo = (System.currentTimeMillis() / 1000) + 24 * 60 * 60;
            }
            // The seconds are multiplied by 1000 for Date and formatted in the JVM default time
            // zone. A new SimpleDateFormat is created per call because that class is not
            // thread-safe.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
            dateFormatDate = sdf.format(new Date(validTo * 1000));
            requestParameters.add(new BasicNameValuePair(REQUEST_PAR_WIFI_EXP_DATE, dateFormatDate));

            log.info("Trying to send set of params: phone: {}, ssid: {}, validTo: {}, domain: {}",
                    phone, ssid, dateFormatDate, incomingDomain);
            requestParameters.add(new BasicNameValuePair(REQUEST_PAR_WIFI_LOGIN, phone));
            requestParameters.add(new BasicNameValuePair(REQUEST_PAR_WIFI_PASSWORD, password));
            requestParameters.add(new BasicNameValuePair(REQUEST_PAR_WIFI_SSID, ssid));
        }

        // The branch code comes from the domain's labels and is root when none of them matches.
        // The domain itself is also sent unchanged.
        RtkGeoDomain branchCode = RtkGeoDomain.getDomain(incomingDomain);
        requestParameters.add(new BasicNameValuePair(REQUEST_PAR_BRANCH_CODE, branchCode.name()));
        requestParameters.add(new BasicNameValuePair(REQUEST_PAR_DOMAIN, incomingDomain));
        requestParameters.add(new BasicNameValuePair(REQUEST_PAR_WIFI_MSISDN, phone));

        // UriTools builds the URI from the host, the port, the normalised path and the query list.
        final URI uri = UriTools.buildUri(host, port, path, requestParameters);

        final HttpGet request = new HttpGet(uri);

        String resultBody;
        // Send sms as url-string
        try (final CloseableHttpResponse response = httpClient.execute(request)) {
            final HttpEntity entity = response.getEntity();
            resultBody = EntityUtils.toString(entity);
            EntityUtils.consume(entity);
        } catch (Exception ex) {
            String errorText = "Error while sending sms. Phone: " + phone;
            errorText += ", exceptionText: " + ex.getLocalizedMessage();
            errorText += ", textMode: " + textMode;
            errorText += ", geoDomain: " + branchCode.name();
            errorText += ", domain: " + incomingDomain;
            if (!textMode) {
                errorText += ", ssid: " + ssid + ", validTo: " + dateFormatDate;
            } else {
                errorText += ", message: '" + messageText + "'";
            }
            log.error(errorText);
            throw new NgwException(ex);
        }
        // This text serves as the log line and as the fallback detail. In parameter mode it
        // includes the ssid and the expiry date.
        String msg;
        if (textMode) {
            msg = "RtkGate: send sms on number: " + phone + ", message: '" + messageText
                    + "', geoDomain: " + branchCode.name() + ", domain: " + incomingDomain + ". "
                    + resultBody;
        } else {
            msg = "RtkGate: send sms on number: " + phone + ", ssid: " + ssid
                    + ", access until " + dateFormatDate + ", geoDomain: " + branchCode.name() + ", domain: "
                    + incomingDomain + ". " + resultBody;
        }
        log.info(msg);
        try {
            // The code is required: getInt throws JSONException when it is missing or not numeric,
            // and that sends control to the tag fallback. transactionId is optional, becomes ""
            // when missing, and is used as the single message id. For example,
            // {"code":0,"transactionId":"42"} gives message ids ["42"] with no code or detail,
            // which sendMessage then fills in.
            final JSONObject answerJson = new JSONObject(resultBody);
            // KEY_TRANSACTION_ID = transactionId
            // KEY_CODE = code
            // KEY_ERROR_DESCRIPTION = errorDescription
            String transactionId = answerJson.optString(KEY_TRANSACTION_ID);
            final int code = answerJson.getInt(KEY_CODE);

            result.setMessageIds(Collections.singletonList(transactionId));

            // A non-zero code logs the error description and throws ERROR_FROM_SMS_SERVICE
            // carrying the raw body.
            if (code != 0) {
                // There is answer if code != 0
                final String errorDescription = answerJson.optString(KEY_ERROR_DESCRIPTION);
                log.error("Answer code != 0 for phone " + phone + "description: " + errorDescription);
                throw new NgwException(StatusCode.ERROR_FROM_SMS_SERVICE, resultBody);
            }
        } catch (JSONException ex) {
            log.debug("Can't parse server answer for sms: " + msg, ex);
            // A non-JSON reply is scanned for RESULT and CALL_ID tags. A missing CALL_ID gives a
            // list that holds null. A RESULT of "3" gives code 3, a non-numeric RESULT gives -1,
            // and an absent RESULT leaves the code unset. The detail is finally set to the message
            // built above.
            String resultTag = findPattern(resultBody, "<RESULT>(.*)</RESULT>");
            String transactionId = findPattern(resultBody, "<CALL_ID>(.*)</CALL_ID>");
            result.setMessageIds(Collections.singletonList(transactionId));
            if (resultTag != null) {
                final int code = NumberUtils.toInt(resultTag, -1);
                result.setCode(code);
                // A numeric RESULT other than 0 is a failure, as a non-zero JSON code is.
                if (NumberUtils.toInt(resultTag, 0) != 0) {
                    log.error("Answer code != 0 for phone " + phone);
                    throw new NgwException(StatusCode.ERROR_FROM_SMS_SERVICE, resultBody);
                }
            } else {
                result.setDetail(resultBody);
            }
            result.setDetail(msg);
        }

        return result;
    }

    /**
     * Send sms to mobile phone - raw language text
     *  @param message controller
     */
    @Override
    public CodeDetail sendMessage(Message message)
            throws NgwException {
        // Always throws METHOD_IS_NOT_SUPPORTED_YET. Only the four-argument sendMessage actually
        // sends.
        throw new NgwException(StatusCode.METHOD_IS_NOT_SUPPORTED_YET, "Method sendTextSms is not yet developed for " + gateName);
    }

    @Override
    public String getName() {
        return gateName;
    }

    public boolean isSendFullTextSmsFromPortal() {
        return sendFullTextSmsFromPortal;
    }

    /**
     * The constant names are sent as branchCode and are matched case-insensitively against the
     * labels of the domain.
     */
    private enum RtkGeoDomain {
        root,
        spb,
        lo,
        mr,
        kl,
        ps,
        vl,
        nv,
        ar,
        kr,
        km;

        /**
         * Checks the labels from last to first, and the first label that matches any constant
         * wins. For example, "hotel.SPB.city" skips "city" and matches "SPB" to spb. A null or
         * empty domain, or one with no matching label, gives root.
         */
        public static RtkGeoDomain getDomain(String emsDomain) {
            if (emsDomain == null || emsDomain.isEmpty()) {
                return RtkGeoDomain.root;
            }
            String[] split = emsDomain.split("\\.");
            for (int i = split.length - 1; i >= 0; i--) {
                String value = split[i];
                for (RtkGeoDomain domain : RtkGeoDomain.values()) {
                    if (domain.name().equalsIgnoreCase(value)) {
                        return domain;
                    }
                }
            }
            return RtkGeoDomain.root;
        }
    }
}
