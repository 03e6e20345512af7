package org.cyberix.softwlc.notification.service.sms.http;

import com.typesafe.config.Config;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a template for implementations of HttpClient to send requests to gate
 */
public abstract class AHttpClient {
    private final static Logger log = LoggerFactory.getLogger(AHttpClient.class);

    /**
     * Sending user agent header to http server
     */
    public static final String USER_AGENT = "Cyberix-SmsGates";

    /**
     * Port configuration
     */
    protected volatile int port = 80;

    /**
     * Host configuration
     */
    protected volatile String host = "127.0.0.1";

    /**
     * Protocol configuration
     */
    protected volatile String protocol = "http";

    /**
     * Request path
     */
    protected volatile String path = "";

    /**
     * Http method name
     */
    protected volatile String method = "POST";

    /**
     * Check certificate
     */
    protected volatile boolean checkCert = true;

    /**
     * Connect and connection request timeout
     */
    protected volatile int httpConnectionsTimeout = 5000;

    /**
     * Read/write timeout
     */
    protected volatile int socketTimeout = 10000;

    /**
     * Keep Alive timeout
     */
    protected volatile int connKeepAliveTimeout = 5000;

    /**
     * Primary http-client that is used to send requests to HTTP-server
     */
    protected CloseableHttpClient httpClient;

    /**
     * true, if POST-method is set. GET-method otherwise.
     */
    private boolean isPost;

    public abstract void init(Config config);

    /**
     * This method is needed to add a parameters for building PoolingHttpClientConnectionManager. <p/>
     *
     * @param poolSize size of Pool for connection-manager
     */
    public void configure(int poolSize) {
        ConnectionKeepAliveStrategy strategy = (response, context) -> {
            BasicHeaderElementIterator iterator = new BasicHeaderElementIterator(response.headerIterator("Keep-Alive"));
            while (iterator.hasNext()) {
                HeaderElement he = iterator.nextElement();
                String param = he.getName();
                String value = he.getValue();
                if (value != null && param.equalsIgnoreCase("timeout")) {
                    return Long.parseLong(value) * 1000;
                }
            }
            return connKeepAliveTimeout;
        };

        PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();
        connManager.setMaxTotal(poolSize);
        connManager.setDefaultMaxPerRoute(poolSize);
        RequestConfig configBuilder = RequestConfig.custom()
                .setConnectTimeout(httpConnectionsTimeout)
                .setConnectionRequestTimeout(httpConnectionsTimeout)
                .setSocketTimeout(socketTimeout)
                .build();

        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create()
                .setDefaultRequestConfig(configBuilder)
                .setKeepAliveStrategy(strategy)
                .setConnectionManager(connManager)
                .setUserAgent(USER_AGENT);
        // If protocol is https and certificate check is off - disabling hostname verification
        if (protocol.equalsIgnoreCase("https") && !checkCert) {
            httpClientBuilder.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
        }

        httpClient = httpClientBuilder.build();
        isPost = method.equalsIgnoreCase("post");
    }

    /**
     * This method is needed to send post HTTP requests
     *
     * @param parameters parameters of request.
     */
    public String sendPost(Map<String, String> parameters) throws NgwException {
        URI uri = buildURI(prepareURI());
        HttpPost post = new HttpPost(uri);
        if (parameters != null && !parameters.isEmpty()) {
            List<NameValuePair> dataList = new ArrayList<>();
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                dataList.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
            try {
                post.setEntity(new UrlEncodedFormEntity(dataList));
            } catch (Exception e) {
                throw new NgwException(e);
            }
        }
        return execute(post);
    }

    /**
     * This method is needed to send post HTTP requests
     *
     * @param action value of header 'action', not added if null
     * @param jsonObject message for sending
     */
    public String sendPost(String action, JSONObject jsonObject) throws NgwException {
        URI uri = buildURI(prepareURI());
        HttpPost post = new HttpPost(uri);
        if (action != null) {
            post.addHeader("action", action);
        }

        HttpEntity entity = EntityBuilder.create()
                .setContentType(ContentType.APPLICATION_JSON)
                .setText(jsonObject.toString())
                .build();

        post.setEntity(entity);
        return execute(post);
    }

    /**
     * This method is needed to send get HTTP requests
     *
     * @param parameters parameters of request
     */
    public String sendGet(Map<String, String> parameters) throws NgwException {
        URIBuilder uriBuilder = prepareURI();
        if (parameters != null && !parameters.isEmpty()) {
            List<NameValuePair> dataList = new ArrayList<>();
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                dataList.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
            uriBuilder.setParameters(dataList);
        }
        URI uri = buildURI(uriBuilder);
        HttpGet get = new HttpGet(uri);
        return execute(get);
    }

    /**
     * This method executes an HTTP method
     *
     * @param method request to execute
     */
    public String execute(HttpRequestBase method) throws NgwException {
        String responseText;
        try (CloseableHttpResponse response = httpClient.execute(method)) {
            StatusLine statusLine = response.getStatusLine();
            HttpEntity entity = response.getEntity();

            int statusCode = statusLine.getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                String errText = "Error while requesting sending sms. Error code: " + statusCode + ", status " + statusLine.getReasonPhrase();
                log.error(errText);

                EntityUtils.consume(entity);
                throw new NgwException(StatusCode.HTTP_RESPONSE_NOT_OK, errText);
            }

            responseText = EntityUtils.toString(entity);
        } catch (IOException ex) {
            String errText = "Gate is unavailable: " + ex;
            log.error(errText, ex);
            boolean isTimeout = ex instanceof ConnectTimeoutException;
            throw new NgwException(isTimeout ? StatusCode.CONNECTION_TIMEOUT : StatusCode.FAILED, ex, errText);
        } catch (RuntimeException ex) {
            String errText = "System error: " + ex;
            log.error(errText, ex);
            throw new NgwException(StatusCode.FAILED, ex, errText);
        } finally {
            method.releaseConnection();
        }

        return responseText;
    }

    /**
     * Returns true if POST-method is set, false for GET-method
     */
    public boolean isPost() {
        return isPost;
    }

    /**
     * Sets post method for request.
     * If true - POST-method will be on working, GET-method otherwise
     */
    public AHttpClient setPost(boolean post) {
        isPost = post;
        return this;
    }

    /**
     * Prepare UriBuilder for further building the uri-object.
     */
    private URIBuilder prepareURI() {
        return new URIBuilder()
                .setScheme(protocol)
                .setHost(host)
                .setPort(port)
                .setPath(path);
    }

    /**
     * Builds the uri-object from {@code URIBuilder} and catches exceptions in builder.
     *
     * @param uriBuilder builder that was prepared and configured and ready to uri-objects creation.
     */
    private URI buildURI(URIBuilder uriBuilder) throws NgwException {
        try {
            return uriBuilder.build();
        } catch (URISyntaxException e) {
            throw new NgwException(e.getMessage());
        }
    }
}
