package org.cyberix.softwlc.ted.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A named parameter of a domain (EMS table DOMAIN_PARAMS), such as hotel_id.
 */
@Entity
@Table(name = "DOMAIN_PARAMS")
public class DomainParamsEntity {

  @Id
  private Integer id;

  @Column(name = "param_name")
  private String paramName;

  @Column(name = "param_value")
  private String paramValue;

  @ManyToOne
  @JoinColumn(name = "domain_id")
  private DomainsEntity domainsByDomainId;
}
