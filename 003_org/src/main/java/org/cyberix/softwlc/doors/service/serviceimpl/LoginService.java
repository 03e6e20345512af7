/*
 * Handles login, logout and token refresh by pairing Spring Security authentication with
 * JwtProvider, which builds and reads tokens, and JwtRepository, which stores the single
 * refresh-token row looked up per username. login and createNewTokens both create an access token
 * and a refresh token, store the refresh token with a new creation time, and return both as a
 * JwtPair. logout deletes the stored row for the user named in a refresh token. Rejections are
 * raised as CustomException with status 401 UNAUTHORIZED.
 */
package org.cyberix.softwlc.doors.service.serviceimpl;

import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.cyberix.softwlc.doors.bean.JwtPair;
import org.cyberix.softwlc.doors.exception.CustomException;
import org.cyberix.softwlc.doors.model.Jwt;
import org.cyberix.softwlc.doors.model.User;
import org.cyberix.softwlc.doors.repository.JwtRepository;
import org.cyberix.softwlc.doors.repository.UserRepository;
import org.cyberix.softwlc.doors.security.JwtProvider;
import org.cyberix.softwlc.doors.service.ILoginService;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

@Service
public class LoginService implements ILoginService {

  private final AuthenticationManager authenticationManager;
  private final PasswordEncoder passwordEncoder;
  private final JwtRepository jwtRepository;
  private final JwtProvider jwtProvider;
  private final UserRepository userRepository;

  @Autowired
  public LoginService(AuthenticationManager authenticationManager,
      PasswordEncoder passwordEncoder, JwtRepository jwtRepository, JwtProvider jwtProvider,
      UserRepository userRepository) {
    this.authenticationManager = authenticationManager;
    this.passwordEncoder = passwordEncoder;
    this.jwtRepository = jwtRepository;
    this.jwtProvider = jwtProvider;
    this.userRepository = userRepository;
  }

  @Override
  public JwtPair login(String username, String password, JSONObject metaData) {
    try {
      // The credential check runs first. A bad username or password makes Spring Security throw
      // AuthenticationException, which the catch turns into a 401 before any user lookup or token
      // creation.
      authenticationManager.authenticate(
          new UsernamePasswordAuthenticationToken(username, password));
      User user = userRepository.findByUsername(username);
      // A user with no roles is refused with the same message as bad credentials, so callers
      // cannot tell the two cases apart.
      if (Objects.isNull(user) || Objects.isNull(user.getRole()) || user.getRole().isEmpty()) {
        throw new CustomException("Invalid username or password", HttpStatus.UNAUTHORIZED);
      }
      // Each stored role gets the Spring Security prefix, so a role ADMIN becomes ROLE_ADMIN, and
      // both tokens carry this list.
      List<String> roles = user.getRole().stream()
          .map(role -> "ROLE_" + role.getRole())
          .collect(Collectors.toList());
      // The user's existing row is reused when present, so a repeated login overwrites the stored
      // refresh token instead of adding another row.
      Jwt dbToken = jwtRepository.findJwtByUserUsername(username);
      if (Objects.isNull(dbToken)) {
        dbToken = new Jwt();
        dbToken.setUser(user);
      }
      String accessToken = jwtProvider.createAccessToken(username, roles, metaData);
      String refreshToken = jwtProvider.createRefreshToken(username, roles, metaData);
      dbToken.setToken(refreshToken);
      dbToken.setCreatedAt(Date.from(Instant.now()));
      jwtRepository.save(dbToken);
      return new JwtPair(accessToken, refreshToken);
    } catch (AuthenticationException e) {
      throw new CustomException("Invalid username or password", HttpStatus.UNAUTHORIZED);
    }
  }

  @Override
  public boolean logout(String refreshToken){
    // Only a token of type refresh logs out. The row is deleted by username rather than by
    // matching the token value, and any other type returns false.
    String tokenType = jwtProvider.getType(refreshToken);
    if (tokenType.equals("refresh")) {
      String username = jwtProvider.getUsername(refreshToken);
      jwtRepository.deleteByUserUsername(username);
      return true;
    }
    return false;
  }

  @Override
  public JwtPair createNewTokens(String refreshToken, JSONObject metaData) {
    // The refresh token must pass JwtProvider's store check before anything else is read from it.
    if (!jwtProvider.isTokenPresentInDB(refreshToken)) {
      throw new CustomException("Refresh token expected", HttpStatus.UNAUTHORIZED);
    }
    String username = jwtProvider.getUsername(refreshToken);
    User user = userRepository.findByUsername(username);
    if (!Objects.isNull(user) && !Objects.isNull(user.getRole()) && !user.getRole().isEmpty()) {
      // Roles for the new pair are copied from the old refresh token rather than read again from
      // the user. The user lookup only gates the refresh.
      List<String> roleList = jwtProvider.getRoleList(refreshToken);
      Jwt dbToken = jwtRepository.findJwtByUserUsername(username);
      String newAccessToken = jwtProvider.createAccessToken(username, roleList, metaData);
      String newRefreshToken = jwtProvider.createRefreshToken(username, roleList, metaData);
      dbToken.setCreatedAt(Date.from(Instant.now()));
      dbToken.setToken(newRefreshToken);
      jwtRepository.save(dbToken);
      return new JwtPair(newAccessToken, newRefreshToken);
    } else {
      throw new CustomException("Invalid JWT", HttpStatus.UNAUTHORIZED);
    }
  }

  @Override
  @Deprecated
  public User saveUser(User user) {
    // The plain password is replaced with the encoder's output before saving, so the saved entity
    // holds the encoded value.
    user.setPassword(passwordEncoder.encode(user.getPassword()));
    return userRepository.save(user);
  }

  @Override
  @Deprecated
  public Boolean isValidToken(String token) {
    return jwtProvider.validateToken(token);
  }
}
