/*
 * Holds the HTTP server port (8088 by default) and a request timeout (45 by default). Main fills
 * the shared instance from the "server" config section, then uses appendPort to pass the port to
 * Spring Boot. Unlike EmsConfig, the setters accept any value, including zero or negatives.
 */
package org.cyberix.softwlc.ott.macchecker;

import com.typesafe.config.Config;

import java.util.ArrayList;
import java.util.Arrays;

public class ServerConfig {

  private int port = 8088;
  private int requestTimeout = 45;

  private static ServerConfig instance;

  public static ServerConfig getInstance() {
    if (instance == null) {
      instance = new ServerConfig();
    }
    return instance;
  }

  /**
   * Both keys are required; getInt throws if either is missing or not a number.
   */
  void setConfig(Config conf) {
    setPort(conf.getInt("port"));
    setRequestTimeout(conf.getInt("requestTimeout"));
  }
  
  public int getPort() {
    return port;
  }
  
  private void setPort(int port) {
    this.port = port;
  }
  
  public int getRequestTimeout() {
    return requestTimeout;
  }
  
  private void setRequestTimeout(int requestTimeout) {
    this.requestTimeout = requestTimeout;
  }
  
  /**
   * Copies the arguments and appends the port option, so ["--debug"] with port 8088 becomes
   * ["--debug", "--server.port=8088"]; the input array is left unchanged.
   */
  String[] appendPort(String[] args) {
    ArrayList<String> argsList = new ArrayList<>(Arrays.asList(args));
    argsList.add("--server.port=" + port);
    return argsList.toArray(new String[0]);
  }
}
