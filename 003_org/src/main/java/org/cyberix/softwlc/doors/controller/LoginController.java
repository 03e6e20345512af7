package org.cyberix.softwlc.doors.controller;

import static org.cyberix.softwlc.doors.constants.LiteralConstants.HTTP_X_REQUESTED_WITH;
import static org.cyberix.softwlc.doors.constants.LiteralConstants.LOGGED_OUT;
import static org.cyberix.softwlc.doors.constants.LiteralConstants.LOGOUT_FAILED;
import static org.cyberix.softwlc.doors.constants.LiteralConstants.STATUS_OK;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cyberix.softwlc.doors.bean.AuthResponse;
import org.cyberix.softwlc.doors.bean.JwtPair;
import org.cyberix.softwlc.doors.bean.StatusResponse;
import org.cyberix.softwlc.doors.exception.CustomException;
import org.cyberix.softwlc.doors.service.ILoginService;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Контроллер логина.
 */
@Controller
@RequestMapping(value = "/api")
public class LoginController {

  private final ILoginService iLoginService;

  @Autowired
  public LoginController(ILoginService iLoginService) {
    this.iLoginService = iLoginService;
  }

  /**
   * Обработчик POST-запросов при вводе учетных данных пользователя.
   * Вызывает метод {@link ILoginService#login}. В случае успешной авторизации пользователю
   * высылаются сгенерированные JWT.
   *
   * @param json json-объект с учетными данными пользователя для авторизации в системе
   * @return HTTP код ответа и срокеризованную версию ответа {@link AuthResponse}
   */
  @PostMapping(value = "/signin")
  @ResponseBody
  public ResponseEntity<AuthResponse> login(JSONObject json) {
    // optString yields an empty string for a missing key, so the emptiness check below covers
    // absent and blank fields alike.
    String userName = json.optString("username");
    String password = json.optString("password");
    if (userName.isEmpty() || password.isEmpty()) {
      throw new CustomException("Missing parameter username and password in request",
          HttpStatus.FORBIDDEN);
    }
    // May be null when the request has no metadata object; the service receives that null.
    JSONObject metadata = json.optJSONObject("metadata");

    JwtPair tokens = iLoginService.login(userName, password, metadata);
    String accessToken = tokens.getAccessToken();
    String refreshToken = tokens.getRefreshToken();
    // The access token is repeated in the Authorization response header in addition to the body.
    return new ResponseEntity<>(
        new AuthResponse(accessToken, refreshToken),
        getHeaders(accessToken),
        HttpStatus.OK);
  }

  /**
   * Обработчик POST-запросов выхода пользователя из системы.
   * Вызывает метод {@link ILoginService#logout}.
   *
   * @param authHeader заголовок Authorization. Содержит рефреш-токен залогиневшегося пользователя
   * @return HTTP код ответа и срокеризованную версию ответа {@link AuthResponse}
   */
  @PostMapping(value = "/signout")
  @ResponseBody
  public ResponseEntity<AuthResponse> logout(@RequestHeader(HttpHeaders.AUTHORIZATION)
                                                 String authHeader) {
    HttpHeaders headers = new HttpHeaders();
    // Strips every "Bearer" occurrence, not just a prefix; a header without the word is passed
    // through trimmed.
    String refreshToken = authHeader.replace("Bearer", "").trim();
    if (iLoginService.logout(refreshToken)) {
      // This header set starts empty, so removal has no effect on the response.
      headers.remove(HttpHeaders.AUTHORIZATION);
      return new ResponseEntity<>(new AuthResponse(LOGGED_OUT), headers, HttpStatus.OK);
    } else {
      // Failure is still reported through AuthResponse with STATUS_OK, while the HTTP status is
      // 400.
      return new ResponseEntity<>(new AuthResponse(LOGOUT_FAILED), headers, HttpStatus.BAD_REQUEST);
    }
  }

  /**
   * Обработчик POST-запросов проверки токена. Запрос проходит через все фильтры в {@link
   * org.cyberix.softwlc.doors.config.WebSecurityConfig}, подключенные через {@link
   * org.cyberix.softwlc.doors.security.JwtFilterConfigurer}. В случае успеха отправляет ответ
   * со статусом 200.
   *
   * @param token HTTP Authorization заголовок
   * @return HTTP код ответа и срокеризованную версию ответа {@link StatusResponse}
   */
  @PostMapping(value = "/valid/token")
  @ResponseBody
  public ResponseEntity<StatusResponse> isValidToken(
      @RequestHeader(HttpHeaders.AUTHORIZATION) String token) {
    // Reaching this body means the security filters already accepted the token; the header value
    // is echoed back unchanged, including any "Bearer" prefix.
    return new ResponseEntity<>(new StatusResponse(STATUS_OK),
        getHeaders(token),
        HttpStatus.OK);
  }

  /**
   * Обработчик POST-запросов переиздания токенов. По refresh-токену возвращает новую пару
   * JWT-токенов.
   *
   * @param authHeader заголовок Authorization. Содержит рефреш-токен залогиневшегося пользователя
   * @param metadata метаданные запроса
   * @return HTTP код ответа и срокеризованную версию ответа {@link AuthResponse}
   */
  @PostMapping(value = "/signin/token")
  @ResponseBody
  public ResponseEntity<AuthResponse> createNewTokens(
      @RequestHeader(HttpHeaders.AUTHORIZATION) String authHeader,
      JSONObject metadata) {
    // The refresh token comes from the header, and the remaining request JSON is passed as
    // metadata.
    String refreshToken = authHeader.replace("Bearer", "").trim();
    JwtPair newTokens = iLoginService.createNewTokens(refreshToken, metadata);

    String newAccessToken = newTokens.getAccessToken();
    String newRefreshToken = newTokens.getRefreshToken();
    return new ResponseEntity<>(
        new AuthResponse(newAccessToken, newRefreshToken),
        getHeaders(newAccessToken),
        HttpStatus.OK);
  }

  /**
   * Builds CORS headers so browsers may send Authorization and read it back from responses; the
   * token is put in Authorization as given.
   */
  private HttpHeaders getHeaders(String token) {
    HttpHeaders headers = new HttpHeaders();
    // Capacity 4 matches the four headers added.
    List<String> headerList = new ArrayList<>(4);
    headerList.add(HttpHeaders.CONTENT_TYPE);
    headerList.add(HttpHeaders.ACCEPT);
    headerList.add(HTTP_X_REQUESTED_WITH);
    headerList.add(HttpHeaders.AUTHORIZATION);

    List<String> exposeList = Collections.singletonList(HttpHeaders.AUTHORIZATION);

    headers.set(HttpHeaders.AUTHORIZATION, token);
    headers.setAccessControlAllowHeaders(headerList);
    headers.setAccessControlExposeHeaders(exposeList);
    return headers;
  }

}
