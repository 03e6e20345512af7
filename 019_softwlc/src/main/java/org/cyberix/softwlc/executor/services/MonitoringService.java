/*
 * Runs a range query against the monitoring server set by services.monitoring.host and
 * services.monitoring.port and returns the raw response body as a list of lines, opening a new
 * HTTP connection per call and parsing nothing.
 */
package org.cyberix.softwlc.executor.services;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestMethod;

@Service
public class MonitoringService {

   @Value("${services.monitoring.host}")
   private String host;

   @Value("${services.monitoring.port}")
   private int port;

   public List<String> fetchData(String queryUrl) {
       try {
           // queryUrl is appended after '?' exactly as given, so the caller must pass an already
           // encoded query string such as 'query=up&step=60'.
           URL url = new URL("http://%s:%s/api/v1/query_range?%s".formatted(host, port, queryUrl));
           HttpURLConnection connection = (HttpURLConnection) url.openConnection();
           connection.setRequestMethod(RequestMethod.GET.name());
           // getInputStream throws an IOException for an error status or an unreachable host,
           // which is logged and rethrown unchecked below; on success each line is returned
           // without its line terminator.
           try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
               String inputLine;
               List<String> result = new ArrayList<>();
               while ((inputLine = in.readLine()) != null) {
                   result.add(inputLine);
               }
               return result;
           }
       } catch (IOException e) {
           LogManager.getRootLogger().error("Error connecting to prometheus", e);
           throw new RuntimeException(e);
       }
   }
}
