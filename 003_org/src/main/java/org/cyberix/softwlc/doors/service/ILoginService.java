/*
 * Contract for authentication: logging in and refreshing into access and refresh token pairs,
 * logging out by refresh token, saving users and checking tokens.
 */
package org.cyberix.softwlc.doors.service;

import org.cyberix.softwlc.doors.bean.JwtPair;
import org.cyberix.softwlc.doors.model.User;
import org.json.JSONObject;

public interface ILoginService {

  JwtPair login(String userName, String password, JSONObject metaData);

  boolean logout(String refreshToken);

  JwtPair createNewTokens(String refreshToken, JSONObject metaData);

  User saveUser(User user);

  Boolean isValidToken(String token);
}
