/*
 * Builds the outbound clients from application properties: a Mercury client, a PCRF RadiusApi over
 * one ApiClient, and a UgwClient backed by a RestTemplate on a pooled Apache HttpClient. The
 * RestTemplate works only in JSON, because Jackson is its only converter and each request asks for
 * application/json. The timeout and pool size come from the ugw.* properties.
 */
package org.cyberix.softwlc.ted.configuration.client;

import java.util.Arrays;
import java.util.Collections;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.cyberix.mercury.MercuryClient;
import org.cyberix.softwlc.pcrf.client.api.RadiusApi;
import org.cyberix.softwlc.pcrf.client.tools.ApiClient;
import org.cyberix.softwlc.ugw.client.UgwClient;
import org.cyberix.softwlc.ugw.client.UgwClientImpl;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestInitializer;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriBuilderFactory;

@Configuration
public class UgwClientConfiguration {
  @Value("${ugw.baseUrl}")
  private String ugwBaseUrl;

  @Value("${ugw.connectionTimeoutMs}")
  private int ugwConnectionTimeoutMs;

  @Value("${ugw.totalConnections}")
  private int ugwTotalConnections;

  @Value("${mercury.host}")
  private String mercuryHost;

  @Value("${mercury.port}")
  private int mercuryPort;

  @Value("${pcrf.baseUrl}")
  private String pcrfBaseUrl;

  @Bean
  public MercuryClient getMercuryClient() {
    return new MercuryClient(mercuryHost, mercuryPort, true);
  }

  @Bean
  public ApiClient getApiClient() {
    var apiClient = new ApiClient();
    apiClient.setBasePath(pcrfBaseUrl);
    return apiClient;
  }

  @Bean
  public RadiusApi getRadiusApi() {
    // Calling getApiClient() inside a @Configuration class goes through the Spring proxy, so
    // RadiusApi receives the ApiClient bean rather than a second instance.
    return new RadiusApi(getApiClient());
  }

  @Bean
  public UgwClient getUgwClient() {
    var restTemplate =
        getRestTemplate(ugwBaseUrl, ugwConnectionTimeoutMs, ugwTotalConnections);
    return new UgwClientImpl(restTemplate);
  }

  private RestTemplate getRestTemplate(
      String baseUrl, int connectionTimeoutMs, int totalConnections) {
    var httpClient = getHttpClient(connectionTimeoutMs, totalConnections);
    var requestFactory = new HttpComponentsClientHttpRequestFactory(httpClient);
    var restTemplate = new RestTemplate(requestFactory);
    // Relative URI templates passed to this RestTemplate resolve against the given base URL.
    restTemplate.setUriTemplateHandler(new DefaultUriBuilderFactory(baseUrl));
    // Replacing the default converter list leaves only Jackson, so request and response bodies
    // must map to and from JSON.
    var converters = Arrays.<HttpMessageConverter<?>>asList(new MappingJackson2HttpMessageConverter());
    restTemplate.setMessageConverters(converters);

    // Every request asks for a JSON response
    ClientHttpRequestInitializer chri = request -> {
      var headers = request.getHeaders();
      headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
    };

    restTemplate.setClientHttpRequestInitializers(Collections.singletonList(chri));

    return restTemplate;
  }

  private CloseableHttpClient getHttpClient(Integer connectionTimeout, Integer maxTotalConnections) {
    var connManager = new PoolingHttpClientConnectionManager();
    // The per-route limit equals the total, so a single host such as the UGW base URL may use the
    // whole pool; otherwise the library default would cap each route at 2 connections.
    connManager.setMaxTotal(maxTotalConnections);
    connManager.setDefaultMaxPerRoute(maxTotalConnections);
    // One value drives all three timeouts: connecting, leasing a pooled connection and waiting for
    // socket data; with a setting of 3000, each phase may wait up to 3 seconds.
    var configBuilder = RequestConfig.custom()
        .setConnectTimeout(connectionTimeout)
        .setConnectionRequestTimeout(connectionTimeout)
        .setSocketTimeout(connectionTimeout);
    return HttpClientBuilder.create()
        .setConnectionManager(connManager)
        .setDefaultRequestConfig(configBuilder.build())
        .disableAutomaticRetries()
        .build();
  }
}
