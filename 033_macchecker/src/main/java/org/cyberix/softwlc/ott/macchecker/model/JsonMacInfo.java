/*
 * Copies the EMS reply once, in the constructor, into final fields read by getters. Because of
 * NON_NULL, null fields are left out of the JSON, so domain and defaultDomain appear only for the
 * domain status.
 */
package org.cyberix.softwlc.ott.macchecker.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import org.cyberix.softwlc.ott.macchecker.DomainConfig;
import org.cyberix.softwlc.ott.macchecker.client.models.EmsMacInfo;
import org.cyberix.softwlc.ott.macchecker.client.models.EmsMacInfo_error;

/**
 * The answer of /checkMac: the EMS reply, with the status as text and the AP's domain, or the
 * error.
 */
@ApiModel(description = "AP's status and domain by its MAC-address")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JsonMacInfo {

  private final Integer code;
  private final String msg;
  private final Long time;
  private final String macAddress;
  private final String status;
  private final String domain;
  private final Boolean defaultDomain;
  private final EmsMacInfo_error error;

  public JsonMacInfo(EmsMacInfo info) {
    code = info.getCode();
    msg = info.getMsg();
    time = info.getTime();
    macAddress = info.getMacAddress();
    // A missing status stays null instead of failing on getValue.
    status = info.getStatus() == null ? null : info.getStatus().getValue();
    // information is taken as the domain only when the status is domain; for any other status it
    // is dropped.
    domain = info.getStatus() == EmsMacInfo.EmsApStatus.domain ? info.getInformation() : null;
    // DomainConfig is asked only when there is a domain; otherwise the field is null and so left
    // out.
    defaultDomain = domain == null ? null : DomainConfig.getInstance().isDefault(domain);
    // The EMS error object is passed through as it is.
    error = info.getError();
  }

  @ApiModelProperty(value = "EMS result code, 110 or 120 when the EMS was not asked successfully")
  public Integer getCode() {
    return code;
  }

  public String getMsg() {
    return msg;
  }

  public Long getTime() {
    return time;
  }

  public String getMacAddress() {
    return macAddress;
  }

  @ApiModelProperty(value = "No MAC detected, No init link, No OTT link, domain or In block list")
  public String getStatus() {
    return status;
  }

  public String getDomain() {
    return domain;
  }

  @ApiModelProperty(value = "whether the domain is one of the default domains")
  public Boolean getDefaultDomain() {
    return defaultDomain;
  }

  public EmsMacInfo_error getError() {
    return error;
  }
}
