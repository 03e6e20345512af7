/*
 * Carries the tokens of a successful authentication reply. The parent StatusResponse fixes the
 * status to STATUS_OK, and Jackson serializes the private fields directly because field visibility
 * is ANY.
 */
package org.cyberix.softwlc.doors.bean;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import org.cyberix.softwlc.doors.constants.LiteralConstants;

/**
 * Key-Value - полезные данные ответа на запрос.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class AuthResponse extends StatusResponse {
  private String accessToken;
  private String refreshToken;

  public AuthResponse(String accessToken, String refreshToken) {
    super(LiteralConstants.STATUS_OK);
    this.accessToken = accessToken;
    this.refreshToken = refreshToken;
  }

  /**
   * Leaves refreshToken null. LoginController's logout uses this constructor to carry the
   * LOGGED_OUT or LOGOUT_FAILED message.
   */
  public AuthResponse(String accessToken) {
    super(LiteralConstants.STATUS_OK);
    this.accessToken = accessToken;
  }

  public String getAccessToken() {
    return this.accessToken;
  }

  public String getRefreshToken() {
    return this.refreshToken;
  }
}
