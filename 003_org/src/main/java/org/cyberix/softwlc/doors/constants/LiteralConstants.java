/*
 * Collects the string constants shared across the service: response statuses, Ant path patterns
 * used by WebSecurityConfig, header names, messages, property keys and token type values.
 */
package org.cyberix.softwlc.doors.constants;

/**
 * Постоянные строковые значения.
 *
 */
public final class LiteralConstants {

  /**
   * Throwing blocks even reflective instantiation of this static-only holder.
   */
  private LiteralConstants() {
    throw new UnsupportedOperationException();
  }

  // Нужны для эндпоинтов
  public static final String STATUS_OK = "OK";
  /**
   * Status written by FailStatusResponse. STATUS_OK above is set by AuthResponse and returned by
   * LoginController's token check.
   */
  public static final String STATUS_FAIL = "FAIL";

  /**
   * In Ant patterns, ** spans any number of path segments. So this matches both /api/signin and
   * /api/signin/token, and WebSecurityConfig permits them without authentication.
   */
  public static final String SIGNIN_MATCHER_PATTERN = "/**/signin/**";
  /**
   * Signout takes the refresh token, which authenticates no request.
   */
  public static final String SIGNOUT_MATCHER_PATTERN = "/**/signout";
  /**
   * WebSecurityConfig registers this as the access-denied page.
   */
  public static final String LOGIN_ENDPOINT = "/login";
  public static final String ACTUATOR_MATCHER_PATTERN = "/**/actuator/**";
  /**
   * Matches a single segment followed by a trailing slash, for example /api/. WebSecurityConfig
   * excludes such paths from security filtering entirely.
   */
  public static final String SUB_PATHS = "/*/";
  /**
   * Matches every path. WebSecurityConfig pairs it with OPTIONS so that preflight requests bypass
   * security.
   */
  public static final String ABOVE_PATHS = "/**";
  public static final String EUREKA_ENDPOINT = "/eureka/**";


  // Нужны для авторизации
  public static final String CONFIG_PATH = "/etc/cyberix-doors/";
  public static final String CONFIG_FILENAME = "application.conf";
  public static final String DEFAULT_CONFIG_FILENAME = "default.conf";
  /**
   * LoginController lists this header in Access-Control-Allow-Headers together with Content-Type,
   * Accept and Authorization.
   */
  public static final String HTTP_X_REQUESTED_WITH = "X-Requested-With";
  public static final String DEFAULT_ACCESS_TOKEN_LIFETIME = "00:15:00";
  public static final String DEFAULT_REFRESH_TOKEN_LIFETIME = "720:00:00";
  public static final String DATE_FORMAT = "yy:MM:dd HH:mm:ss";
  public static final String INVALID_TOKEN = "Invalid JWT";
  public static final String UNEXPECTED_ERROR = "Unexpected error";
  public static final String REFRESH_TOKEN_EXPECTED = "Refresh token expected";
  public static final String ACCESS_DENIED_ERROR = "Access denied";
  public static final String SOMETHING_WENT_WRONG = "Something went wrong";
  public static final String INVALID_CREDENTIALS = "Invalid username or password";
  public static final String LOGGED_OUT = "Logged out";
  public static final String LOGOUT_FAILED = "Logout failed";
  public static final String AUTH_USERNAME = "auth.username";
  public static final String AUTH_PASSWORD = "auth.password";
  public static final String UTF_8 = "UTF-8";
  /**
   * Spring Security expects this prefix on authority names for role checks.
   */
  public static final String ROLE = "ROLE_";
  public static final String AUTH_PRIVATE_KEY = "keys.private";
  public static final String AUTH_PUBLIC_KEY = "keys.public";
  public static final String AUTH = "auth";
  public static final String TOKEN_TYPE = "type";
  public static final String TOKEN_TYPE_ACCESS = "access";
  public static final String TOKEN_TYPE_REFRESH = "refresh";
  public static final String RSA_ALGORITHM = "RSA";
}
