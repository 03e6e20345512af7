/*
 * Holds the EMS host and port, defaulting to localhost:8080. Main fills it once from the "ems"
 * config section, and the controller builds each EMS client from getBasePath.
 */
package org.cyberix.softwlc.ott.macchecker;

import com.typesafe.config.Config;

import org.springframework.util.StringUtils;

public class EmsConfig {

  private String host = "localhost";
  private int port = 8080;

  private static EmsConfig instance;

  public static EmsConfig getInstance() {
    if (instance == null) {
      instance = new EmsConfig();
    }
    return instance;
  }

  /**
   * An empty or null host keeps the previous value.
   */
  private void setHost(String host) {
    if (StringUtils.hasLength(host)) {
      this.host = host;
    }
  }

  /**
   * Zero or negative ports keep the previous value.
   */
  private void setPort(int port) {
    if (port > 0) {
      this.port = port;
    }
  }

  void setConfig(Config conf) {
    setPort(conf.getInt("port"));
    setHost(conf.getString("host"));
  }

  public String getBasePath() {
    return "http://" + host + ":" + port + "/northbound";
  }
}
