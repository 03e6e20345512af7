/*
 * Receives RADIUS accounting datagrams on a UDP socket, looks up the sender's NAS record in a
 * Hazelcast map and replies with Accept or Reject packets built with that NAS secret. Accounting
 * requests may be mirrored raw to a second UDP endpoint and offered to the generic AP registrar,
 * then routed by subscriber command to the service path or the user path. The user path is a
 * Future chain over event-bus addresses. For Cisco NAS records it first adds AP and service
 * domains found through two more map lookups, then runs the session, storage and quota steps
 * before replying.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import io.micrometer.core.instrument.Timer;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.datagram.DatagramPacket;
import io.vertx.core.datagram.DatagramSocket;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.util.Optional;

import net.jradius.packet.AccountingRequest;
import net.jradius.packet.RadiusPacket;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.hazelcast.mysql.NasValue;
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.common.PcrfCommand;
import org.cyberix.softwlc.pcrf.common.PcrfConst;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidLinkKey;
import org.cyberix.softwlc.pcrf.vertx.metrics.AcctMetrics;
import org.cyberix.softwlc.pcrf.vertx.metrics.PcrfMeterRegistries;
import org.cyberix.softwlc.pcrf.vertx.radius.state.MisconfiguredState;
import org.cyberix.softwlc.pcrf.vertx.tools.MacUtils;

public class AcctVerticle extends RadiusVerticle {
    /**
     * Static, so every instance of this verticle in the JVM shares one metrics holder; each
     * received datagram starts a timer sample that the branches below finish with one processed
     * call.
     */
    private static final AcctMetrics ACCT_METRICS = new AcctMetrics(PcrfMeterRegistries.INSTANCE.get());
    private Logger logger;
    private IMap<String, NasValue> mysqlNasMap;
    private IMap<String, String> geoObjectMap;
    private IMap<SsidLinkKey, String> ssidLinkMap;
    private DatagramSocket socket;
    private String root;
    private int sormPort;
    private String sormHost;
    private boolean sormMirroringEnabled;
    private DatagramSocket socketSorm;

    @Override
    public void start(Promise<Void> startPromise) throws Exception {

        super.start(startPromise);
        logger = LogManager.getLogger(AcctVerticle.class);
        socket = vertx.createDatagramSocket();

        Integer port = config().getInteger("acct.verticle.instance.port", 1813);
        if (port == null) {
            String failureMessage = "Port not specified for this instance. Make sure you specified ports list in configuration file: " + "acct.ports";
            startPromise.fail(failureMessage);
        }
        String host = config().getString("acct.address", "0.0.0.0");
        root = config().getString("ems.root.domain", "root");

        // The mirroring socket, host and port are set only when mirroring is on;
        // sendAccountingToSorm checks the same flag before using them.
        sormMirroringEnabled = config().getBoolean("acct.sorm.mirroring.enabled", Boolean.FALSE);
        if (sormMirroringEnabled) {
            sormPort = config().getInteger("acct.sorm.port", PcrfConst.ACCT_SORM_PORT_DEFAULT);
            sormHost = config().getString("acct.sorm.address", "127.0.0.1");
            socketSorm = vertx.createDatagramSocket();
        }

        // Uses the first Hazelcast instance already running in this JVM; if none has been started,
        // next() throws and start fails.
        HazelcastInstance hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next();
        mysqlNasMap = hazelcast.getMap("mysqlNas");
        geoObjectMap = hazelcast.getMap("mysqlGeoObj");
        ssidLinkMap = hazelcast.getMap("mysqlSsidLink");

        // The packet handler is installed only after the bind succeeds, and the start promise is
        // settled inside this callback rather than when start returns.
        socket.listen(port, host, r -> {
            if (r.succeeded()) {
                socket.handler(this::processDatagram);
                logger.error("Started on acctPort %s. Version: %s".formatted(port, this.getClass().getPackage().getImplementationVersion()));
                startPromise.complete();
            } else {
                logger.error("Error while listening RADIUS acct {}:{} : {}", host, port, r.cause());
                startPromise.fail(r.cause());
            }
        });
    }

    private void processDatagram(DatagramPacket event) {
        Timer.Sample time = ACCT_METRICS.received();
        // The NAS record is keyed by the sender's host string, and the rest of the work runs in
        // the async continuation of the map lookup, not on the caller's thread.
        mysqlNasMap.getAsync(event.sender().host()).thenAcceptAsync(nas -> {
            // A NAS without a non-empty secret is treated the same as an unknown NAS: no reply is
            // sent, only a log entry is written.
            if (nas != null && nas.getSecret() != null && !nas.getSecret().isEmpty()) {
                try {
                    RadiusPacket packet = parseRadiusPacket(event.data());
                    // Packets that fail checkPacket are answered with a Reject built from the same
                    // request and signed with the NAS secret.
                    if (checkPacket(packet, root, event, logger)) {
                        logger.debug("Incoming packet from '{}': {}", event.sender(), packet);
                        if (packet instanceof AccountingRequest) {
                            // Mirroring happens before JSON conversion, so the raw copy is sent
                            // even if a later step fails.
                            sendAccountingToSorm(event);
                            JsonObject json = PcrfJsonTools.parsePacketToJson(packet, logger);
                            tryRegisterGenericAp(json);
                            String subcmd = json.getString(JsonMsgLabel.subscriberCommand.name());
                            // A missing subscriber command is treated as user-auth; any other
                            // unknown command is rejected.
                            if ("service-auth".equals(subcmd)) {
                                processService(event, packet, json, nas, time);
                            } else if (subcmd == null || "user-auth".equals(subcmd)) {
                                processUser(event, json, nas, time);
                            } else {
                                logger.info("Unsupported command from {}: {}", event.sender(), packet);
                                sendPacket(packet, createRejectPacket(packet), event.sender(), socket, nas.getSecret(), logger, s -> ACCT_METRICS.processed(s.succeeded(), time));
                            }
                        } else {
                            // Non-accounting RADIUS packets get no reply and are counted as
                            // processed successfully.
                            ACCT_METRICS.processed(true, time);
                            logger.info("Unsupported packet from {}: {}", event.sender(), packet);
                        }

                    } else {
                        logger.debug("Incorrect packet '{}':{}. Reject!", event.sender(), packet);
                        sendPacket(packet, createRejectPacket(packet), event.sender(), socket, nas.getSecret(), logger, s -> ACCT_METRICS.processed(s.succeeded(), time));
                    }

                } catch (Exception e) {
                    ACCT_METRICS.processed(false, time);
                    logger.error("Error while processing acct packet from {}", event.sender(), e);
                }
            } else {
                ACCT_METRICS.processed(true, time);
                logger.error("Failed to find NAS secret for {}", event.sender());
            }
        }).exceptionally(t -> {
            // Covers a failed NAS lookup, which is counted as a failure and gets no reply.
            ACCT_METRICS.processed(false, time);
            logger.error("Failed to find NAS secret for {}", t, event.sender());
            return null;
        });
    }

    /**
     * Fire-and-forget: the caller does not wait for the mirror send, and a failure is only logged.
     */
    private void sendAccountingToSorm(DatagramPacket event) {
        if(sormMirroringEnabled) {
            // The send runs through executeBlocking and returns the send future; its own result is
            // then awaited, so res reflects the outcome of the send.
            vertx.executeBlocking(() -> {
                logger.debug("Send acct packet to sorm\nAddress: {}:{}, continue processing...", sormHost, sormPort);
                return socketSorm.send(event.data(), sormPort, sormHost);
            }).compose(sent -> sent).onComplete(res -> {
                if(res.succeeded()) {
                    logger.debug("Successfully sent acct packet to sorm {}:{}", sormHost, sormPort);
                } else {
                    logger.error("Failed to send acct packet to sorm", res.cause());
                }
            });
        }
    }

    /**
     * The registrar request is not awaited and its outcome only logged, so registration never
     * blocks or fails accounting.
     */
    private void tryRegisterGenericAp(JsonObject packet) {
        if(containsOption82(packet)) {
            vertx.eventBus().<JsonObject>request("generic.ap.registrar.verticle", packet, result -> {
                if(result.succeeded()) {
                    logger.debug("Successfully sent packet to GenericAP register");
                } else {
                    logger.error("Something wrong happened while trying to send packet to GenericAP register");
                }
            });
        }
    }

    /**
     * Only checks that the three keys exist, not that their values are non-null.
     */
    private boolean containsOption82(JsonObject packet) {
        return packet.containsKey(JsonMsgLabel.cell.name()) &&
                packet.containsKey(JsonMsgLabel.adslCircuitId.name()) &&
                packet.containsKey(JsonMsgLabel.adslRemoteId.name());
    }

    /**
     * Only acct_status 2 waits for the service accounting verticle before accepting; every other
     * status is accepted at once.
     */
    private void processService(DatagramPacket event, RadiusPacket packet, JsonObject json, NasValue nas, Timer.Sample time) {

        Timer.Sample stime = ACCT_METRICS.serviceReceived();

        Integer acctStatus = json.getInteger(JsonMsgLabel.acct_status.name());

        // Comparing the boxed Integer with 2 unboxes it, so a packet without acct_status throws
        // here and is caught in processDatagram.
        if (acctStatus == 2) {
            vertx.eventBus().<Message<String>>request("service.acct.verticle", json, r -> {
                if (r.succeeded()) {
                    try {
                        // The Accept is built from a fresh parse of the original bytes once the
                        // service verticle has replied.
                        RadiusPacket request = parseRadiusPacket(event.data());
                        sendPacket(request, createAcceptPacket(request), event.sender(), socket, nas.getSecret(), logger, s -> ACCT_METRICS.serviceProcessed(s.succeeded(), time, stime));
                    } catch (Exception e) {
                        ACCT_METRICS.serviceProcessed(false, time, stime);
                        logger.error("Error while processing {} service acct packet {}", event.sender(), printRadius(event), e);
                    }
                } else {
                    ACCT_METRICS.serviceProcessed(false, time, stime);
                    logger.error("Error while processing {} service acct packet {}", r.cause(), event.sender(), printRadius(event));
                }
            });
        } else {
            sendPacket(packet, createAcceptPacket(packet), event.sender(), socket, nas.getSecret(), logger, s -> ACCT_METRICS.serviceProcessed(s.succeeded(), time, stime));
        }
    }

    /**
     * Chooses the session command, then runs enrichment, session processing, MySQL storage, quota
     * update for non-BRAS packets and the Accept reply in strict order. Any failure skips the
     * remaining steps, including the reply.
     */
    private void processUser(DatagramPacket event, JsonObject json, NasValue nas, Timer.Sample time) {

        Timer.Sample utime = ACCT_METRICS.userReceived();

        boolean isAcctStartPacketWithUsername = isAcctStartPacketWithUsername(json);
        boolean isBrasPacket = PcrfJsonTools.isBrasPacket(json);

        // Example: acct_status 1 with user_name "u1" on a non-BRAS packet gives
        // startAndAuthUserSession; a BRAS packet, another status or an empty name gives
        // acctUserSession.
        String command = !isAcctStartPacketWithUsername || isBrasPacket ?
                PcrfCommand.acctUserSession.name() : PcrfCommand.startAndAuthUserSession.name();

        // Works on a copy, so the command and later enrichment do not change json, which was
        // already handed to the registrar.
        JsonObject sessionMessage = json.copy().put(JsonMsgLabel.command.name(), command);

        enrichCiscoAccounting(sessionMessage, nas)
                .compose(accounting ->
                    sendProcessUserAcct(accounting)
                            .compose(res -> sendStoreUserAcctInMySQL(accounting))
                            .compose(res -> !isBrasPacket ? sendUpdateNonBrasUserQuota(accounting) : Future.succeededFuture()))
                .compose(res -> sendResponse(event, nas))
                .mapEmpty()
                .onComplete(res -> {
                    ACCT_METRICS.userProcessed(res.succeeded(), time, utime);
                    if(res.failed()) {
                        logger.error("Error while processing {} user acct packet {}", res.cause(), event.sender(), printRadius(event));
                    }
                });
    }

    /**
     * Non-Cisco NAS records pass through unchanged. For Cisco ones, NAS IP and SSID name are
     * required, user_name is normalised in place when it parses as a MAC, and the AP and service
     * domains are then looked up in sequence.
     */
    private Future<JsonObject> enrichCiscoAccounting(JsonObject accounting, NasValue nas) {
        return Future.future(future -> {
            if(!nas.isCiscoNas()) {
                future.complete(accounting);
                return;
            }
            // Проверка, что пакет прислал Cisco и содержит NAS-IP-Address
            String nasIp = accounting.getString(JsonMsgLabel.nas_ip.name());
            if(StringUtils.isBlank(nasIp)) { future.fail(new MisconfiguredState("No NAS IP present in accounting packet")); return; }
            String ssidName = accounting.getString(JsonMsgLabel.ssid_name.name());
            if(StringUtils.isBlank(ssidName)) { future.fail(new MisconfiguredState("Can't find SSID Name in accounting packet")); return; }
            // A user name that is not a valid MAC is left as it is; only a successful conversion
            // replaces it.
            Optional.ofNullable(accounting.getString(JsonMsgLabel.user_name.name()))
                    .map(MacUtils::getValidHyphenUppercaseMac)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .ifPresent(it -> accounting.put(JsonMsgLabel.user_name.name(), it));

            // The service domain lookup needs the AP domain, so the two lookups are chained rather
            // than run in parallel.
            getApDomainFromObjGeo(nasIp)
                    .compose(apDomain -> getServiceDomainFromSsidLink(new SsidLinkKey(ssidName, apDomain))
                            .compose(serviceDomain -> fillAccountingPacket(accounting, apDomain, serviceDomain)))
                    .onComplete(future);
        });
    }

    /**
     * A missing or blank entry for the NAS IP fails with MisconfiguredState; a lookup exception
     * fails with that exception.
     */
    private Future<String> getApDomainFromObjGeo(String nasIp) {
        return Future.future(future -> geoObjectMap.getAsync(nasIp).thenAcceptAsync(apDomain -> {
            if (StringUtils.isBlank(apDomain)) {
                future.fail(new MisconfiguredState("AP Domain is empty for Cisco-like NAS"));
            } else {
                logger.debug("Found AP Domain from GEO_OBJ '{}'@'{}'", nasIp, apDomain);
                future.complete(apDomain);
            }
        }).exceptionallyAsync(throwable -> {
            logger.error("Can't retrieve AP Domain from GEO_OBJ by IP '{}'", throwable, nasIp);
            future.fail(throwable);
            return null;
        }));
    }

    /**
     * The key combines SSID name and AP domain, so the same SSID may map to different service
     * domains under different AP domains.
     */
    private Future<String> getServiceDomainFromSsidLink(SsidLinkKey ssidLinkKey) {
        return Future.future(future -> ssidLinkMap.getAsync(ssidLinkKey).thenAcceptAsync(serviceDomain -> {
            logger.debug("Found service domain '{}' for {}", serviceDomain, ssidLinkKey);
            if(StringUtils.isBlank(serviceDomain)) {
                future.fail(new MisconfiguredState("Service domain not found for SSID Link: " + ssidLinkKey));
            } else {
                future.complete(serviceDomain);
            }
        }).exceptionally(throwable -> {
            logger.error("Can't retrieve service domain for '{}'", throwable, ssidLinkKey);
            future.fail(throwable);
            return null;
        }));
    }

    /**
     * Writes both domains onto the same object that later steps send, which is the copy made in
     * processUser.
     */
    private Future<JsonObject> fillAccountingPacket(JsonObject accounting, String apDomain, String serviceDomain) {
        return Future.succeededFuture(
                accounting
                        .put(JsonMsgLabel.ap_domain.name(), apDomain)
                        .put(JsonMsgLabel.user_domain.name(), serviceDomain)
        );
    }

    private boolean isAcctStartPacketWithUsername(JsonObject json) {
        String username = json.getString(JsonMsgLabel.user_name.name());
        // Putting the literal first does not prevent an NPE: a missing acct_status unboxes to null
        // and throws.
        return 1 == json.getInteger(JsonMsgLabel.acct_status.name())
                && username != null
                && !username.isEmpty();
    }

    /**
     * Routes on the command set in processUser; any other command fails the chain without
     * contacting a verticle.
     */
    private Future<Message<Object>> sendProcessUserAcct(JsonObject sessionMessage) {
        String command = sessionMessage.getString(JsonMsgLabel.command.name());

        if (command.equals(PcrfCommand.startAndAuthUserSession.name())) {
            return Future.future(f ->
                    vertx.eventBus().request("start.and.auth.user.session.verticle", sessionMessage, f));
        } else if (command.equals(PcrfCommand.acctUserSession.name())) {
            return Future.future(f ->
                    vertx.eventBus().request("process.acct.login.user.session.verticle", sessionMessage, f));
        }

        return Future.failedFuture("There isn't such authorization");
    }

    /**
     * The chain waits for the store verticle's reply, so a failed store prevents the Accept.
     */
    private Future<Message<Object>> sendStoreUserAcctInMySQL(JsonObject acctPacket) {
        return Future.future(f ->
                vertx.eventBus().request("acct.db.store.verticle", acctPacket, f));
    }

    private Future<Message<Object>> sendUpdateNonBrasUserQuota(JsonObject sessionMessage) {
        return Future.future(f ->
                vertx.eventBus().request("acct.update.quota.verticle", sessionMessage, f));
    }

    /**
     * Reparses the original datagram to build the Accept, and completes the future with
     * sendPacket's result, so a failed send is counted as a failed user packet.
     */
    private Future<Integer> sendResponse(DatagramPacket request, NasValue nas) {
        return Future.future(f -> {
            try {
                RadiusPacket packet = parseRadiusPacket(request.data());
                sendPacket(packet, createAcceptPacket(packet), request.sender(), socket, nas.getSecret(), logger, f);
            } catch (Exception e) {
                f.fail(e);
            }
        });
    }
}
