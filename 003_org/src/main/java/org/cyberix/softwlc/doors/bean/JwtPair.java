/*
 * An immutable pair of access and refresh token strings, both set once in the constructor.
 */
package org.cyberix.softwlc.doors.bean;

public class JwtPair {
  private final String accessToken;
  private final String refreshToken;

  public JwtPair(String accessToken, String refreshToken) {
    this.accessToken = accessToken;
    this.refreshToken = refreshToken;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public String getRefreshToken() {
    return refreshToken;
  }
}
