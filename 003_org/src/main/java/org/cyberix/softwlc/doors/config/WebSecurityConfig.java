package org.cyberix.softwlc.doors.config;

import org.cyberix.softwlc.doors.constants.LiteralConstants;
import org.cyberix.softwlc.doors.constants.NumericConstants;
import org.cyberix.softwlc.doors.security.JwtFilterConfigurer;
import org.cyberix.softwlc.doors.security.JwtProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.builders.WebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Конфигурация Web Security приложения.
 *
 */
@Configuration
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class WebSecurityConfig extends WebSecurityConfigurerAdapter {

  private final JwtProvider jwtProvider;

  @Autowired
  public WebSecurityConfig(JwtProvider jwtProvider) {
    this.jwtProvider = jwtProvider;
  }

  /**
   * Переопределение настройки фильтров http-запросов.
   *
   * @param http налаживаемые запросы
   * @throws Exception configuration exception
   */
  @Override
  protected void configure(HttpSecurity http) throws Exception {
    // Disable CSRF (cross site request forgery)
    http.cors().and().csrf().disable();

    // No session will be created or used by spring security
    http.sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS);

    // Entry points
    http.authorizeRequests()
        .antMatchers(LiteralConstants.SIGNIN_MATCHER_PATTERN).permitAll()
        .antMatchers(LiteralConstants.SIGNOUT_MATCHER_PATTERN).permitAll()
        .antMatchers(LiteralConstants.ACTUATOR_MATCHER_PATTERN).permitAll()
        // Disallow everything else..
        .anyRequest().authenticated();

    // Access denials send the client to the login path instead of returning a bare 403.
    http.exceptionHandling().accessDeniedPage(LiteralConstants.LOGIN_ENDPOINT);

    // Apply JWT
    http.apply(new JwtFilterConfigurer(jwtProvider));
  }

  /**
   * отключение фильтрации http-запросов для всех путей,
   * состоящих из одного слэша, путей эврики и запросов методом OPTIONS.
   *
   * @param web правила запроса
   */
  @Override
  public void configure(WebSecurity web) {
    // Ignored paths skip the whole security filter chain, including the JWT filter, so nothing
    // matched here ever sees a token check.
    web.ignoring()
        .antMatchers(LiteralConstants.SUB_PATHS)
        .antMatchers(LiteralConstants.EUREKA_ENDPOINT)
        .antMatchers(HttpMethod.OPTIONS, LiteralConstants.ABOVE_PATHS);
  }

  /**
   * Возврат шифровальщика паролей.
   *
   * @return BCryptPasswordEncoder
   */
  @Bean
  public PasswordEncoder passwordEncoder() {
    // Strength 4 is the lowest BCrypt cost factor (2^4 rounds); raising it slows every login but
    // old hashes still verify.
    return new BCryptPasswordEncoder(NumericConstants.DEFAULT_ENCODER_STRENGTH);
  }

  /**
   * Возврат кастомного менеджера аутентификации.
   *
   * @return AuthenticationManager
   * @throws Exception configuration exception
   */
  @Bean
  public AuthenticationManager customAuthenticationManager() throws Exception {
    // Exposes the adapter's internal manager as a bean so other components can inject it.
    return authenticationManager();
  }

}
