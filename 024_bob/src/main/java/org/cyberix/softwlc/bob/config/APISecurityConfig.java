/*
 * Builds the reactive security setup, where the filter chain either requires HTTP Basic login on
 * every path or lets every request through, depending on auth.enabled. The single login it accepts
 * comes from auth.username and auth.password and is hashed with the BCrypt encoder bean at
 * startup. It also registers the error-attribute, static-resource and version beans that other
 * parts of the application use.
 */
package org.cyberix.softwlc.bob.config;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.bob.bean.VersionHolder;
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

@Configuration
@EnableWebFluxSecurity
@Order(1)
public class APISecurityConfig {

    private static final Logger logger = LogManager.getLogger(APISecurityConfig.class);

    /**
     * BCrypt strength is a log2 cost, so 4 means 2^4 = 16 key-expansion rounds per hash.
     */
    private static final int PASSWORD_ENCODE_ROUNDS = 4;

    /**
     * These three placeholders have no default, so startup fails if any of them is missing, even
     * when authentication is off.
     */
    @Value("${auth.enabled}")
    private boolean isAuthEnabled;
    @Value("${auth.username}")
    private String username;
    @Value("${auth.password}")
    private String password;

    @Bean
    public SecurityWebFilterChain securitygWebFilterChain(ServerHttpSecurity http) {
        //разрешаем все запросы с автентификацией
        if (isAuthEnabled) {
            // CSRF protection is off and every path needs an authenticated user; credentials come
            // only from the HTTP Basic header, since no form login is configured.
            return http.csrf()
                .disable()
                .authorizeExchange()
                .pathMatchers("/**")
                .authenticated()
                .and()
                .httpBasic()
                .and()
                .build();
        }
        //разрешаем все запросы без аутентификации
        logger.warn("Security configuration is not set! You must set secure configuration on your reverse proxy");
        return http.csrf()
            .disable()
            .authorizeExchange()
            .anyExchange()
            .permitAll()
            .and()
            .build();
    }

    @Bean
    public ReactiveUserDetailsService userDetailService(PasswordEncoder encoder) {
        // Holds one in-memory user with role USER; the plain password is encoded once when the
        // bean is built, and logins are checked against that hash.
        User.UserBuilder user = User.withUsername(username).roles("USER").password(encoder.encode(password));
        return new MapReactiveUserDetailsService(user.build());
    }

    @Bean
    public PasswordEncoder passwordEncoder() {
        return new BCryptPasswordEncoder(PASSWORD_ENCODE_ROUNDS);
    }

    @Bean
    public ErrorAttributes errorAttributes() {
        return new DefaultErrorAttributes();
    }

    @Bean
    public WebProperties.Resources resourceProperties() {
        return new WebProperties.Resources();
    }

    @Bean
    public VersionHolder getVersionHolder(ApplicationContext context) {
        return new VersionHolder(context);
    }
}
