/*
 * Sends form-encoded POST and GET requests to a configured EMS endpoint through one pooled
 * commons-httpclient client and checks the XML reply. The container must call init before
 * sendPost, sendPostSimple or sendGet2, because init normalizes PATH and builds httpClient. Each
 * of those methods resolves its relative url under PATH and hands the request to execute. execute
 * accepts only status 200, reads the whole body through readDataFromResponse and
 * readBytesFromStream, and passes it to parseEmsResponse, which throws unless the code element is
 * "0". sendGet skips the client and opens the given URL directly with java.net, while getUrl
 * reports the base address built from the same settings.
 */
package org.cyberix.radius.nbi.service.http;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.HttpVersion;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.util.EncodingUtil;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.tools.Convert;
import org.cyberix.radius.nbi.tools.DumpTools;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Сервис для коммуникации с системой EMS по http.
 *
 */
@Component
@Lazy
public class NbiHttpSender {

    /**
     * parseEmsResponse treats only this exact value of the reply's code element as success.
     */
    private static final String OK_CODE = "0";
    /**
     * These are public, static and non-final, and init copies them into the connection manager and
     * client once, so changing them after init does not affect the existing client.
     */
    public static int DEFAULT_MAX_CONNECTIONS_PER_HOST = 100;
    public static int DEFAULT_TOTAL_CONNECTIONS = 100;
    /**
     * Both values are in milliseconds: 5 s to establish a connection and 50 s of silence on a read
     * before it fails.
     */
    public static int HTTP_CONNECTIONS_TIMEOUT = 5_000;
    public static int SOCKET_TIMEOUT = 50_000;    //50 сек
    public static String CONTENT_CHARSET = "UTF-8";
    public static String USER_AGENT = "SoftWLC-Northbound";
    /**
     * A body whose declared length is above this 1 MiB is still read in full, but an error is
     * logged.
     */
    private long LARGE_CONTENT_BYTES_SIZE = 1024L * 1024L; //1 MB
    /**
     * A larger declared length is rejected before reading, which also keeps the (int) cast of the
     * length in readBytesFromStream within range.
     */
    private long MAX_HTTP_CONTENT_BYTES_LIMIT = Integer.MAX_VALUE; //2 147 483 647 bytes
    private int BUFFER_SIZE = 4096;

    /**
     * The host arrives through the constructor, while port, protocol and path are field-injected;
     * init and getUrl use all four.
     */
    private final String host;
    @Value("${ems.nbi.port:8080}")
    private int PORT;
    @Value("${ems.nbi.protocol:http}")
    private String PROTOCOL;
    @Value("${ems.nbi.path:/northbound}")
    private String PATH;
    /**
     * Built in init and shared by every request, so it is null until init has run.
     */
    private HttpClient httpClient;

    @Autowired
    public NbiHttpSender(@Value("${ems.nbi.host:127.0.0.1}") String host) {
        this.host = host;
    }

    /**
     * Разбор ответа центрального сервера
     *
     * @param response - сам ответ
     * @return строка с информацией
     * @throws org.cyberix.radius.nbi.exception.CyberixException в случае если ошибка
     */
    public static String parseEmsResponse(String response) throws CyberixException {
        Log.l.debug("parseEmsResponse.Start. response = %s", response);
        // When Convert.getXmlData yields no code element, the reply is reported as unknown. For
        // example, a reply with code 3 and msg busy throws EMS_ERROR carrying 3 and busy.
        String code = Convert.getXmlData(response, "code");
        if (code != null) {
            if (!OK_CODE.equals(code)) {
                String msg = Convert.getXmlData(response, "msg");
                throw CyberixException.localized(ErrorCode.EMS_ERROR, code, msg);
            }
            // On success the whole raw reply is returned, not only an extracted part.
            return response;
        } else {
            throw new CyberixException(ErrorCode.UNKNOWN_EMS_RESPONSE, new Object[]{response});
        }
    }

    @PostConstruct
    public void init() {
        // Normalizes PATH to start and end with a slash: "northbound" becomes "/northbound/", and
        // "" becomes "/", which stays as is because of the length check.
        if (PATH.isEmpty() || !PATH.startsWith("/")) {
            PATH = "/" + PATH;
        }
        if (PATH.length() > 1 && !PATH.endsWith("/")) {
            PATH += "/";
        }

        Log.http.debug("protocol: %s, host: %s, port: %d, path: %s", PROTOCOL, host, PORT, PATH);

        // The connection pool is shared across threads and holds at most 100 connections in total
        // and per host. Stale checking tests a pooled connection before it is reused.
        MultiThreadedHttpConnectionManager cm = new MultiThreadedHttpConnectionManager();
        cm.getParams().setDefaultMaxConnectionsPerHost(DEFAULT_MAX_CONNECTIONS_PER_HOST);
        cm.getParams().setMaxTotalConnections(DEFAULT_TOTAL_CONNECTIONS);
        cm.getParams().setConnectionTimeout(HTTP_CONNECTIONS_TIMEOUT);
        cm.getParams().setSoTimeout(SOCKET_TIMEOUT);
        cm.getParams().setStaleCheckingEnabled(true);
        cm.getParams().setTcpNoDelay(true);

        httpClient = new HttpClient(cm);
        httpClient.getParams().setParameter("http.useragent", USER_AGENT);
        httpClient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
        // Client-level parameters apply to every method it executes. This charset is used when
        // form bodies are encoded.
        httpClient.getParams().setParameter("http.protocol.content-charset", CONTENT_CHARSET);

        HostConfiguration hostConfig = httpClient.getHostConfiguration();
        // Fixing the target host here lets the methods be created with only a path. PROTOCOL must
        // name a scheme known to Protocol, such as http.
        hostConfig.setHost(host, PORT, Protocol.getProtocol(PROTOCOL));
    }

    /**
     * Посылает запрос на Систему по заданному смещению и параметрам.
     *
     * @param url        смещение
     * @param parameters параметры
     * @return ответ сервера
     * @throws CyberixException в случае если ошибка
     */
    public String sendPost(String url, Map<String, String[]> parameters) throws CyberixException {
        Log.http.debug("Start sending post request on url: %s", url);
        // Strips one leading slash so joining with PATH, which ends in "/", gives a single slash:
        // "/users/add" under "/northbound/" becomes "/northbound/users/add".
        if (url.startsWith("/")) {
            url = url.substring(1);
        }
        URI uri;
        try {
            // URI only checks syntax, and a malformed url is reported as a SystemErrorException.
            uri = new URI(url);
        } catch (URISyntaxException ex) {
            throw new SystemErrorException("Incorrect syntax of Url: ", url);
        }

        PostMethod post = new PostMethod(PATH + uri);

        // Each value of a key becomes its own pair, so {"id": ["1","2"]} is sent as id=1&id=2. An
        // empty or null map leaves the body unset.
        if (parameters != null && !parameters.isEmpty()) {
            List<NameValuePair> dataList = new ArrayList<>();
            for (String paramName : parameters.keySet()) {
                String[] values = parameters.get(paramName);
                for (String paramValue : values) {
                    Log.http.debug("Request param: %s, %s", paramName, paramValue);
                    dataList.add(new NameValuePair(paramName, paramValue));
                }
            }

            NameValuePair[] data = new NameValuePair[dataList.size()];
            post.setRequestBody(dataList.toArray(data));
        }
        // execute releases the connection whether the call succeeds or fails.
        return execute(post, httpClient);
    }

    /**
     * Посылает запрос на Систему по заданному смещению и параметрам.
     *
     * @param url        смещение
     * @param parameters параметры
     * @return ответ сервера
     * @throws CyberixException в случае если ошибка
     */
    public String sendPostSimple(String url, Map<String, String> parameters) throws CyberixException {
        Log.http.debug("Start sending post request on url: %s", url);
        if (!url.isEmpty() && url.startsWith("/")) {
            url = url.substring(1);
        }
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException ex) {
            throw new SystemErrorException("Incorrect syntax of Url: ", url);
        }

        // Built like sendPost, but each key carries a single value, and any non-null map sets a
        // body, even an empty one.
        PostMethod post = new PostMethod(Convert.concatObj(PATH, uri.toString()));

        if (parameters != null) {
            List<NameValuePair> dataList = new ArrayList<>();
            for (Map.Entry<String, String> param : parameters.entrySet()) {
                dataList.add(new NameValuePair(param.getKey(), param.getValue()));
            }

            NameValuePair[] data = new NameValuePair[dataList.size()];
            post.setRequestBody(dataList.toArray(data));
        }
        return execute(post, httpClient);
    }

    /**
     * Выполнить запрос на HttpSender
     *
     * @param method      - метод на выполнение
     * @param httpSender  - системы, на которую должен идти запрос
     * @return ответ на запрос
     * @throws CyberixException в случае если ошибка
     */
    private String execute(HttpMethod method, HttpClient httpSender) throws CyberixException {
        Log.http.debug("HttpSender.execute: Start. method = %s", DumpTools.printHttpMethod(method));
        try {
            // Any status other than 200, such as 404 or 500, becomes EMS_CONNECTION_ERROR, and its
            // message is localized with the current request's locale.
            int responseCode = httpSender.executeMethod(method);
            Log.http.debug(method.getURI());
            if (responseCode == HttpStatus.SC_OK) {
                // The body is read and parsed inside the try so that it is consumed before finally
                // releases the connection. The cast holds for the GetMethod and PostMethod
                // instances the callers pass.
                return parseEmsResponse(readDataFromResponse((HttpMethodBase) method));
            } else {
                throw new CyberixException(
                    ErrorCode.EMS_CONNECTION_ERROR,
                    new Object[]{ErrorCode.EMS_CONNECTION_ERROR.getMsg(
                        RequestInfo.getCurrent().getLocale(), new Object[]{responseCode, method.getStatusCode()})});
            }
        } catch (IOException ex) {
            Log.http.error("Execute error", ex);
            throw new CyberixException(ErrorCode.EMS_CONNECTION_ERROR,
                new Object[]{"Failed to send http request: ", ex.getMessage()});
        } catch (CyberixException ee) {
            throw ee;
        } catch (Exception ex) {
            Log.http.error("Execute error", ex);
            throw new SystemErrorException("System error while sending http request: ", ex.getMessage());
        } finally {
            // Returns the connection to the pool, which would otherwise run out after 100
            // unreleased requests.
            method.releaseConnection();
            Log.http.debug("HttpSender.execute: Finish. method = %s", method);
        }
    }

    private String readDataFromResponse(HttpMethodBase method) throws IOException, CyberixException {
        if (method == null) {
            throw new CyberixException("Nothing to read from response");
        }
        // Try-with-resources closes the body stream once it has been buffered.
        try (InputStream inputStream = method.getResponseBodyAsStream()) {
            // The length is -1 when the response gives no Content-Length.
            long contentLength = method.getResponseContentLength();
            String path = method.getPath();

            byte[] rawdata = readBytesFromStream(inputStream, contentLength, path);
            // Decodes with the charset the method reports for the response, and a missing stream
            // yields null.
            return rawdata != null ? EncodingUtil.getString(rawdata, method.getResponseCharSet()) : null;
        }
    }

    private byte[] readBytesFromStream(final InputStream instream, long contentLength, String path) throws IOException {
        if (instream == null) {
            return null;
        }
        // A declared length of 3,000,000,000 exceeds 2,147,483,647, so an IOException is thrown
        // and nothing is read.
        if (contentLength > MAX_HTTP_CONTENT_BYTES_LIMIT) {
            throw new IOException(
                "Content too large to be buffered: " + contentLength + " bytes");
        }
        if (contentLength == -1) {
            Log.http.debug(() -> "Content length is undefined " + path);
        }
        if (contentLength > LARGE_CONTENT_BYTES_SIZE) {
            Log.http.error(() -> "Content length is over of available limit for large data " + path);
        }
        Log.http.debug("Buffering response body");

        try (ByteArrayOutputStream outstream = new ByteArrayOutputStream(
            contentLength > 0 ? (int) contentLength : this.BUFFER_SIZE)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            // Copies chunks until read returns -1 at the end of the stream, or 0.
            while ((len = instream.read(buffer)) > 0) {
                outstream.write(buffer, 0, len);
            }
            return outstream.toByteArray();
        }
    }

    /**
     * Выполнить GET-запрос по указанному смещению и построенными на основании
     * параметров параметрами.
     *
     * @param url        - смещение
     * @param parameters - таблица параметров
     * @return ответ, возвращенный из ЦС.
     * @throws SystemErrorException в случае если ошибка
     * @deprecated
     */
    @Deprecated
    public String sendGet(String url, Map<String, String> parameters) throws SystemErrorException {
        Log.http.debug("Start sending GET request on url: %s", url);
        // Builds key=value pairs joined by "&" and appends them to url as given, without PATH or
        // the configured host, so url must be absolute for toURL to open it.
        StringBuilder urlParams = new StringBuilder(100);
        urlParams.append(url);
        if (parameters != null && !parameters.isEmpty()) {
            urlParams.append("?");
            String collect = parameters.entrySet().stream()
                .map(pair -> pair.getKey() + "=" + pair.getValue())
                .collect(Collectors.joining("&"));
            urlParams.append(collect);
        }
        StringBuilder response = new StringBuilder();
        try {
            URI uri = new URI(urlParams.toString());
            try (InputStream inputStream = uri.toURL().openStream();
                 BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {
                String responseData;
                // Lines are concatenated without their line breaks and decoded with the platform
                // default charset, and the reply is not passed to parseEmsResponse.
                while ((responseData = bufferedReader.readLine()) != null) {
                    response.append(responseData);
                }
            } catch (IOException e) {
                Log.http.error("Execute error", e);
                throw new SystemErrorException("System error while sending http request: ", e.getMessage());
            }
        } catch (URISyntaxException e) {
            throw new SystemErrorException("Incorrect syntax of Url: ", url);
        }

        return response.toString();
    }

    /**
     * Выполнить GET-запрос по указанному смещению и построенными на основании
     * параметров параметрами.
     *
     * @param url        - смещение
     * @param parameters - таблица параметров
     * @return ответ, возвращенный из ЦС.
     * @throws CyberixException в случае если ошибка
     */
    public String sendGet2(String url, Map<String, String> parameters) throws CyberixException {
        Log.http.debug("Start sending get request on url: %s", url);

        // Builds a query like sendGet but relative to PATH and sent through the shared client:
        // "/users" with {"id":"5"} becomes GET "/northbound/users?id=5".
        if (url.startsWith("/")) {
            url = url.substring(1);
        }
        
        StringBuilder urlParams = new StringBuilder(100);
        urlParams.append(url);
        if (parameters != null && !parameters.isEmpty()) {
            urlParams.append("?");
            String collect = parameters.entrySet().stream()
                .map(pair -> pair.getKey() + "=" + pair.getValue())
                .collect(Collectors.joining("&"));
            urlParams.append(collect);
        }
        URI uri;
        try {
            // Values are appended unencoded, so characters that are not allowed in a URI make
            // parsing fail with SystemErrorException.
            uri = new URI(urlParams.toString());
        } catch (URISyntaxException ex) {
            throw new SystemErrorException("Incorrect syntax of Url: ", url);
        }

        GetMethod get = new GetMethod(PATH + uri);
        return execute(get, httpClient);
    }

    public String getUrl() {
        return PROTOCOL + "://" + host + ":" + PORT + PATH;
    }
}
