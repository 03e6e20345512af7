/*
 * Authenticates XAuth logins that arrive as raw UDP datagrams on the event-bus address
 * "ott.verticle" and replies with a packed RADIUS Accept or Reject buffer. Each message goes
 * through a chain of asynchronous steps: look up the sending NAS by IP in a Hazelcast map to get
 * its shared secret, parse the datagram as an Access-Request, read the password stored for its
 * User-Name from MySQL, then check the PAP password. Each stage that can fail replies through
 * PcrfJsonTools.replyFail with its own error code and counts an error metric. start sets the
 * logger, the database client and the map that processMessage uses, so no message is handled
 * before start runs.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.ext.jdbc.JDBCClient;

import java.net.DatagramPacket;
import java.net.InetAddress;

import net.jradius.client.auth.PAPAuthenticator;
import net.jradius.dictionary.Attr_UserName;
import net.jradius.dictionary.Attr_UserPassword;
import net.jradius.packet.AccessRequest;
import net.jradius.packet.PacketFactory;
import net.jradius.packet.RadiusPacket;
import net.jradius.packet.RadiusResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.hazelcast.common.DbConst;
import org.cyberix.softwlc.hazelcast.mysql.NasValue;
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.common.ResponsePack;
import org.cyberix.softwlc.pcrf.common.database.OttDatabase;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.cyberix.softwlc.pcrf.vertx.metrics.OttMetrics;
import org.cyberix.softwlc.pcrf.vertx.metrics.PcrfMeterRegistries;

public class OttVerticle extends RadiusVerticle {

  /**
   * Static, so a single metrics object is shared by every instance of this verticle in the JVM.
   */
  private static final OttMetrics OTT_METRICS= new OttMetrics(PcrfMeterRegistries.INSTANCE.get());

  /**
   * Selects one column; the query callback below reads it as index 0 and treats a missing row as a
   * reject.
   */
  public static final String SELECT_IPSEC_PASS_BY_IPSEC_LOGIN =
      "SELECT ipsec_pass FROM xauth WHERE ipsec_login=?";

  private Logger logger;
  private IMap<String, NasValue> mysqlNasMap;
  private JDBCClient ottMysqlClient;

  @Override
  public void start(final Promise<Void> startPromise) throws Exception {
    logger = LogManager.getLogger(OttVerticle.class);

    // Uses the "sql.ott" config object, falling back to DbConst.OTT_DB_DEFAULT when that key is
    // absent.
    ottMysqlClient = MySQLClientFactory.createShared(vertx, config().getJsonObject("sql.ott",
        DbConst.OTT_DB_DEFAULT),
        "sql.ott");
    // Takes the first Hazelcast instance already running in this JVM; if none is running, next()
    // throws and start fails.
    final HazelcastInstance hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next();
    // Keyed by the NAS IP in dotted text form, matching getHostAddress() used in processMessage.
    mysqlNasMap = hazelcast.getMap("mysqlNas");
    // The start promise is settled only in the registration callback, so deployment does not
    // complete until the consumer is registered.
    vertx.eventBus().consumer("ott.verticle", this::processMessage)
        .completionHandler(e -> {
          if (e.succeeded()) {
            logger.error("Started. Version: %s".formatted(getClass().getPackage()
                .getImplementationVersion()));
            startPromise.complete();
          } else {
            logger.error("Error while open consumer {}", e.cause(), "ott.verticle");
            startPromise.fail(e.cause());
          }
        });
  }

  private void processMessage(final Message<DatagramPacket> message) {
    OTT_METRICS.loggonReceived();
    DatagramPacket event = message.body();
    final InetAddress address = event.getAddress();
    logger.debug("OTT xauth-loggon from {}", address.getHostAddress());

    // A failed lookup and a missing entry both fall through to the nasSecretNotFound branch at the
    // end; the NAS secret is needed both to check the password and to sign the reply.
    mysqlNasMap.getAsync(address.getHostAddress()).whenCompleteAsync((nas, throwable) -> {
      if (throwable == null && nas != null) {
        try {
          // A parse failure throws into the catch below and is reported as
          // errorWhileProcessOttXauth.
          RadiusPacket requestPacket = PacketFactory.parse(event, false);

          if (requestPacket instanceof AccessRequest) {
            logger.debug("OTT xauth-loggon packet {}", requestPacket);
            final var accessRequest = (AccessRequest) requestPacket;
            final var passwordAttr = accessRequest.getAttributes().get("User-Password");
            // The pattern binding keeps the typed attribute so the SQL callback can use it later;
            // a missing attribute and an attribute of another type are both rejected.
            if (!(passwordAttr instanceof Attr_UserPassword attrUserPassword)) {
              throw new Exception("User-Password not found!");
            } else {
              final var userNameAttr = accessRequest.getAttributes().get("User-Name");
              if (!(userNameAttr instanceof Attr_UserName attrUserName)) {
                throw new Exception("User-Name not found!");
              }
              final var userName = attrUserName.getValue().toString();
              logger.debug("XAuth loggon '{}'", userName);
              final var sqlParams = new JsonArray().add(userName);
              // The callback's result is null when no row matches, which gives the "no entry"
              // reject below.
              ottMysqlClient.querySingleWithParams(SELECT_IPSEC_PASS_BY_IPSEC_LOGIN, sqlParams,
                  jsonArrayAsyncResult -> {
                    if (jsonArrayAsyncResult.succeeded()) {

                      final RadiusResponse response;
                      if (jsonArrayAsyncResult.result() == null) {
                        logger.debug("Reject XAuth loggon '{}', no entry at database", userName);
                        response = createRejectPacket(requestPacket);
                      } else {
                        String password = jsonArrayAsyncResult.result().getString(0);
                        if (password == null) {
                          logger.debug("Reject XAuth loggon '{}', no password at database",
                              userName);
                          response = createRejectPacket(requestPacket);
                        } else {
                          final var userPassword =
                              attrUserPassword.getValue().getBytes();

                          // PAP hides the password using the NAS secret and the request
                          // authenticator, so both are passed with the stored clear-text password.
                          if (PAPAuthenticator.verifyPassword(userPassword,
                              requestPacket.getAuthenticator(), password.getBytes(),
                              nas.getSecret())) {
                            logger.debug("Accept XAuth loggon '{}'", userName);
                            response = createAcceptPacket(requestPacket);
                          } else {
                            logger.debug("Reject XAuth loggon '{}', wrong password", userName);
                            response = createRejectPacket(requestPacket);
                          }
                        }
                      }

                      // The User-Name is echoed in every response, whether it is an accept or a
                      // reject.
                      response.addAttribute(attrUserName);
                      try {
                        // packResponse may swap the response for a reject when signing or packing
                        // fails, so the outcome is read from pack rather than from response.
                        ResponsePack pack = packResponse(requestPacket, response,
                            nas.getSecret(), address.getHostAddress(), logger);

                        // RADIUS code 2 is Access-Accept; a reject, including one swapped in by
                        // packResponse, counts as not accepted.
                        OTT_METRICS.loggonProcessed(2 == pack.getCode());
                        message.reply(pack.getBuffer());
                      } catch (Exception e1) {
                        PcrfJsonTools.replyFail(PcrfErrorCode.errorWhileProcessOttXauth, message,
                            e1, logger, e1.getMessage());
                        OTT_METRICS.loggonError();
                      }
                    } else {
                      PcrfJsonTools.replyFail(PcrfErrorCode.mysqlStorageError, message,
                          jsonArrayAsyncResult.cause(),
                          logger, OttDatabase.xauth.name());
                      OTT_METRICS.loggonError();
                    }
                  });
            }
          } else {
            throw new Exception("Invalid packet type " + requestPacket.getClass().getSimpleName());
          }
        } catch (Exception e) {
          PcrfJsonTools.replyFail(PcrfErrorCode.errorWhileProcessOttXauth, message, e, logger,
              e.getMessage());
          OTT_METRICS.loggonError();
        }
      } else {
        PcrfJsonTools.replyFail(PcrfErrorCode.nasSecretNotFound, message,
            throwable != null ? throwable : new Exception("NAS not found"), logger,
            address.getHostAddress());
        OTT_METRICS.loggonError();
      }
    });
  }
}
