package org.cyberix.softwlc.ted.domain;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A domain of the EMS table DOMAINS; fullName is the dotted path, e.g. "hotel.root".
 */
@Entity
@Table(name = "DOMAINS")
public class DomainsEntity {

  @Id
  private Integer id;

  private String fullName;

  public String getFullName() {
    return fullName;
  }
}
