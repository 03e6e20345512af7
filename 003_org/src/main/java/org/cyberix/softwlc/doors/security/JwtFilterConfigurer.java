/*
 * A security configurer that, when applied to HttpSecurity, inserts a JwtFilter built on the given
 * JwtProvider ahead of UsernamePasswordAuthenticationFilter. Token checks therefore run before
 * that filter.
 */
package org.cyberix.softwlc.doors.security;

import org.springframework.security.config.annotation.SecurityConfigurerAdapter;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.DefaultSecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/**
 * Puts the JWT filter before the username/password filter of the security chain.
 */
public class JwtFilterConfigurer extends SecurityConfigurerAdapter<DefaultSecurityFilterChain, HttpSecurity> {

  private final JwtProvider jwtProvider;

  public JwtFilterConfigurer(JwtProvider jwtProvider) {
    this.jwtProvider = jwtProvider;
  }

  @Override
  public void configure(HttpSecurity http) {
    // Each configure call builds a new filter; the provider is the only state the filters share.
    http.addFilterBefore(new JwtFilter(jwtProvider), UsernamePasswordAuthenticationFilter.class);
  }
}
