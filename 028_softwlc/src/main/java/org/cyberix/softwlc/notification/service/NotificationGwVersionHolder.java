/*
 * Reads the application and API versions from VersionInfo once at startup and logs them. It stores
 * both in a map keyed by the property-key constants; getVersion returns the stored application
 * version.
 */
package org.cyberix.softwlc.notification.service;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.cyberix.softwlc.utils.VersionInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NotificationGwVersionHolder {
  private static final Logger log = LoggerFactory.getLogger(NotificationGwVersionHolder.class);

  private final Map<String, Object> contextAttributes = new HashMap<>();

  @Autowired private VersionInfo versionInfo;

  /**
   * Runs after versionInfo is injected; until it completes, getVersion returns null.
   */
  @PostConstruct
  public void init() {
    final String version = versionInfo.getImplementationVersion();
    final String apiVersion = versionInfo.getSpecificationVersion();
    // At error level this line is kept even when the logger filters out info and warn messages.
    log.error("Starting Cyberix Notification Gateway. Version: {} (API: {}).", version, apiVersion);

    try {
      contextAttributes.put(Constants.APP_VERSION, version);
      contextAttributes.put(Constants.API_VERSION, apiVersion);
    } catch (Exception e) {
      log.error("Service initialization failed.", e);
      throw e;
    }
  }

  public String getVersion() {
    return (String) contextAttributes.get(Constants.APP_VERSION);
  }
}
