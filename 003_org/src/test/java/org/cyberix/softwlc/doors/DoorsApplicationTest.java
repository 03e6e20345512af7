/*
 * End-to-end tests of the doors application on a random port. Before the context starts, setUp
 * recreates the database doors, prepares a fresh RSA key pair as PEM files and starts a local HTTP
 * server for Zuul route svc. Tests sign in as user and superuser, then exercise token renewal,
 * sign-out, access checks on proxied routes and the expiry scheduler. They read auth_token rows
 * directly through JdbcTemplate. tearDown stops the server and drops the database.
 */
package org.cyberix.softwlc.doors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Base64;

import org.cyberix.softwlc.doors.schedule.TokenExpirationScheduler;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Doors on its own MariaDB database "doors", with a key pair made here and a route to a local server.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    args = "--config.files=classpath:default.conf")
class DoorsApplicationTest {

  /**
   * The URL names no database, so DROP and CREATE can run; the datasource URL appends doors.
   */
  private static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
  private static HttpServer downstream;

  @Autowired
  private TestRestTemplate rest;
  @Autowired
  private JdbcTemplate jdbc;
  @Autowired
  private TokenExpirationScheduler scheduler;

  /**
   * The database is recreated here at once. The key files are written only when Spring first asks
   * for keys.private and keys.public, because registry values are suppliers.
   */
  @DynamicPropertySource
  static void setUp(DynamicPropertyRegistry registry) throws Exception {
    sql("DROP DATABASE IF EXISTS doors", "CREATE DATABASE doors");
    Path dir = Files.createTempDirectory("doors");
    KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    registry.add("keys.private", () -> pem(dir, "PRIVATE", keys.getPrivate()));
    registry.add("keys.public", () -> pem(dir, "PUBLIC", keys.getPublic()));
    // Port 0 lets the system choose; the route URL reads the actual port later.
    downstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    downstream.createContext("/", exchange -> {
      // Echoes the path it received, showing that /svc/hello arrives downstream as /hello with the
      // route prefix stripped.
      byte[] body = ("downstream " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    downstream.start();
    registry.add("spring.datasource.url", () -> SERVER + "doors");
    registry.add("zuul.routes.svc.path", () -> "/svc/**");
    registry.add("zuul.routes.svc.url", () -> "http://127.0.0.1:" + downstream.getAddress().getPort());
  }

  @AfterAll
  static void tearDown() throws Exception {
    downstream.stop(0);
    sql("DROP DATABASE doors");
  }

  @Test
  void signinChecksThePasswordOfTheSeededUsers() {
    assertTrue(signin("user", "password").has("refreshToken"));
    assertTrue(signin("superuser", "password").has("accessToken"));
    // A wrong password gives 401 with a JSON body whose status is FAIL.
    ResponseEntity<String> refused = post("/api/signin", null, "{\"username\":\"user\",\"password\":\"wrong\"}");
    assertEquals(401, refused.getStatusCodeValue());
    assertTrue(MediaType.APPLICATION_JSON.isCompatibleWith(refused.getHeaders().getContentType()));
    assertEquals("FAIL", new JSONObject(refused.getBody()).getString("status"));
  }

  @Test
  void onlyTheStoredRefreshTokenGivesNewTokens() {
    String refresh = signin("user", "password").getString("refreshToken");
    // Renewal rotates the refresh token: the new access token is echoed in the Authorization
    // header, the old refresh token is refused afterwards, and the new one works.
    ResponseEntity<String> renewed = post("/api/signin/token", refresh, "{\"device\":\"test\"}");
    assertEquals(200, renewed.getStatusCodeValue());
    JSONObject pair = new JSONObject(renewed.getBody());
    assertEquals(pair.getString("accessToken"), renewed.getHeaders().getFirst(HttpHeaders.AUTHORIZATION));
    assertEquals(401, post("/api/signin/token", refresh, "{}").getStatusCodeValue());
    assertEquals(200, post("/api/signin/token", pair.getString("refreshToken"), "{}").getStatusCodeValue());
  }

  @Test
  void signoutDeletesTheStoredToken() {
    String refresh = signin("superuser", "password").getString("refreshToken");
    // Sign-out is authorised by the refresh token with an empty body. Afterwards no auth_token row
    // is left and the token no longer renews.
    assertEquals(200, post("/api/signout", refresh, "").getStatusCodeValue());
    assertEquals(0, tokensOf("superuser"));
    assertEquals(401, post("/api/signin/token", refresh, "{}").getStatusCodeValue());
  }

  @Test
  void accessTokenIsValidAndOpensTheRoutes() {
    String access = signin("user", "password").getString("accessToken");
    ResponseEntity<String> valid = post("/api/valid/token", access, "");
    assertEquals("OK", new JSONObject(valid.getBody()).getString("status"));
    // No token gives 403, while a malformed bearer token gives 401.
    assertEquals(403, post("/api/valid/token", null, "").getStatusCodeValue());
    HttpHeaders headers = new HttpHeaders();
    headers.setBearerAuth(access);
    // With the access token, the request is proxied to the downstream server.
    ResponseEntity<String> proxied = rest.exchange("/svc/hello", HttpMethod.GET, new HttpEntity<>(headers), String.class);
    assertEquals("downstream /hello", proxied.getBody());
    assertEquals(403, rest.getForEntity("/svc/hello", String.class).getStatusCodeValue());
    HttpEntity<?> forged = new HttpEntity<>(authorization("Bearer x.y.z"));
    assertEquals(401, rest.exchange("/svc/hello", HttpMethod.GET, forged, String.class).getStatusCodeValue());
    // OPTIONS is left out of security, so its token is not checked
    assertEquals(200, rest.exchange("/svc/hello", HttpMethod.OPTIONS, forged, String.class).getStatusCodeValue());
  }

  @Test
  void metadataKeepsTheAccessTokenType() {
    // Sign-in may carry metadata; with type tablet, the resulting access token still opens the
    // proxied route.
    ResponseEntity<String> response = post("/api/signin", null, new JSONObject().put("username", "user")
        .put("password", "password").put("metadata", new JSONObject().put("type", "tablet")).toString());
    HttpHeaders headers = new HttpHeaders();
    headers.setBearerAuth(new JSONObject(response.getBody()).getString("accessToken"));
    assertEquals("downstream /hello", rest.exchange("/svc/hello", HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody());
  }

  @Test
  void schedulerDeletesExpiredTokens() {
    signin("user", "password");
    signin("superuser", "password");
    // Ages only superuser's rows by 31 days before running the scheduler directly. A count of 1
    // for user after repeated sign-ins across tests shows that each user keeps a single stored
    // token.
    jdbc.update("UPDATE auth_token t JOIN user u ON u.id = t.user_id"
        + " SET t.created_at = t.created_at - INTERVAL 31 DAY WHERE u.username = ?", "superuser");
    scheduler.deleteExpiredTokens();
    assertEquals(0, tokensOf("superuser"));
    assertEquals(1, tokensOf("user"));
  }

  private int tokensOf(String username) {
    return jdbc.queryForObject("SELECT COUNT(*) FROM auth_token t JOIN user u ON u.id = t.user_id"
        + " WHERE u.username = ?", Integer.class, username);
  }

  private JSONObject signin(String username, String password) {
    ResponseEntity<String> response = post("/api/signin", null,
        new JSONObject().put("username", username).put("password", password).toString());
    assertEquals(200, response.getStatusCodeValue(), response.getBody());
    return new JSONObject(response.getBody());
  }

  private ResponseEntity<String> post(String path, String token, String body) {
    // A null token sends no Authorization header at all; every request is declared as JSON.
    HttpHeaders headers = token == null ? new HttpHeaders() : authorization("Bearer " + token);
    headers.setContentType(MediaType.APPLICATION_JSON);
    return rest.postForEntity(path, new HttpEntity<>(body, headers), String.class);
  }

  private static HttpHeaders authorization(String value) {
    HttpHeaders headers = new HttpHeaders();
    headers.set(HttpHeaders.AUTHORIZATION, value);
    return headers;
  }

  /**
   * Writes the key's encoding as Base64 between BEGIN and END lines, the layout PemUtils reads.
   * For RSA, the private key encodes as PKCS#8 and the public key as X.509.
   */
  private static String pem(Path dir, String type, Key key) {
    try {
      Path file = dir.resolve(type.toLowerCase() + ".pem");
      Files.writeString(file, "-----BEGIN " + type + " KEY-----\n"
          + Base64.getMimeEncoder().encodeToString(key.getEncoded()) + "\n-----END " + type + " KEY-----\n");
      return file.toString();
    } catch (Exception e) {
      // Wrapped in an unchecked exception because this runs inside a property supplier, which
      // cannot throw checked exceptions.
      throw new IllegalStateException(e);
    }
  }

  private static void sql(String... statements) throws Exception {
    try (Connection connection = DriverManager.getConnection(SERVER, "root", "")) {
      for (String statement : statements) {
        // Statements run in the given order on one connection, so DROP precedes CREATE.
        connection.createStatement().execute(statement);
      }
    }
  }
}
