/*
 * Builds the WebFlux security setup from three auth.* properties. When auth.enabled is true, every
 * path requires HTTP Basic login against a single in-memory user whose password is BCrypt-hashed
 * at startup. Otherwise all requests are permitted and a warning is logged. It also declares the
 * error-attribute, web-resource and VersionInfo beans that the rest of the application injects.
 */
package org.cyberix.softwlc.bob.config;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.utils.VersionInfo;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.web.WebProperties;
import org.springframework.boot.web.reactive.error.DefaultErrorAttributes;
import org.springframework.boot.web.reactive.error.ErrorAttributes;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.reactive.EnableWebFluxSecurity;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.core.userdetails.MapReactiveUserDetailsService;
import org.springframework.security.core.userdetails.ReactiveUserDetailsService;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.server.SecurityWebFilterChain;

/**
 * Класс-конфиг
 */
@Configuration
@EnableWebFluxSecurity
@Order(1)
public class APISecurityConfig {

    private static final Logger logger = LogManager.getLogger(APISecurityConfig.class);

    /**
     * BCrypt cost factor, where 4 means 2^4 = 16 hashing rounds, the smallest value
     * BCryptPasswordEncoder accepts. It governs both the startup hash and every Basic login check.
     */
    private static final int PASSWORD_ENCODE_ROUNDS = 4;

    /**
     * This property has no default, so startup fails if auth.enabled is missing. The same holds
     * for username and password below even when auth is off, because the user-details bean is
     * always created.
     */
    @Value("${auth.enabled}")
    private boolean isAuthEnabled;

    @Value("${auth.username}")
    private String username;

    @Value("${auth.password}")
    private String password;

    @Bean
    public SecurityWebFilterChain securitygWebFilterChain(ServerHttpSecurity http){
        if (isAuthEnabled) {
            return http
                    .csrf().disable()
                    .authorizeExchange()
                    .pathMatchers("/**")
                    .authenticated()
                    .and()
                    .httpBasic()
                    .and()
                    .build();
        } else {
            logger.warn("Security configuration is not set! You must set secure configuration on your reverse proxy");
            return http
                    .csrf().disable()
                    .authorizeExchange()
                    .anyExchange()
                    .permitAll()
                    .and()
                    .build();
        }
    }

    @Bean
    public ReactiveUserDetailsService userDetailService(PasswordEncoder encoder){
        // The password is hashed once here with the PasswordEncoder bean, and that same encoder
        // later checks incoming Basic credentials against this hash.
        User.UserBuilder user = User.withUsername(username)
                .roles("USER")
                .password(encoder.encode(password));

        // The map holds exactly one user with role USER, so any other username fails
        // authentication.
        return new MapReactiveUserDetailsService(new UserDetails[]{user.build()});
    }

    @Bean
    public PasswordEncoder passwordEncoder(){
        return new BCryptPasswordEncoder(PASSWORD_ENCODE_ROUNDS);
    }

    @Bean
    public ErrorAttributes errorAttributes(){
        return new DefaultErrorAttributes();
    }

    @Bean
    public WebProperties.Resources resourceProperties() {
        return new WebProperties.Resources();
    }

    /**
     * This VersionInfo is built with the application context, unlike the context-free instance
     * used for the startup log line.
     */
    @Bean
    public VersionInfo getVersionInfo(ApplicationContext context) {
        return new VersionInfo(context);
    }

}
