/*
 * Sends SMS through an HTTP gateway: it turns positional string parameters into a fixed set of
 * request parameters, makes one GET or POST request, and reads a result code from the reply. One
 * shared instance is created lazily and configured by init, which sets the connection settings and
 * credentials that later sendSms calls read. The first parameter of sendSms picks one of two
 * modes: free text, or a WiFi credential notice with an expiry date. Around the request it records
 * the Message's progress through DbTools: beforeSend first, then onError or afterSend depending on
 * how the transport and the reply turn out. A nested enum maps the caller's dot-separated domain
 * to a branch code.
 */
package org.cyberix.softwlc.notification.service.sms.http.rtk;

import com.typesafe.config.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.bean.CodeDetail;
import org.cyberix.softwlc.notification.service.db.DbTools;
import org.cyberix.softwlc.notification.service.sms.SmsGate;
import org.cyberix.softwlc.notification.service.sms.http.AHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RtkGate extends AHttpClient implements SmsGate {

    private static final Logger log = LoggerFactory.getLogger(RtkGate.class);
    /**
     * Keys read from a JSON reply; transactionId and errorDescription are optional, but code is
     * required, and if it is absent parsing falls back to the XML branch.
     */
    private static final String KEY_TRANSACTION_ID = "transactionId";
    private static final String KEY_CODE = "code";
    private static final String KEY_ERROR_DESCRIPTION = "errorDescription";

//    Параметры запроса.
    public static final String REQUEST_PAR_INTERFACE_NAME = "interfaceName";    //msPutSMSWifi
    public static final String REQUEST_PAR_LOGIN = "login";                     //login            PERIF
    public static final String REQUEST_PAR_PASSWORD = "password";               //password         PERIF
    public static final String REQUEST_PAR_BRANCH_CODE = "branchCode";          //branchCode       ("root")//Код филиала Телеком
    public static final String REQUEST_PAR_WIFI_MSISDN = "wifiMsisdn";          //wifiMsisdn       ("")    //номер телефона абонента, куда необходимо отправить SMS с сообщением
    public static final String REQUEST_PAR_WIFI_LOGIN = "wifiLogin";            //wifiLogin        ("")    //имя учетной записи абонента WiFi
    public static final String REQUEST_PAR_WIFI_PASSWORD = "wifiPassword";      //wifiPassword     ("")    //пароль учетной записи абонента WiFi
    public static final String REQUEST_PAR_WIFI_EXP_DATE = "wifiExpiredDate";   //wifiExpiredDate  ("")    //дата до которой будет действовать учетная запись
                                                                                                    //абонента WiFi в формате ГГГГ.ММ.ДД ЧЧ:ММ:СС
    public static final String REQUEST_PAR_WIFI_SSID = "wifiSsid";              //wifiSsid         ("")    //имя сети WiFi
    public static final String REQUEST_PAR_TEXT_MODE = "textMode";              //"1"				    //1 - просто текстовое SMS
    public static final String REQUEST_PAR_MESSAGE = "message";
    public static final String REQUEST_PAR_DOMAIN = "domain";

    /**
     * Lazily created shared instance; it is volatile so that the double-checked locking in
     * getRtkInstance publishes a fully constructed object to other threads.
     */
    private static volatile RtkGate rtkInstance;

    private final String gateName = "RtkGate";
    /**
     * Set only from the common.send_fulltext config value in init and exposed through
     * isSendFullTextSmsFromPortal.
     */
    private boolean sendFullTextSmsFromPortal;

    //Значения по умолчанию, переопределяются в init
    private volatile String interfaceName = "msPutSMSWifi";
    /**
     * These credential fields are volatile because init writes them under a lock while sendSms
     * reads them without one.
     */
    private volatile String login = "PERIF";
    private volatile String password = "PERIF";

    /**
     * Private so that instances come only from getRtkInstance; it sets the request path and the
     * GET method, which init later adjusts from config.
     */
    private RtkGate() {
        path = "/MAS/Router";
        method = "GET";
    }

    /**
     * Double-checked locking: the unsynchronized first check skips the lock once the instance
     * exists, and the second check inside the lock stops two racing threads from each building
     * one.
     */
    public static RtkGate getRtkInstance() {
        if (rtkInstance == null) {
            synchronized (RtkGate.class) {
                if (rtkInstance == null) {
                    rtkInstance = new RtkGate();
                }
            }
        }
        return rtkInstance;
    }


    /**
     * Validates params for the chosen mode, builds the request map, sends it and records the
     * outcome on item. Text mode expects {"1", phone, message, domain}; any other first value
     * means WiFi mode with {phone, password, ssid, expirySeconds, domain}. Returns a CodeDetail
     * holding a summary plus the raw reply body, and throws NgwException for bad params, a
     * transport failure or a nonzero reply code.
     */
    public CodeDetail sendSms(Message item, String... params) throws NgwException {
        if (params == null) {
            log.error("Incorrect number of params for RtkGate");
            throw new NgwException(StatusCode.INCORRECT_NUMBER_OF_PARAMS, new Object[]{"RtkGate Error", "System error of transfer params"});
        }
        String message = "";
        String pass = "";
        String ssid = "";
        String validTo = "";

        // Credentials go into every request whatever the mode; mode-specific entries are added
        // next, and branch, domain and msisdn are added after the mode branches.
        Map<String, String> parameterMap = new HashMap<String, String>(9);
        parameterMap.put(REQUEST_PAR_INTERFACE_NAME, interfaceName);
        parameterMap.put(REQUEST_PAR_LOGIN, login);
        parameterMap.put(REQUEST_PAR_PASSWORD, password);

        String phone;
        String domain;

        boolean textModeOn = false;
        // Only the exact string "1" selects text mode; a phone number in params[0] falls through
        // to the WiFi branch.
        if ("1".equals(params[0])) { //  Пересылка произвольного SMS
            if (params.length < 4) {
                String errorText = "Params length < 4";
                log.error(errorText);
                throw new NgwException(StatusCode.INCORRECT_PARAMS, new Object[]{"Params length < 4"});
            }
            textModeOn = true;
            phone = params[1];
            message = params[2];
            domain = params[3];
            // An empty message is rejected, but an empty phone or domain passes; a null or empty
            // domain later resolves to the root branch.
            if ((phone == null) || (message == null) || message.isEmpty() || (domain == null)) {
                String errorText = "Incorrect params for RtkGate. Phone: " + phone + ", message: '" + message + "', domain: " + domain + ".";
                log.error(errorText);
                throw new NgwException(StatusCode.INCORRECT_PARAMS, new Object[]{errorText});
            }
            log.info("Trying to send set of params: textMode: {}, phone: {}, message: '{}', domain: {}",
                    new Object[] {"1", phone, message, domain});
            parameterMap.put(REQUEST_PAR_TEXT_MODE, "1");
            parameterMap.put(REQUEST_PAR_MESSAGE, message);
        } else { //  Рассылка wi-fi пароля
            if (params.length < 5) {
                String errorText = "Params length < 5";
                log.error(errorText);
                throw new NgwException(StatusCode.INCORRECT_PARAMS, new Object[]{"Params length < 5"});
            }
            phone = params[0];
            pass = params[1];
            ssid = params[2];
            String timeOut = params[3];
            domain = params[4];
            // Password and SSID must be non-empty, while phone and domain only need to be
            // non-null; timeOut is checked separately and may be null.
            if ((phone == null) || StringUtils.isEmpty(pass) || StringUtils.isEmpty(ssid) || (domain == null)) {
                String errorText = "Incorrect params for RtkGate. Phone: " + phone + ", pass: " + maskPassword(pass) + ", ssid: " + ssid + ", domain: " + domain + ".";
                log.error(errorText);
                throw new NgwException(StatusCode.INCORRECT_PARAMS, new Object[]{errorText});
            }
            long timeOutSeconds;
            // params[3] is read as an absolute epoch time in seconds; null or unparsable input
            // falls back to now plus 86400 seconds, so "abc" gives an expiry one day after the
            // call.
            if (timeOut != null) {
                try {
                    timeOutSeconds = Long.parseLong(timeOut);
                } catch (Exception ex) {
                    timeOutSeconds = System.currentTimeMillis() / 1000 + 24 * 3600;
                }
            } else {
                timeOutSeconds = System.currentTimeMillis() / 1000 + 24 * 3600;
            }
            // Seconds are scaled back to milliseconds for Date, and the date is formatted in the
            // JVM default time zone.
            validTo = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new Date(timeOutSeconds * 1000L));
            parameterMap.put(REQUEST_PAR_WIFI_EXP_DATE, validTo);
            log.info("Trying to send set of params: phone: {}, pass: {}, ssid: {}, validTo: {}, domain: {}",
                    new Object[] {phone, maskPassword(pass), ssid, validTo, domain});
            // The phone number doubles as the WiFi account login.
            parameterMap.put(REQUEST_PAR_WIFI_LOGIN, phone);
            parameterMap.put(REQUEST_PAR_WIFI_PASSWORD, pass);
            parameterMap.put(REQUEST_PAR_WIFI_SSID, ssid);
        }

        // Computed in both modes; for example, domain "user.spb" sends branchCode "spb", and a
        // domain with no known part sends "root".
        RtkGeoDomain geoDomain = RtkGeoDomain.getDomain(domain);
        parameterMap.put(REQUEST_PAR_BRANCH_CODE, geoDomain.name());
        parameterMap.put(REQUEST_PAR_DOMAIN, domain);
        parameterMap.put(REQUEST_PAR_WIFI_MSISDN, phone);
        // The gateway name and DbTools.beforeSend are both applied before the request, so they
        // take effect even when sending then fails.
        item.setGatewayName(this.getName());
        DbTools.beforeSend(item);
        String resultBody;
        try {
            // isPost, from the base class, picks the verb; method stays GET unless init configured
            // post or POST.
            if (isPost()) {
                resultBody = sendPost(parameterMap);
            } else {
                resultBody = sendGet(parameterMap);
            }
        } catch (NgwException ex) {
            String errorText = String.format("Error while sending sms. Phone: %s, exceptionText: %s, textMode: %s, geoDomain: %s, domain: %s",
                    phone, ex.getLocalizedMessage(), textModeOn, geoDomain.name(), domain);
            if (!textModeOn) {
                errorText += ", ssid: " + ssid + ", validTo: " + validTo + ", pass: " + maskPassword(pass);
            } else {
                errorText += ", message: '" + message + "'";
            }
            log.error(errorText);
            DbTools.onError(item, ex.getMessage());
            throw ex;
        }
        String codeDetailText;
        if (textModeOn) {
            codeDetailText = "RtkGate: send sms on number: " + phone + ", message: '" + message + "', geoDomain: " + geoDomain.name() + ", domain: " + domain + ". " + resultBody;
        } else {
            codeDetailText = "RtkGate: send sms on number: " + phone + ", password: " + maskPassword(pass) + ", ssid: " + ssid + ", access until " +
                    validTo + ", geoDomain: " + geoDomain.name() + ", domain: " + domain + ". " + resultBody;
        }
        log.info(codeDetailText);
        //  Ответ разбирается как JSON, иначе как XML с <RESULT> и <CALL_ID>
        try {
            // A reply that is not JSON, or is JSON without an integer code, throws JSONException
            // and moves to the XML branch; the NgwException for a nonzero code is not a
            // JSONException, so it leaves the method.
            JSONObject answerJson = new JSONObject(resultBody);
            String transactionId = answerJson.optString(KEY_TRANSACTION_ID);
            int code = answerJson.getInt(KEY_CODE);
            // An empty or missing transactionId leaves any existing message id untouched.
            if (!transactionId.isEmpty()) {
                item.setMessageId(transactionId);
            }
            item.setCode(code);
            // On a nonzero code, onError receives errorDescription (empty if absent), afterSend is
            // skipped, and the whole body goes into the exception.
            if (code != 0) {
                String errorDescription = answerJson.optString(KEY_ERROR_DESCRIPTION);
                DbTools.onError(item, errorDescription);
                log.error("Answer code != 0 for phone " + phone);
                throw new NgwException(StatusCode.ERROR_FROM_SMS_SERVICE, new Object[]{resultBody});
            }
            DbTools.afterSend(item);
        } catch (JSONException ex) {
            log.debug("Can't parse server answer for sms: " + codeDetailText, ex);
            // Both patterns use a greedy (.*) without DOTALL, so each match stays on one line and
            // runs to the last closing tag on that line; no match yields null.
            String result = findPattern(resultBody, "<RESULT>(.*)</RESULT>");
            String transactionId = findPattern(resultBody, "<CALL_ID>(.*)</CALL_ID>");
            // Set even when it is null, unlike in the JSON branch.
            item.setMessageId(transactionId);
            if (result != null) {
                try {
                    int code = Integer.parseInt(result);
                    item.setCode(code);
                    if (code != 0) {
                        DbTools.onError(item, resultBody);
                        log.error("Answer code != 0 for phone " + phone);
                        throw new NgwException(StatusCode.ERROR_FROM_SMS_SERVICE, new Object[]{resultBody});
                    }
                } catch (NumberFormatException e) {
                    // A non-numeric RESULT is kept as the description, and the send still counts
                    // as successful through afterSend below.
                    item.setDescription(result);
                }
            } else {
                // With no RESULT tag at all, the raw body becomes the description and the send is
                // treated as successful.
                item.setDescription(resultBody);
            }
            DbTools.afterSend(item);
        }
        return new CodeDetail(codeDetailText);
    }

    /**
     * Null or empty values are returned as they are, so logs still show whether a password was
     * given; anything else becomes six asterisks.
     */
    private static String maskPassword(String value) {
        return StringUtils.isEmpty(value) ? value : "******";
    }

    /**
     * Returns the first capture group of the first match of regex in text, or null when nothing
     * matches; the pattern is compiled on every call.
     */
    public static String findPattern(String text, String regex) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) return matcher.group(1);
        return null;
    }

    /**
     * Always throws; free text is sent instead through sendSms with "1" as the first parameter.
     */
    @Override
    public CodeDetail sendTextSms(Message message) throws NgwException {
        throw new NgwException(StatusCode.METHOD_IS_NOT_SUPPORTED_YET,
                new Object[]{"Method sendTextSms is not yet developed for RtkGate"});
    }

    @Override
    public String getName() {
        return this.gateName;
    }

    /**
     * Reads the connection and common sub-configs, overwrites the connection fields and
     * credentials, then sizes the HTTP pool through configure. It is synchronized on the instance,
     * so concurrent init calls do not interleave; a missing key makes Config throw before
     * configure runs.
     */
    @Override
    public synchronized void init(Config config) {
        Config connection = config.getConfig("connection");
        Config common = config.getConfig("common");

        final int DEFAULT_POOL_SIZE = 50;

        this.host = connection.getString("host");
        if (this.host.isEmpty()) {
            this.host = "127.0.0.1";
        }
        this.protocol = connection.getString("protocol");       // http
        // The whole string must equal one of four exact spellings; for example, "Https" is not
        // listed and falls back to "http".
        if (!protocol.matches("(http|HTTP|https|HTTPS)")) {
            protocol = "http";
        }
        this.method = connection.getString("method");   // get
        // The same rule applies to the verb: anything other than post, POST, get or GET becomes
        // GET.
        if (!method.matches("(post|POST|get|GET)")) {
            method = "GET";
        }
        this.port = connection.getInt("port");
        // Prepends the configured path to the current one unless the current path already starts
        // with it; for example, "/api" turns "/MAS/Router" into "/api/MAS/Router".
        this.path = StringUtils.prependIfMissing(this.path, connection.getString("path"));

        this.interfaceName = connection.getString("interface");  // "msPutSMSWifi"
        this.login = connection.getString("login");         // "PERIF"
        this.password = connection.getString("password");   // "PERIF"

        this.sendFullTextSmsFromPortal = common.getBoolean("send_fulltext");

        // Durations from config are converted to milliseconds and narrowed to int.
        this.httpConnectionsTimeout = (int) connection.getDuration("timeout").toMillis();
        this.socketTimeout = (int) connection.getDuration("socket_timeout").toMillis();
        this.connKeepAliveTimeout = (int) connection.getDuration("keep_alive_timeout").toMillis();
        final int poolSize = DEFAULT_POOL_SIZE;

        log.info("RtkGate props: protocol: {}, host: {}, port: {}, path: {}, interface: {}, login: {}, password: {}, method: {}, sendFullTextSmsFromPortal: {}, poolsize: {}, " +
                        "httpConnectionsTimeOut: {},socketTimeout: {}, connKeepAliveTimeout: {}.",
                protocol, host, port, path, interfaceName, login, "******", method, sendFullTextSmsFromPortal, poolSize,
                httpConnectionsTimeout, socketTimeout, connKeepAliveTimeout);
        // Called last so that configure sees every field set above; the pool size is fixed at 50
        // rather than read from config.
        configure(poolSize);
    }

    public boolean isSendFullTextSmsFromPortal() {
        return sendFullTextSmsFromPortal;
    }

    // Коды филиалов; ищутся среди частей домена справа налево
    private enum RtkGeoDomain {
        /**
         * Constant names are sent as they are as branchCode, so renaming one changes the request.
         */
        root, spb, lo, mr, kl, ps, vl, nv, ar, kr, km;

        /**
         * Splits on dots and checks the parts from right to left against every constant, ignoring
         * case, so the rightmost known part wins: "a.spb.nv" gives nv, and "LO" gives lo.
         */
        public static RtkGeoDomain getDomain(String emsDomain) {
            if ((emsDomain == null) || emsDomain.isEmpty()) {
                return root;
            }
            String[] domains = emsDomain.split("\\.");
            for (int i=domains.length-1; i >= 0; i--) {
                String domain = domains[i];
                for (RtkGeoDomain rtkGeoDomain : RtkGeoDomain.values()) {
                    if (rtkGeoDomain.name().equalsIgnoreCase(domain)) {
                        return rtkGeoDomain;
                    }
                }
            }
            return root;
        }
    }
}
