/*
 * Supplies the key file paths and the access and refresh token lifetimes, which
 * JwtConfigurationImpl reads from Spring properties.
 */
package org.cyberix.softwlc.doors.config;

import java.time.Duration;

/**
 * Свойства для JWT.
 *
 */
public interface JwtConfiguration {
  String getPrivateKeyPath();

  String getPublicKeyPath();

  Duration getAccessTokenLifetime();

  Duration getRefreshTokenLifetime();
}
