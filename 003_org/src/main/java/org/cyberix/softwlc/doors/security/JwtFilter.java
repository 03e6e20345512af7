/*
 * Checks a bearer token on each request before the rest of the filter chain runs. A request with
 * no Authorization header passes through untouched. When a header is present, its token is
 * validated through JwtProvider, and a failure ends the request with a 401 JSON body. Only a valid
 * token whose type claim is access puts an Authentication into the Spring Security context, while
 * a valid refresh token passes on without one.
 */
package org.cyberix.softwlc.doors.security;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.jsonwebtoken.JwtException;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.doors.bean.FailStatusResponse;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.GenericFilterBean;

public class JwtFilter extends GenericFilterBean {

    private final static Logger logger = LogManager.getLogger(JwtFilter.class);
    private final static ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final JwtProvider jwtProvider;

    @Autowired
    public JwtFilter(JwtProvider jwtProvider) {
        this.jwtProvider = jwtProvider;
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain filterChain) throws IOException, ServletException {
        logger.info("Access requested from {}", req.getRemoteAddr());
        HttpServletResponse response = (HttpServletResponse) res;
        HttpServletRequest request = (HttpServletRequest) req;
        String authHeader = request.getHeader("Authorization");
        if (StringUtils.isNotEmpty(authHeader)) {
            // Removes the word Bearer wherever it occurs and then trims, so "Bearer abc" becomes
            // "abc" and a header holding only "abc" also gives "abc".
            String token = authHeader.replace("Bearer", "").trim();
            logger.info("Access requested with token");

            try {
                jwtProvider.validateToken(token);

            } catch (JwtException | IllegalArgumentException e) {
                sendError(response);
                logger.info("Access denied for token");
                // Returning without calling the chain stops the request here, so the 401 body is
                // the whole reply.
                return;
            }
            // The token is parsed and verified again here, because each JwtProvider getter parses
            // on its own.
            if ("access".equals(jwtProvider.getType(token))) {
                Authentication auth = jwtProvider.getAuthentication(token);
                SecurityContextHolder.getContext().setAuthentication(auth);
            }
        }

        // This line is reached both with and without an authentication set, and later security
        // rules decide whether an unauthenticated request may go on.
        filterChain.doFilter(req, res);
    }

    private void sendError(HttpServletResponse response) throws IOException {
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.setCharacterEncoding("UTF-8");
        FailStatusResponse failStatusResponse = new FailStatusResponse("Invalid JWT");
        response.getWriter().write(OBJECT_MAPPER.writeValueAsString(failStatusResponse));
    }
}
