/*
 * Receives RADIUS access traffic on one UDP socket and answers each datagram. For each datagram it
 * looks up the sending NAS by source host in a Hazelcast map, parses the packet, checks its
 * Message-Authenticator and user name, and then takes one of two paths. For a Cisco-like NAS, a
 * chain of futures adds domain attributes from Hazelcast, resolves MAC and portal authentication,
 * and signs the packet. It then proxies the packet and relays the reply. For any other NAS, the
 * handler is picked by the subscriber command, and an event-bus handler or the proxy produces the
 * answer that goes back to the sender. A Timer.Sample started when the datagram arrives is passed
 * down every branch and closed by that branch's metric call.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import io.micrometer.core.instrument.Timer;
import io.vavr.control.Try;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.datagram.DatagramPacket;
import io.vertx.core.datagram.DatagramSocket;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.net.SocketAddress;
import io.vertx.core.shareddata.LocalMap;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.Optional;

import net.jradius.client.auth.PAPAuthenticator;
import net.jradius.dictionary.Attr_ServiceType;
import net.jradius.dictionary.Attr_UserName;
import net.jradius.dictionary.Attr_UserPassword;
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixAPDomain;
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixDomain;
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixGroup;
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixPortalAuthentication;
import net.jradius.packet.AccessAccept;
import net.jradius.packet.AccessChallenge;
import net.jradius.packet.AccessRequest;
import net.jradius.packet.RadiusPacket;
import net.jradius.packet.RadiusResponse;
import net.jradius.packet.StatusServer;
import net.jradius.packet.attribute.RadiusAttribute;
import net.jradius.packet.attribute.value.AttributeValue;
import net.jradius.util.MessageAuthenticator;
import net.jradius.util.RadiusUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.hazelcast.mysql.NasValue;
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.common.PcrfConst;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidLinkKey;
import org.cyberix.softwlc.pcrf.vertx.metrics.AuthMetrics;
import org.cyberix.softwlc.pcrf.vertx.metrics.PcrfMeterRegistries;
import org.cyberix.softwlc.pcrf.vertx.radius.VertxRadiusC;
import org.cyberix.softwlc.pcrf.vertx.radius.state.MisconfiguredState;
import org.cyberix.softwlc.pcrf.vertx.radius.utils.MacUtilities;
import org.cyberix.softwlc.pcrf.vertx.script.util.ScriptsUtils;
import org.cyberix.softwlc.pcrf.vertx.tools.MacUtils;
import org.cyberix.softwlc.pcrf.vertx.tools.VertxTools;

/**
 * Holds one UDP socket and per-instance handles to shared lookup maps; every reply produced by the
 * handlers below leaves through that socket.
 */
public class AuthVerticle extends RadiusVerticle {

    /**
     * Static, so every deployed instance of this verticle records into the same meters.
     */
    private static final AuthMetrics METRICS = new AuthMetrics(PcrfMeterRegistries.INSTANCE.get());

    private Logger logger;
    /**
     * Vert.x local shared map named PCRF_SCRIPTS; only its keys are read, as name prefixes in
     * hasScriptByName.
     */
    private LocalMap<String, JsonArray> scriptsMap;
    /**
     * NAS records keyed by the sender's host string; the secret they carry is used to verify,
     * decode, encode and sign packets.
     */
    private IMap<String, NasValue> mysqlNasMap;
    /**
     * Maps a NAS IP to its AP domain; read by getApDomainFromObjGeo.
     */
    private IMap<String, String> geoObjectMap;
    /**
     * Maps an (SSID, AP domain) key to a service domain; read by getServiceDomainFromSsidLink.
     */
    private IMap<SsidLinkKey, String> ssidLinkMap;
    /**
     * Maps a NAS IP to the event-bus address used for proxying; getProxyAddress falls back to
     * proxy.verticle when no usable value comes back.
     */
    private IMap<String, String> sourceIpNodeIdMap;

    /**
     * The same socket both receives requests and sends every reply, so answers leave from the
     * bound auth address and port.
     */
    private DatagramSocket socket;

    @Override
    public void start(Promise<Void> startPromise) throws Exception {
        // The listen callback below completes or fails this same promise, so start finishes only
        // once the socket is bound or binding fails.
        super.start(startPromise);
        logger = LogManager.getLogger(AuthVerticle.class);

        socket = vertx.createDatagramSocket();

        // The auth.port config key overrides the default port; auth.address defaults to all
        // interfaces.
        int port =
                config().getInteger("auth.port",
                        PcrfConst.AUTH_PORT_DEFAULT);
        String host =
                config().getString("auth.address",
                        "0.0.0.0");

        initScriptsMap();

        // Takes the first Hazelcast instance running in this JVM; with none running,
        // iterator().next() throws NoSuchElementException and start fails before the socket is
        // bound.
        HazelcastInstance instance = Hazelcast.getAllHazelcastInstances().iterator().next();
        mysqlNasMap = instance.getMap("mysqlNas");
        geoObjectMap = instance.getMap("mysqlGeoObj");
        ssidLinkMap = instance.getMap("mysqlSsidLink");
        sourceIpNodeIdMap = instance.getMap("sourceIpNodeIdMap");

        // All maps are assigned above, before listening, so by the time the datagram handler is
        // attached every field it reads is set.
        socket.listen(port, host, asyncResult -> {
            if (asyncResult.succeeded()) {
                // The handler is attached only after a successful bind, so no datagram is
                // processed by a verticle whose start failed.
                socket.handler(this::processDatagram);
                logger.error("Started. Version: %s"
                        .formatted(getClass().getPackage().getImplementationVersion()));
                startPromise.complete();
            } else {
                logger.error("Error listen for %s:%s".formatted(host, port), asyncResult.cause());
                startPromise.fail(asyncResult.cause());
            }
        });
    }

    /**
     * The LocalMap is shared within the Vert.x instance, so keys other verticles add later are
     * visible through this reference.
     */
    private void initScriptsMap() {
        scriptsMap = vertx.sharedData().getLocalMap("PCRF_SCRIPTS");
    }

    /**
     * Returns true as soon as any stored key begins with the prefix ScriptsUtils derives from
     * scriptName; a null or empty map gives false without computing the prefix.
     */
    private boolean hasScriptByName(String scriptName) {
        if (scriptsMap != null && !scriptsMap.isEmpty()) {
            for (String key : scriptsMap.keySet()) {
                String prefix = ScriptsUtils.Companion.getScriptFormPrefix(scriptName);
                if (key.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Entry point for every datagram: starts the overall timer and a NAS-lookup timer, and
     * resolves the NAS asynchronously before any parsing happens.
     */
    private void processDatagram(DatagramPacket event) {
        var time = METRICS.received();
        var nasTime = METRICS.getNasFromCacheStarted();
        // The key is the sender host only, so every source port from one IP shares the same NAS
        // entry and secret.
        mysqlNasMap.getAsync(event.sender().host()).whenCompleteAsync((nas, throwable) -> {
            if (throwable == null) {
                METRICS.getNasFromCacheProcessed(nasTime, true);
                // A missing NAS, a null secret or an empty secret all end here with no reply; the
                // packet is still counted as processed successfully.
                if (nas != null && nas.getSecret() != null && !nas.getSecret().isEmpty()) {
                    processNasEvent(nas, event, time);
                } else {
                    METRICS.processed(true, time);
                    logger.error("Failed to find NAS secret for %s".formatted(event.sender()));
                }
            } else {
                // A failed map call closes the lookup timer and the overall timer as failures, and
                // no reply is sent.
                METRICS.getNasFromCacheProcessed(nasTime, false);
                METRICS.processed(false, time);
                logger.error("Failed to find NAS secret for %s. %s"
                        .formatted(event.sender(), throwable));
            }
        });
    }

    /**
     * A packet without attribute 80 passes unchecked, so only packets that carry a
     * Message-Authenticator are verified against the secret; an IO or crypto error counts as a
     * mismatch.
     */
    private boolean checkSecret(String secret, RadiusPacket packet) {
        // 80 is the Message-Authenticator attribute type
        if (packet.findAttribute(80L) != null) {
            try {
                return MessageAuthenticator.verifyRequest(packet, secret);
            } catch (IOException | InvalidKeyException | NoSuchAlgorithmException e) {
                logger.error("Error with messageAuthenticator %s".formatted(e.getMessage()));
                return false;
            }
        }
        logger.debug("Packet does not have MESSAGE_AUTHENTICATOR, default true");
        return true;
    }

    /**
     * Parses, authenticates and routes one packet; any exception thrown synchronously here closes
     * the overall timer as failed and leaves the NAS without a reply.
     */
    private void processNasEvent(NasValue nas, DatagramPacket event, Timer.Sample time) {
        try {
            RadiusPacket packet = parseRadiusPacket(event.data());
            logger.debug("Incoming packet from '%s': %s".formatted(event.sender(), packet));
            // A failed Message-Authenticator check drops the packet silently, so the NAS gets
            // neither accept nor reject.
            if (!checkSecret(nas.getSecret(), packet)) {
                logger.error("wrong secret key at packet from '%s': '%s'.Do not send response"
                        .formatted(event.sender(), packet));
            } else {
                // checkUserName is applied before routing, so both the Cisco and the other paths
                // see only names that passed it; a failure gets an Access-Reject.
                if (!checkUserName(packet)) {
                    logger.debug("Unexpected characters in userName at packet from '%s':%s. Reject!"
                            .formatted(event.sender(), packet));
                    sendReject(packet, event, nas, time);
                    return;
                }
                // Exact, case-sensitive match on the NAS type selects the Cisco-like path.
                if ("CiscoWLC".equals(nas.getType())) {
                    processCisco(packet, nas, time, event.sender());
                } else {
                    processCyberixPacket(nas, event, time, packet);
                }
            }
        } catch (Exception e) {
            METRICS.processed(false, time);
            logger.error("Don't response to '%s', error: %s"
                    .formatted(event.sender(), e.getMessage()), e);
        }
    }

    /**
     * Routes non-Cisco packets: Access-Requests by subscriber command, Status-Server by answering
     * directly, and anything else with a reject.
     */
    private void processCyberixPacket(
            NasValue nas,
            DatagramPacket event,
            Timer.Sample time,
            RadiusPacket packet) {
        if (packet instanceof AccessRequest) {
            // The subscriber command is read from the JSON form of the packet built by
            // PcrfJsonTools.
            JsonObject json = PcrfJsonTools.parsePacketToJson(packet, logger);
            String subcmd = json.getString(JsonMsgLabel.subscriberCommand.name());

            if ("mac-auth".equals(subcmd)) {
                processMac(event, packet, nas.getSecret(), time);
            } else if (subcmd == null || "user-auth".equals(subcmd)) {
                processUser(event, packet, nas.getSecret(), time);
            } else if ("service-auth".equals(subcmd)) {
                processService(event, packet, json, nas.getSecret(), time);
            } else if ("ip-shaper".equals(subcmd) || "office-shaper".equals(subcmd)) {
                processShaper(event, packet, nas.getSecret(), subcmd, time);
            } else if ("xauth-loggon".equals(subcmd)) {
                processOttXauth(event, time);
            } else {
                // An unrecognised subscriber command is answered with an Access-Reject rather than
                // being dropped.
                logger.error("Unknown subscriber command '%s' at packet from '%s': %s. Reject!"
                        .formatted(subcmd, event.sender(), packet));
                sendReject(packet, event, nas, time);
            }
        } else if (packet instanceof StatusServer) {
            // Status-Server is answered with an accept built from the request itself, without
            // consulting any other handler.
            sendPacket(packet, createAcceptPacket(packet), event.sender(), socket,
                    nas.getSecret(), logger, s -> METRICS.processed(s.succeeded(), time));
        } else {
            logger.error("Unexpected packet from '%s': %s. Reject!"
                    .formatted(event.sender(), packet));
            sendReject(packet, event, nas, time);
        }
    }

    /**
     * Handles a Cisco-like NAS by mutating the one packet object through a chain of futures, so
     * later steps see attributes added or overwritten by earlier ones. Each compose runs only if
     * the previous step succeeded, and the reply goes to destination.
     */
    public void processCisco(
            RadiusPacket packet,
            NasValue nas,
            Timer.Sample overallPacketTime,
            SocketAddress destination) {

        Timer.Sample ciscoProcessingTime = METRICS.ciscoReceived();
        // The order matters. The SSID is read from Called-Station-Id before
        // formatMacAddressToUppercaseHyphen rewrites it. authCiscoNoPasswordPortalUser compares
        // the still-hidden User-Password before revealPassword turns it into clear text. Signing
        // comes after every attribute change.
        getNasIp(packet)
                .compose(this::getApDomainFromObjGeo)
                .compose(apDomain -> getSsidNameFromPacket(packet)
                        .compose(ssidName -> {
                                // The lookup key pairs the SSID from the packet with the AP domain
                                // found for the NAS IP; a blank service domain for this pair fails
                                // with MisconfiguredState.
                                SsidLinkKey ssidLinkKey = new SsidLinkKey(ssidName, apDomain);
                                return getServiceDomainFromSsidLink(ssidLinkKey);
                            }
                        ).compose(
                                serviceDomain -> fillPacketAttributes(
                                        packet,
                                        serviceDomain,
                                        apDomain
                                )
                        ).compose(
                                filledPacket -> fillMabConfiguration(
                                        packet,
                                        nas.getSecret()
                                )
                        ).compose(
                                filledPacket -> authCiscoNoPasswordPortalUser(
                                        packet,
                                        nas.getSecret()
                                )
                        ).compose(
                                filledPacket -> formatMacAddressToUppercaseHyphen(revealPassword(packet, nas.getSecret()))
                        ).compose(
                                unsignedPacket -> signRadiusPacket(unsignedPacket, nas.getSecret())
                                        .compose(signedPacket -> getNasIp(packet)
                                                .compose(
                                                        nasIp -> proxyCiscoPacket(
                                                                signedPacket,
                                                                nasIp
                                                        )
                                                )
                                        )
                        ).compose(
                                response -> sendPacket(
                                        packet,
                                        response,
                                        destination,
                                        socket,
                                        nas.getSecret(),
                                        logger
                                )
                        )
                ).onComplete(result -> {
                    // Both the overall packet timer and the Cisco-stage timer are closed whether
                    // the chain succeeded or not.
                    METRICS.ciscoProcessed(
                            result.succeeded(),
                            overallPacketTime,
                            ciscoProcessingTime
                    );
                    if (result.succeeded()) {
                        logger.debug("Sent answer from RADIUS to Cisco-like NAS: %s"
                                .formatted(packet));
                    } else {
                        logger.error("Error processing packet from"
                                + " Cisco-like NAS: %s".formatted(result.cause().getMessage()), result.cause());
                        // Only MisconfiguredState failures get an Access-Reject: missing NAS IP,
                        // AP domain, SSID or service domain, a bad MAC user name, or a portal MAC
                        // reject. Map, event-bus, signing, proxy or send errors leave the NAS
                        // without a reply.
                        if (result.cause() instanceof MisconfiguredState) {
                            sendReject(packet, destination, nas);
                        }
                    }
                });
    }

    /**
     * Marks the packet portal-authenticated when its hidden User-Password decodes to
     * CISCO_NO_PASSWORD under the request authenticator and NAS secret. A missing attribute (null
     * then throws inside Try), a non-matching password and any error all take the failure branch.
     * That branch completes with the packet unchanged, so this step never fails the chain.
     */
    private Future<RadiusPacket> authCiscoNoPasswordPortalUser(RadiusPacket packet,
                                                               String secret) {
        return Future.future(future -> {
            Try.of(() -> packet.findAttribute("User-Password"))
                    .map(RadiusAttribute::getValue)
                    .map(AttributeValue::getBytes)
                    .filter(it -> PAPAuthenticator.verifyPassword(it,
                            packet.getAuthenticator(),
                            PcrfConst.CISCO_NO_PASSWORD,
                            secret))
                    .onFailure(throwable -> {
                        logger.debug("It's not Portal MAC-Authed user. Do Nothing");
                        future.complete(packet);
                    }).onSuccess(it -> {
                        logger.debug("Found Portal MAC-Auth Password attribute"
                                + " (CISCO-NO-PASSWORD)");
                        Attr_CyberixPortalAuthentication portalAuth =
                                new Attr_CyberixPortalAuthentication();
                        portalAuth.setValue("Authenticated");
                        portalAuth.setAttributeOp(11);
                        packet.addAttribute(portalAuth);

                        future.complete(packet);
                    });
        });
    }

    /**
     * Normalises the MAC prefix of Calling-Station-Id and then Called-Station-Id on the same
     * packet; each attribute is left as it was if it is missing or unparseable, or if the rewrite
     * throws.
     */
    private Future<RadiusPacket> formatMacAddressToUppercaseHyphen(RadiusPacket packet) {
        return Future.future(future -> {
            var macAddressAttributes = formatMacAddressToUppercaseHyphen(packet, "Calling-Station-Id");
            var result = formatMacAddressToUppercaseHyphen(macAddressAttributes, "Called-Station-Id");
            future.complete(result);
        });
    }

    /**
     * The rewrite of one attribute is applied to the packet in place, and the same packet object
     * is returned either way.
     */
    private RadiusPacket formatMacAddressToUppercaseHyphen(RadiusPacket packet, String attributeName) {
        // A lookup error becomes null here, so the nonNull filter below turns it into the
        // unchanged-packet result.
        var orig = Try.of(() -> packet.findAttribute(attributeName)).getOrElse(() -> null);
        return  Try.of(() -> orig)
                .filter(Objects::nonNull)
                .map(RadiusAttribute::getValue)
                .map(Objects::toString)
                .map(MacUtils::getValidHyphenUppercaseMac)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(it -> {
                    var value = orig.getValue().toString();
                    // Keeps everything after the first 17 characters, the length of a six-byte MAC
                    // written with separators. For example, aa:bb:cc:dd:ee:ff:Guest becomes the
                    // helper's MAC string followed by :Guest. A value shorter than 17 characters
                    // throws inside Try, and getOrElse returns the packet untouched.
                    orig.setValue(it + value.substring(17));
                    packet.overwriteAttribute(orig);
                    return packet;
                })
                .getOrElse(() -> packet);
    }

    /**
     * Only Service-Type Call-Check goes on to portal MAC configuration; a missing attribute, a
     * value that is not a Long, or any other service type completes with the packet unchanged.
     */
    private Future<RadiusPacket> fillMabConfiguration(RadiusPacket packet,
                                                      String secret) {
        return Future.future(future -> {
            Try.of(() -> packet.findAttribute("Service-Type"))
                .map(attr -> (Long) attr.getValue().getValueObject())
                .filter(Attr_ServiceType.CallCheck::equals)
                .onFailure(throwable -> {
                    logger.debug("Can't find MAB Attribute in RadiusPacket. Do nothing");
                    future.complete(packet);
                }).onSuccess(type -> {
                    logger.debug("Found MAB Attribute (Service-Type: Call-Check) in RadiusPacket");
                    // This future completes with whatever the portal step yields, including its
                    // MisconfiguredState failures.
                    fillPortalMabConfiguration(packet, secret).onComplete(future);
                });
        });
    }

    /**
     * Asks mac.auth.verticle about the packet and branches on the reply type. Accept copies the
     * returned User-Name into the request and marks it portal-authenticated. Challenge switches to
     * the no-password MAC flow. Any other reply fails with MisconfiguredState, so processCisco
     * rejects. An event-bus failure is passed through unchanged, which leads to no reply.
     */
    private Future<RadiusPacket> fillPortalMabConfiguration(
            RadiusPacket packet,
            String secret) {
        return Future.future(future -> {
            vertx.eventBus().<RadiusPacket>request("mac.auth.verticle", packet, VertxRadiusC.RADIUS_DELIV,
                result -> {
                    if (result.succeeded()) {
                        RadiusPacket answer = result.result().body();

                        if (answer instanceof AccessAccept) {
                            Try.of(() -> answer.findAttribute("User-Name"))
                                    .filter(Objects::nonNull)
                                    .onFailure(throwable -> future.fail(new MisconfiguredState(throwable)))
                                    .onSuccess(username -> {
                                        // The attribute object from the answer overwrites the
                                        // request's User-Name; an answer without User-Name fails
                                        // with MisconfiguredState instead.
                                        username.setAttributeOp(11);
                                        packet.overwriteAttribute(username);

                                        Attr_CyberixPortalAuthentication portalAuth =
                                                new Attr_CyberixPortalAuthentication();
                                        portalAuth.setValue("Authenticated");
                                        portalAuth.setAttributeOp(11);
                                        packet.addAttribute(portalAuth);

                                        future.complete(packet);
                                    });
                        } else if (answer instanceof AccessChallenge) {
                            fillNoPasswordMacAuthenticationConfiguration(packet, secret).onComplete(future);
                        } else {
                            future.fail(new MisconfiguredState("Portal MAC Auth Reject"));
                        }
                    } else {
                        future.fail(result.cause());
                    }
                });
        });
    }

    /**
     * User-Name is rewritten to the MAC account form first, and only then is User-Password
     * replaced; a failure in the first step skips the second.
     */
    private Future<RadiusPacket> fillNoPasswordMacAuthenticationConfiguration(RadiusPacket packet,
                                                                              String secret) {
        return fillFormattedMacUsername(packet)
                .compose(packetWithUserName -> addNoPasswordAttribute(packetWithUserName, secret));
    }

    /**
     * Converts the Cisco User-Name to a MAC and then to the account user-name form; a missing
     * attribute, a conversion exception or a null result fails with MisconfiguredState.
     */
    private Future<RadiusPacket> fillFormattedMacUsername(RadiusPacket packet) {
        return Future.future(future -> {
            Try.of(() -> packet.findAttribute("User-Name"))
                .map(RadiusAttribute::getValue)
                .map(Object::toString)
                .map(MacUtilities.INSTANCE::getValidMacFromCiscoUsername)
                .map(MacUtilities.INSTANCE::getValidMacForAccountUsername)
                .filter(Objects::nonNull)
                .onSuccess(username -> {
                    Attr_UserName attrUserName = new Attr_UserName();
                    attrUserName.setValue(username);
                    attrUserName.setAttributeOp(11);
                    packet.overwriteAttribute(attrUserName);
                    future.complete(packet);
                }).onFailure(throwable -> future.fail(new MisconfiguredState(throwable)));
        });
    }

    /**
     * Hides the literal NOPASSWORD with PAP encoding under the request authenticator and NAS
     * secret, so it has the same form as a password sent by the NAS; revealPassword later in the
     * chain decodes it back to clear text.
     */
    private Future<RadiusPacket> addNoPasswordAttribute(RadiusPacket packet, String secret) {
        return Future.future(future -> {
            Try.of(() -> RadiusUtils.encodePapPassword(
                "NOPASSWORD".getBytes(),
                packet.getAuthenticator(),
                secret)
            ).map(bytes -> {
                Attr_UserPassword password = new Attr_UserPassword();
                password.setAttributeOp(11);
                password.setValue(bytes);
                return password;
            })
                .onSuccess(password -> {
                    packet.overwriteAttribute(password);
                    future.complete(packet);
                })
                .onFailure(throwable -> future.fail(new MisconfiguredState(throwable)));
        });
    }

    /**
     * The User-Password in the clear: the proxy's client hides it again for the secret of the
     * AAA server (RFC 2865 section 5.2).
     */
    private RadiusPacket revealPassword(RadiusPacket packet, String secret) {
        RadiusAttribute password = packet.findAttribute(Attr_UserPassword.TYPE);
        // A packet without User-Password is returned unchanged.
        if (password != null) {
            password.setValue(RadiusUtils.decodePapPassword(password.getValue().getBytes(), packet.getAuthenticator(), secret));
        }
        return packet;
    }

    /**
     * A blank or absent service domain is treated as misconfiguration and leads to a reject; a
     * failed map call is passed through as is and leads to no reply.
     */
    private Future<String> getServiceDomainFromSsidLink(SsidLinkKey ssidLinkKey) {
        return Future.future(future -> {
            ssidLinkMap.getAsync(ssidLinkKey)
                    .whenCompleteAsync((serviceDomain, throwable) -> {
                        if (throwable == null) {
                            logger.debug("Found service domain '%s' for %s"
                                    .formatted(serviceDomain, ssidLinkKey));
                            if (StringUtils.isBlank(serviceDomain)) {
                                future.fail(
                                        new MisconfiguredState(
                                                "Service domain not found"
                                                        + " for SSID Link: %s"
                                                        .formatted(ssidLinkKey)));
                            } else {
                                future.complete(serviceDomain);
                            }
                        } else {
                            logger.error("Can't retrieve service domain for '%s'"
                                    .formatted(ssidLinkKey), throwable);
                            future.fail(throwable);
                        }
                    });
        });
    }

    /**
     * Adds service domain, AP domain and a fixed CiscoWLC group as vendor attributes; these use
     * addAttribute, whereas the User-Name and User-Password steps use overwriteAttribute.
     */
    private Future<RadiusPacket> fillPacketAttributes(RadiusPacket packet,
                                                      String serviceDomain,
                                                      String apDomain) {
        return Future.future(future -> {
                Attr_CyberixDomain cyberixDomain = new Attr_CyberixDomain();
                cyberixDomain.setValue(serviceDomain);
                cyberixDomain.setAttributeOp(11);

                Attr_CyberixAPDomain cyberixAPDomain =
                        new Attr_CyberixAPDomain();
                cyberixAPDomain.setValue(apDomain);
                cyberixAPDomain.setAttributeOp(11);

                Attr_CyberixGroup cyberixGroup = new Attr_CyberixGroup();
                cyberixGroup.setValue("CiscoWLC");
                cyberixGroup.setAttributeOp(11);

                packet.addAttribute(cyberixAPDomain);
                packet.addAttribute(cyberixDomain);
                packet.addAttribute(cyberixGroup);

                future.complete(packet);
        });
    }

    /**
     * Computes a new Message-Authenticator over the final attribute set using the NAS secret; a
     * failure fails the chain without a reject.
     */
    private Future<RadiusPacket> signRadiusPacket(RadiusPacket packet, String secret) {
        return Future.future(future -> {
                    Try.run(
                            () -> MessageAuthenticator
                                    .generateRequestMessageAuthenticator(packet, secret))
                            .onSuccess(success -> {
                                logger.debug("Successfully repacked initial packet"
                                        + " from Cisco-like NAS: %s"
                                        .formatted(packet));
                                future.complete(packet);
                            }).onFailure(throwable -> {
                                logger.error("Can't repack packet from Cisco-like NAS: %s"
                                        .formatted(packet), throwable);
                                future.fail(throwable);
                            });
                }
        );
    }

    /**
     * Resolves the event-bus address for the NAS IP, adds the NAS IP as a header on a copy of
     * proxyDeliveryOptions, and adapts the proxy callback into the returned future.
     */
    private Future<RadiusResponse> proxyCiscoPacket(RadiusPacket packet, String nasIp) {
        return getProxyAddress(nasIp)
                .compose(address -> Future.future(promise -> {
                    final DeliveryOptions options = new DeliveryOptions(proxyDeliveryOptions);
                    options.addHeader(JsonMsgLabel.nas_ip.name(), nasIp);
                    proxyPacket(packet, address, options, it -> VertxTools.asyncResultToFuture(it, promise));
                }));
    }

    /**
     * Never fails: a blank value and a lookup error both fall back to proxy.verticle.
     */
    private Future<String> getProxyAddress(String nasIp) {
        return Future.future(future -> sourceIpNodeIdMap
                .getAsync(nasIp)
                .whenCompleteAsync((address, throwable) -> {
                    if (throwable == null) {
                        if (!StringUtils.isBlank(address)) {
                            future.complete(address);
                        } else {
                            future.complete("proxy.verticle");
                        }
                    } else {
                        future.complete("proxy.verticle");
                    }
                }));
    }

    /**
     * Called twice in processCisco, once to start the chain and again just before proxying; a
     * missing attribute fails with MisconfiguredState, which produces a reject.
     */
    private Future<String> getNasIp(RadiusPacket packet) {
        return Future.future(event -> {
            Try.of(() -> packet.findAttribute("NAS-IP-Address"))
                .map(RadiusAttribute::getValue)
                .map(Object::toString)
                .onFailure(throwable -> {
                    logger.error("There is no NAS-IP Address"
                            + " in Cisco Access-Request packet. Reject! %s"
                            .formatted(packet), throwable);
                    event.fail(new MisconfiguredState(throwable));
                }).onSuccess(value -> {
                    logger.debug("Found NAS IP for %s packet"
                            .formatted(packet));
                    event.complete(value);
                });
        });
    }

    /**
     * A blank AP domain is treated as misconfiguration and leads to a reject, while a failed map
     * call is passed through and leads to no reply.
     */
    private Future<String> getApDomainFromObjGeo(String nasIp) {
        return Future.future(future -> {
            geoObjectMap.getAsync(nasIp)
                    .whenCompleteAsync((apDomain, throwable) -> {
                        if (throwable == null) {
                            logger.debug("Found AP Domain for Cisco-like NAS '%s'@'%s'"
                                    .formatted(nasIp, apDomain));
                            if (StringUtils.isBlank(apDomain)) {
                                future.fail(
                                        new MisconfiguredState(
                                                "AP Domain is empty"
                                                        + " for Cisco-like NAS"));
                            } else {
                                future.complete(apDomain);
                            }
                        } else {
                            logger.error("Can't retrieve AP Domain for Cisco-like NAS '%s'"
                                    .formatted(nasIp), throwable);
                            future.fail(throwable);
                        }
                    });
        });
    }

    private Future<String> getSsidNameFromPacket(RadiusPacket packet) {
        return Future.future(future -> {
            Try.of(() -> packet.findAttribute("Called-Station-Id"))
                .map(RadiusAttribute::getValue)
                .map(Object::toString)
                .map(calledStationId -> calledStationId.substring(18))
                .onFailure(throwable -> {
                    logger.error("No SSID found in Cisco-like NAS packet: %s"
                            .formatted(packet), throwable);
                    future.fail(new MisconfiguredState(throwable));
                })
                .onSuccess(ssidName -> {
                    if (StringUtils.isBlank(ssidName)) {
                        future.fail(new MisconfiguredState(
                                "SSID Name on Cisco-like NAS is empty. Paclet: %s".formatted(packet)));
                    } else {
                        future.complete(ssidName);
                    }
                    // Logged after the future is settled in both branches, including the
                    // empty-name failure.
                    logger.debug("Found SSID '%s' in Cisco-like NAS packet: %s"
                            .formatted(ssidName, packet));
                });
        });
    }

    /**
     * Reject for the non-Cisco path; the overall timer is closed when the send completes.
     */
    private void sendReject(RadiusPacket packet, DatagramPacket event, NasValue nas, Timer.Sample time) {
        sendPacket(packet, createRejectPacket(packet), event.sender(), socket,
                nas.getSecret(), logger, s -> METRICS.processed(s.succeeded(), time));
    }

    /**
     * Reject for the Cisco path; metrics were already recorded in processCisco's completion
     * handler, so only the send result is logged here.
     */
    private void sendReject(RadiusPacket packet, SocketAddress destination, NasValue nas) {
        sendPacket(packet, createRejectPacket(packet), destination, socket,
                nas.getSecret(), logger, result -> {
                    if (result.succeeded()) {
                        logger.debug("Successfully sent Access-Reject to '%s'".formatted(destination));
                    } else {
                        logger.error("Error while sending Access-Reject to '%s'"
                                .formatted(destination), result.cause());
                    }
                });
    }

    /**
     * Sends service-auth requests to the script handler when a matching script name is known, and
     * otherwise to the service handler.
     */
    private void processService(DatagramPacket event, RadiusPacket packet, JsonObject json, String secret, Timer.Sample time) {
        // разходимся в зависимости от наличия скрипта и сервиса
        if (scriptsMap != null) {
            String scriptTitle = json.getString(JsonMsgLabel.service_name.name());
            // A request without service_name gets an Access-Reject signed with the NAS secret.
            if (scriptTitle == null) {
                logger.error("%s not found at request script for packet from '%s': %s. Reject!"
                        .formatted(JsonMsgLabel.service_name.name(), event.sender(), packet));
                sendPacket(packet, createRejectPacket(packet), event.sender(),
                        socket, secret, logger, s -> METRICS.processed(s.succeeded(), time));
                return;
            }

            // к какому домену сервис привязан или название сприпта
            String scriptDomain = json.getString(JsonMsgLabel.user_domain.name());
            // user_domain must be present as well; its absence is rejected the same way.
            if (scriptDomain == null) {
                logger.error("{} not found at request script for packet from '{}': {}. Reject!",
                        JsonMsgLabel.user_domain.name(), event.sender(), packet);
                sendPacket(packet, createRejectPacket(packet), event.sender(),
                        socket, secret, logger, s -> METRICS.processed(s.succeeded(), time));
                return;
            }
            //если такой скрипт существует, продолжаем работу как скрипт на следующем шаге
            if (hasScriptByName(scriptTitle)) {
                logger.debug("Script '{}' exist, try to get current step.", scriptTitle);
                requestScript(event, packet, secret, time);
            } else {
                logger.debug("No script '{}' found, work at service style.", scriptTitle);
                requestServices(event, packet, secret, time);
            }
        } else {
            requestServices(event, packet, secret, time);
        }
    }

    /**
     * Forwards the packet to service.request.verticle and relays its answer to the sender,
     * recording both the overall and the service-stage timers.
     */
    private void requestServices(DatagramPacket event, RadiusPacket packet,
                                 String secret, Timer.Sample time) {
        Timer.Sample stime = METRICS.serviceReceived();
        vertx.eventBus().<RadiusResponse>request("service.request.verticle", packet, VertxRadiusC.RADIUS_DELIV, r -> {
            if (r.succeeded()) {
                try {
                    // The reply is paired with a request parsed afresh from the received bytes,
                    // not with the object sent over the bus; a parse failure here is counted as
                    // failed and no reply goes out.
                    RadiusPacket request = parseRadiusPacket(event.data());
                    RadiusResponse resp = r.result().body();
                    sendPacket(request, resp, event.sender(), socket, secret, logger,
                            s -> METRICS.serviceProcessed(s.succeeded(), time, stime));
                } catch (Exception e) {
                    METRICS.serviceProcessed(false, time, stime);
                    logger.error("Error while processing {} service request {}", e, event.sender(),
                            printRadius(event));
                }
            } else {
                METRICS.serviceProcessed(false, time, stime);
                logger.error("Error while processing {} service request {}", r.cause(), event.sender(),
                        printRadius(event));
            }
        });
    }

    /**
     * Same pattern as requestServices, but targets script.request.verticle and records the
     * script-stage timer.
     */
    private void requestScript(DatagramPacket event, RadiusPacket packet, String secret, Timer.Sample time) {
        Timer.Sample scriptTime = METRICS.scriptReceived();
        vertx.eventBus().<RadiusResponse>request("script.request.verticle", packet, VertxRadiusC.RADIUS_DELIV, r -> {
            if (r.succeeded()) {
                try {
                    RadiusPacket request = parseRadiusPacket(event.data());
                    RadiusResponse resp = r.result().body();
                    sendPacket(request, resp, event.sender(), socket, secret, logger, s -> METRICS.scriptProcessed(s.succeeded(), time, scriptTime));
                } catch (Exception e) {
                    METRICS.scriptProcessed(false, time, scriptTime);
                    logger.error("Error while processing {} mac auth {}", e, event.sender(), printRadius(event));
                }
            } else {
                METRICS.scriptProcessed(false, time, scriptTime);
                logger.error("Error while processing {} script auth {}", r.cause(), event.sender(),
                        printRadius(event));
            }
        });
    }

    /**
     * Same pattern, targeting mac.auth.verticle; the answer is sent back signed against the
     * request as received.
     */
    private void processMac(DatagramPacket event, RadiusPacket packet, String secret, Timer.Sample time) {
        Timer.Sample macTime = METRICS.macReceived();
        vertx.eventBus().<RadiusResponse>request("mac.auth.verticle", packet, VertxRadiusC.RADIUS_DELIV, r -> {
            if (r.succeeded()) {
                try {
                    RadiusPacket request = parseRadiusPacket(event.data());
                    RadiusResponse resp = r.result().body();
                    sendPacket(request, resp, event.sender(), socket, secret, logger, s -> METRICS.macProcessed(s.succeeded(), time, macTime));
                } catch (Exception e) {
                    METRICS.macProcessed(false, time, macTime);
                    logger.error("Error while processing {} mac auth {}", e, event.sender(), printRadius(event));
                }
            } else {
                METRICS.macProcessed(false, time, macTime);
                logger.error("Error while processing {} mac auth {}", r.cause(), event.sender(),
                        printRadius(event));
            }
        });
    }

    /**
     * User authentication is proxied rather than sent to a named handler; the packet handed over
     * has its User-Password decoded to clear text.
     */
    private void processUser(DatagramPacket event, RadiusPacket packet, String secret, Timer.Sample time) {
        Timer.Sample userTime = METRICS.userReceived();
        proxyPacket(revealPassword(packet, secret), r -> {
            if (r.succeeded()) {
                try {
                    // Reparsing matters here because revealPassword altered the packet object,
                    // while the reply must be built against the request as received.
                    RadiusPacket request = parseRadiusPacket(event.data());
                    RadiusResponse resp = r.result().body();
                    sendPacket(request, resp, event.sender(), socket, secret, logger, s -> METRICS.userProcessed(s.succeeded(), time, userTime));
                } catch (Exception e) {
                    METRICS.userProcessed(false, time, userTime);
                    logger.error("Error while processing {} user auth {}", e, event.sender(), printRadius(event));

                }
            } else {
                METRICS.userProcessed(false, time, userTime);
                logger.error("Error while processing {} user auth {}", r.cause(), event.sender(),
                        printRadius(event));
            }
        });
    }

    /**
     * Same pattern, targeting shaper.verticle; the shaper metrics are split by subcmd.
     */
    private void processShaper(DatagramPacket event, RadiusPacket packet, String secret,
                               String subcmd, Timer.Sample time) {
        Timer.Sample shaperTime = metricShaperReceived(subcmd);
        vertx.eventBus().<RadiusResponse>request("shaper.verticle", packet, VertxRadiusC.RADIUS_DELIV, r -> {
            if (r.succeeded()) {
                try {
                    RadiusPacket request = parseRadiusPacket(event.data());
                    RadiusResponse resp = r.result().body();
                    sendPacket(request, resp, event.sender(), socket, secret, logger,
                            s -> metricShaper(s.succeeded(), subcmd, time, shaperTime));
                } catch (Exception e) {
                    metricShaper(false, subcmd, time, shaperTime);
                    logger.error("Error while processing {} service acct packet {}", e,
                            event.sender(), printRadius(event));
                }
            } else {
                metricShaper(false, subcmd, time, shaperTime);
                logger.error("Error while processing {} shaper auth {}", r.cause(), event.sender(),
                        printRadius(event));
            }
        });
    }

    /**
     * Passes the raw DatagramPacket, not a parsed packet, to ott.verticle with the datagram
     * delivery options, and writes the reply buffer back unchanged.
     */
    private void processOttXauth(DatagramPacket event, Timer.Sample time) {
        Timer.Sample ottTime = METRICS.ottXauthReceived();
        vertx.eventBus().<Buffer>request("ott.verticle", event, VertxRadiusC.DATAGRAM_DELIV, r -> {
            if (r.succeeded()) {
                Buffer reply = r.result().body();
                // The reply bytes go out as they are; no secret is applied in this method.
                sendBuffer(reply, event.sender(), socket, logger,
                        s -> METRICS.ottXauthProcessed(s.succeeded(), time, ottTime));
            } else {
                METRICS.ottXauthProcessed(false, time, ottTime);
                logger.error("Error while processing {} xauth-loggon auth {}", r.cause(),
                        event.sender(), printRadius(event));
            }
        });
    }

    /**
     * Any subcmd other than ip-shaper is counted as office-shaper; processCyberixPacket calls this
     * only with the two shaper commands.
     */
    private void metricShaper(boolean succeeded, String subcmd, Timer.Sample time,
                              Timer.Sample shaperTime) {

        if ("ip-shaper".equals(subcmd)) {
            METRICS.ipShaperProcessed(succeeded, time, shaperTime);
        } else {
            METRICS.officeShaperProcessed(succeeded, time, shaperTime);
        }
    }

    /**
     * Must choose the same metric family as metricShaper does for the same subcmd, so that each
     * started sample is closed by its matching meter.
     */
    private Timer.Sample metricShaperReceived(String subcmd) {
        if ("ip-shaper".equals(subcmd)) {
            return METRICS.ipShaperReceived();
        } else {
            return METRICS.officeShaperReceived();
        }
    }
}
