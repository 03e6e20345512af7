/*
 * Issues and checks RS256-signed JWTs. Tokens are signed with an RSA private key and verified with
 * the matching public key, both read from PEM files when the object is built; a missing file is
 * only logged, which leaves that key null. Each token carries the username as subject, the roles
 * under auth, its kind under type, issue and expiry times, and optional metadata claims.
 * Validation and every getter parse through the shared parser, which re-checks the signature and
 * expiry on each call.
 */
package org.cyberix.softwlc.doors.security;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.doors.config.JwtConfiguration;
import org.cyberix.softwlc.doors.model.Jwt;
import org.cyberix.softwlc.doors.repository.JwtRepository;
import org.cyberix.softwlc.doors.utils.DateUtils;
import org.cyberix.softwlc.doors.utils.PemUtils;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Component;

@Component
public class JwtProvider {

    private final static Logger logger = LogManager.getLogger(JwtProvider.class);

    private final JwtConfiguration properties;
    private final JwtRepository jwtRepository;
    private final UserService userDetailsService;

    /**
     * The parser reads publicKey through a lambda, so it uses the field's value at parse time.
     */
    private final JwtParser parser;
    private PrivateKey privateKey;
    private PublicKey publicKey;


    @Autowired
    public JwtProvider(JwtRepository jwtRepository, UserService userDetailsService, JwtConfiguration properties) throws IOException {
        this.jwtRepository = jwtRepository;
        this.userDetailsService = userDetailsService;
        this.properties = properties;
        try {
            this.privateKey = PemUtils.readPrivateKeyFromFile(this.properties.getPrivateKeyPath(), "RSA");
            this.publicKey = PemUtils.readPublicKeyFromFile(properties.getPublicKeyPath(), "RSA");
        } catch (FileNotFoundException ex) {
            logger.warn("Key not found: " + ex.getMessage());
        }
        // The parser is built once and verifies every signature against publicKey; without the
        // key every parse fails with a JwtException.
        this.parser = Jwts.parser().keyLocator(header -> publicKey).build();
    }

    /**
     * Access and refresh tokens share createToken and differ only in the lifetime taken from
     * JwtConfiguration and in the type claim.
     */
    public String createAccessToken(String username, List<String> roles, JSONObject metadata){
        return createToken(username, roles, metadata, properties.getAccessTokenLifetime(), "access");
    }

    public String createRefreshToken(String username, List<String> roles, JSONObject metadata) {
        return createToken(username, roles, metadata, properties.getRefreshTokenLifetime(), "refresh");
    }


    private String createToken(String username, List<String> roles, @Nullable JSONObject metadata, Duration lifetime, String tokenType) {
        Claims claims = Jwts.claims()
                .subject(username)
                .add("auth",roles)
                .add("type",tokenType)
                .build();

        Date now = Date.from(Instant.now());
        Date expirationTimeout = DateUtils.getIncreasedDateFromValue(lifetime);

        JwtBuilder jwtBuilder = Jwts.builder()
                .setClaims(claims)
                .setIssuedAt(now)
                .setExpiration(expirationTimeout)
                .signWith(SignatureAlgorithm.RS256, privateKey);

        if(metadata != null){
            // Metadata keys are written after the base claims; keys naming a base claim, the
            // expiry or the issue time are skipped so they cannot replace them.
            for(String key : metadata.keySet()){
                if (claims.containsKey(key) || Claims.EXPIRATION.equals(key) || Claims.ISSUED_AT.equals(key)) {
                    continue;
                }
                jwtBuilder.claim(key,metadata.get(key));
            }
        }

        return jwtBuilder.compact();
    }

    /**
     * Parsing in getUsername throws JwtException for a bad signature, an expired token or
     * malformed text, and IllegalArgumentException for null or empty input. So the method either
     * returns true or throws, and never returns false.
     */
    public boolean validateToken(String token) throws JwtException, IllegalArgumentException{
        String username = getUsername(token);
        // The stored row is looked up by the token's username, not by its text; isTokenPresentInDB
        // is the method that matches on the text.
        Jwt dbToken = jwtRepository.findJwtByUserUsername(username);
        String type = getType(token);
        // type is null when the token has no type claim, and that also fails validation.
        if(dbToken != null && type != null) {
            return true;
        } else {
            throw new JwtException("Invalid JWT");
        }
    }

    public String getType(String token) {
        return  (String) parser.parseSignedClaims(token).getPayload().get("type");
    }

    public List<String> getRoleList(String token) {
        // This cast is unchecked: the auth claim holds whatever list createToken stored, as the
        // parser deserialised it.
        return (List<String>) parser.parseSignedClaims(token).getPayload().get("auth");
    }

    public String getUsername(String token) {
        return parser.parseSignedClaims(token).getPayload().getSubject();
    }

    public boolean isTokenPresentInDB(String token) {
        // findByToken can return several rows, and any match counts as present.
        return !(jwtRepository.findByToken(token).isEmpty());
    }

    /**
     * This method is package-private so that JwtFilter can use it. The credentials are an empty
     * string because the token proved identity, and the authorities come from the UserDetails
     * loaded by UserService.
     */
    Authentication getAuthentication(String token) {
        UserDetails userDetails = this.userDetailsService.loadUserByUsername(getUsername(token));
        return new UsernamePasswordAuthenticationToken(userDetails, "", userDetails.getAuthorities());
    }

}
