/*
 * Holds the list of domains counted as default, read from the "default" key of the domain config
 * section. Main fills the shared instance once at startup, and isDefault then checks membership.
 */
package org.cyberix.softwlc.ott.macchecker;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DomainConfig {

  private static DomainConfig instance;
  private List<String> domainList;

  public static DomainConfig getInstance() {
    if (instance == null) {
      instance = new DomainConfig();
    }
    return instance;
  }
  
  /**
   * Accepts "default" either as a list or as one string split on commas or semicolons, so
   * "a.com;b.com" gives two entries (not trimmed); a missing key gives an empty list, so isDefault
   * returns false.
   */
  void setConfig(Config conf) {
    
    try {
      domainList = conf.getStringList("default");
    } catch (ConfigException.WrongType e) {
      domainList = Arrays.asList(conf.getString("default").split("[,;]"));
    } catch (ConfigException.Missing e) {
      domainList = new ArrayList<>();
    }
    
  }
  
  public boolean isDefault(String domain) {
    return domainList.contains(domain);
  }
  
}
