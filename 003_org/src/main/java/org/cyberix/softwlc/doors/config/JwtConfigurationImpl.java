package org.cyberix.softwlc.doors.config;

import java.time.Duration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * Реализация бина JwtConfiguration.
 *
 */
@Configuration
public class JwtConfigurationImpl implements JwtConfiguration {

  /**
   * Startup fails if any of these four properties is absent, since no defaults are given in the
   * placeholders.
   */
  @Value("${keys.private}")
  private String privateKeyPath;
  @Value("${keys.public}")
  private String publicKeyPath;
  /**
   * Spring converts the property text to Duration, so the value must be in a format Spring's
   * Duration conversion accepts, such as "15m" or ISO-8601 "PT15M".
   */
  @Value("${tokens.lifetime.access}")
  private Duration accessTokenLifetime;
  @Value("${tokens.lifetime.refresh}")
  private Duration refreshTokenLifetime;

  /**
   * Путь до закрытого ключа.
   *
   * @return путь до закрытого ключа
   */
  @Override
  public String getPrivateKeyPath() {
    return privateKeyPath;
  }

  /**
   * Путь до открытого ключа.
   *
   * @return путь до открытого ключа
   */
  @Override
  public String getPublicKeyPath() {
    return publicKeyPath;
  }

  @Override
  public Duration getAccessTokenLifetime() {
    return accessTokenLifetime;
  }

  @Override
  public Duration getRefreshTokenLifetime() {
    return refreshTokenLifetime;
  }
}
