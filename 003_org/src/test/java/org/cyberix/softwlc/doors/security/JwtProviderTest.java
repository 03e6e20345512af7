package org.cyberix.softwlc.doors.security;

import static org.junit.jupiter.api.Assertions.assertThrows;

import io.jsonwebtoken.JwtException;

import java.time.Duration;

import org.cyberix.softwlc.doors.config.JwtConfiguration;
import org.junit.jupiter.api.Test;

class JwtProviderTest {

  @Test
  void startsWithoutKeyFilesAndRefusesEveryToken() throws Exception {
    JwtProvider provider = new JwtProvider(null, null, new JwtConfiguration() {
      public String getPrivateKeyPath() {
        return "/nonexistent/private.pem";
      }

      public String getPublicKeyPath() {
        return "/nonexistent/public.pem";
      }

      public Duration getAccessTokenLifetime() {
        return Duration.ofMinutes(1);
      }

      public Duration getRefreshTokenLifetime() {
        return Duration.ofMinutes(1);
      }
    });
    assertThrows(JwtException.class, () -> provider.validateToken(
        "eyJhbGciOiJSUzI1NiJ9.eyJzdWIiOiJ1c2VyIn0.c2lnbmF0dXJl"));
  }
}
