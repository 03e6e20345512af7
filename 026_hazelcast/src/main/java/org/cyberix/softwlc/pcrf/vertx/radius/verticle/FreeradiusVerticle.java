/*
 * Serves FreeRADIUS REST callbacks over HTTP. POST /auth decides an access request, and POST
 * /postauth/:status records an authentication outcome. Both POST routes first pass a User-Name
 * pattern check. The auth path then gets SSID and domain from the request or from a Hazelcast
 * subnet map, checks that SSID in a second Hazelcast map, and asks another verticle over the event
 * bus about simultaneous use. The decision is carried by the HTTP status (200 or 401), with an
 * optional Cisco-AVPair in the JSON body. Postauth replies at once and forwards session data over
 * the event bus without waiting.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import io.micrometer.core.instrument.Timer;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;

import java.util.Map;

import net.jradius.packet.AccessAccept;
import net.jradius.packet.AccessReject;
import net.jradius.packet.AccessRequest;
import net.jradius.packet.AccessResponse;
import net.jradius.packet.AccountingRequest;
import net.jradius.packet.RadiusPacket;
import net.jradius.packet.RadiusResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.hazelcast.mysql.SubnetKey;
import org.cyberix.softwlc.hazelcast.mysql.SubnetValue;
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.hazelcast.radius.SessionAuthState;
import org.cyberix.softwlc.pcrf.common.PcrfCommand;
import org.cyberix.softwlc.pcrf.common.PcrfConst;
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidKey;
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidValue;
import org.cyberix.softwlc.pcrf.vertx.metrics.FreeradiusMetrics;
import org.cyberix.softwlc.pcrf.vertx.metrics.PcrfMeterRegistries;
import org.cyberix.softwlc.pcrf.vertx.radius.utils.AuthUtils;

public class FreeradiusVerticle extends AbstractVerticle {

    private static final String AUTH_PATH = "/auth";
    /**
     * The ":status" segment is read in handlePostauthRequest, where only the two result strings
     * below are accepted and anything else gets a 404.
     */
    private static final String POSTAUTH_PATH = "/postauth/:status";

    private static final String AUTH_RESULT_ACCEPT = "Access-Accept";
    private static final String AUTH_RESULT_REJECT = "Access-Reject";
    /**
     * SSID settings keyed by SSID, user domain and AP domain, read in checkSsidStatus; set in
     * start, so handlers assume start has run.
     */
    private IMap<SsidKey, SsidValue> mysqlSsidMap;
    /**
     * Keyed by NAS IP and L2 interface; checkParams uses it only when the request itself lacks an
     * SSID or domain.
     */
    private IMap<SubnetKey, SubnetValue> subnetMap;

    /**
     * Constant names are used through name() as keys of the FreeRADIUS REST JSON, so renaming a
     * constant changes which keys are read.
     */
    enum RestE {
        request,
        reply,
        status,
        type,
        value,
    }

    /**
     * Static, so every instance of this verticle in the JVM shares these meters; each timer sample
     * is started on receipt and stopped once the reply is sent.
     */
    private static final FreeradiusMetrics METRICS = new FreeradiusMetrics(
            PcrfMeterRegistries.INSTANCE.get(),
            FreeradiusVerticle.class.getSimpleName()
    );

    private Logger logger;
    private HttpServer httpServer;

    @Override
    public void start(Promise<Void> startPromise) {
        logger = LogManager.getLogger(FreeradiusVerticle.class);
        // Port comes from the verticle config key "aaa.rest.port", falling back to 7080.
        Integer port = config().getInteger("aaa.rest.port", 7080);
        Router router = Router.router(vertx);
        // Registered on every route ahead of the others so that body() is filled before the POST
        // handlers parse it.
        router.route().handler(BodyHandler.create());
        // Requests whose content type isn't application/json don't match this route.
        router.post(AUTH_PATH)
                .consumes("application/json")
                .handler(routingContext -> this.middlewareHandler(routingContext, this::handleAuthRequest));
        router.post(POSTAUTH_PATH)
                .consumes("application/json")
                .handler(routingContext -> this.middlewareHandler(routingContext, this::handlePostauthRequest));
        // Any GET on any path gets an empty JSON object.
        router.get()
                .handler(this::handleRoot);
        // Takes an already running Hazelcast instance from this JVM; with none running, next()
        // throws, so Hazelcast must be started before this verticle is deployed.
        HazelcastInstance hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next();
        mysqlSsidMap = hazelcast.getMap("mysqlSsid");
        subnetMap = hazelcast.getMap(PcrfDatabase.subnets.name());
        httpServer = vertx.createHttpServer();
        httpServer.requestHandler(router);
        // The start promise settles only after bind, so a port that can't be bound fails the
        // deployment.
        httpServer.listen(port,
                r -> {
                    if (r.succeeded()) {
                        logger.error("Started. Version: %s".formatted(getClass().getPackage().getImplementationVersion()));
                        startPromise.complete();
                    } else {
                        logger.error("Error while init http server at {}", r.cause(), port);
                        startPromise.fail(r.cause());
                    }
                });
    }

    @Override
    public void stop(Promise<Void> stopPromise) {
        // Undeploy finishes only once the server has closed.
        httpServer.close(ar -> {
            if (ar.succeeded()) {
                stopPromise.complete();
            } else {
                stopPromise.fail(ar.cause());
            }
        });
    }


    /**
     * Gate for both POST routes: a failed User-Name check yields 401 with an empty body, the
     * wrapped handler never runs, and no metrics are recorded.
     */
    private void middlewareHandler(RoutingContext routingContext, Handler<RoutingContext> handler) {
        if (checkRequest(routingContext)) {
            handler.handle(routingContext);
        } else {
            handleIncorrectRequest(routingContext.response());
        }
    }

    /**
     * Reads the "request" attribute object from the body; a missing object ends up as false
     * through checkUserName's catch.
     */
    private boolean checkRequest(RoutingContext routingContext) {
        JsonObject requestJson = routingContext.body().asJsonObject();
        JsonObject requestAttributes = requestJson.getJsonObject(RestE.request.name());
        if (checkUserName(requestAttributes)) {
            return true;
        }
        logger.debug("Unexpected characters in userName in json from RoutingContext");
        return false;
    }

    private void handleIncorrectRequest(HttpServerResponse response) {
        response.setStatusCode(HttpResponseStatus.UNAUTHORIZED.code());
        response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json")
                .end();
    }

    private void handleRoot(RoutingContext context) {
        context.response()
                .putHeader(HttpHeaders.CONTENT_TYPE, "application/json")
                .end(new JsonObject().toString());
    }

    /**
     * Chain: checkParams resolves SSID and domain, checkSsidStatus checks the SSID, then
     * checkSimUse or a direct 401 ends the reply. The timer starts before any lookup and is
     * stopped in sendResponse on both paths.
     */
    private void handleAuthRequest(RoutingContext context) {
        HttpServerResponse response = context.response();
        Timer.Sample time = METRICS.authReceived();
        JsonObject requestJson = context.body().asJsonObject();
        logger.debug("Received AUTH request from FreeRADIUS: {}", requestJson.encode());
        JsonObject requestAttributes = requestJson.getJsonObject(RestE.request.name());
        JsonObject requestTranslated = parseAttributeList(requestAttributes, AccessRequest.class);
        // Neither checkParams nor checkSsidStatus ever fails its promise, so result() always holds
        // a JSON object here.
        checkParams(requestTranslated).onComplete(checkResult -> {
            checkSsidStatus(requestTranslated, checkResult.result()).onComplete(ssidResult -> {
                JsonObject result = ssidResult.result();
                // A missing code counts as success. Example: no subnet found gives an empty
                // checkParams result, checkSsidStatus then completes an empty object, the code
                // defaults to success, and the request proceeds to checkSimUse.
                int code = result.getInteger(JsonMsgLabel.code.name(), PcrfErrorCode.success.getCode());
                if (code == PcrfErrorCode.success.getCode()) {
                    checkSimUse(requestTranslated, response, requestJson, time);
                } else {
                    JsonObject jsonForResponse = new JsonObject();
                    PcrfErrorCode errorCode = PcrfErrorCode.parse(code);
                    // The AV pair is only added when the code maps to a known enum value with an
                    // AV pair; otherwise the 401 carries an empty object.
                    if(errorCode != null && errorCode.getErrorAvPair() != null) {
                        jsonForResponse.put("Cisco-AVPair", PcrfJsonTools.getErrorAvPair(
                                result.getJsonArray(JsonMsgLabel.args.name()), errorCode));
                    }
                    response.setStatusCode(HttpResponseStatus.UNAUTHORIZED.code());
                    sendResponse(response, jsonForResponse, time);
                }
            });
        });
    }

    /**
     * SSID, domain and AP domain come from the request when SSID and domain are both non-empty;
     * the AP domain is copied even when null. Otherwise they are looked up by subnet, and the
     * result stays empty when nothing is found.
     */
    private Future<JsonObject> checkParams(JsonObject request) {
        Promise<JsonObject> promise = Promise.promise();
        JsonObject result = new JsonObject();
        String ssid = request.getString(JsonMsgLabel.ssid_name.name());
        String domain = request.getString(JsonMsgLabel.user_domain.name());
        String apDomain = request.getString(JsonMsgLabel.ap_domain.name());
        if (ssid != null && domain != null
                && !ssid.isEmpty() && !domain.isEmpty()) {
            result.put(JsonMsgLabel.ssid_name.name(), ssid);
            result.put(JsonMsgLabel.user_domain.name(), domain);
            result.put(JsonMsgLabel.ap_domain.name(), apDomain);
            promise.complete(result);
        } else {
            logger.debug("No ssid or domain in request {}, start search by subnet", request);
            String nasIp = request.getString(JsonMsgLabel.nas_ip.name());
            String l2Int = request.getString(JsonMsgLabel.l2interface.name());
            // One of the two is enough; the key is built with the other left null.
            if (nasIp != null || l2Int != null) {
                SubnetKey subnetKey = new SubnetKey(nasIp, l2Int);
                // The callback runs asynchronously, off the event-loop thread that called
                // getAsync.
                subnetMap.getAsync(subnetKey).whenCompleteAsync((response, throwable) -> {
                    if (throwable == null) {
                        if (response != null) {
                            logger.debug("Subnet found: {}", response);
                            String ssidFromSubnet = response.getSsid();
                            String domainFromSubnet = response.getUserDomain();
                            String responseApDomain = response.getApDomain();
                            result.put(JsonMsgLabel.ssid_name.name(), ssidFromSubnet);
                            result.put(JsonMsgLabel.user_domain.name(), domainFromSubnet);
                            result.put(JsonMsgLabel.ap_domain.name(), responseApDomain);
                        } else {
                            logger.error("Subnet not found for {}", request);
                        }
                    } else {
                        logger.error("Subnet not found for {} because of {}", request, throwable);
                    }
                    // Completed for found, not found and failed lookups alike, so the auth chain
                    // always continues; only a found subnet fills the fields.
                    promise.complete(result);
                });
            } else {
                logger.error("Nas IP or L2Interface not found %s".formatted(request));
                promise.complete(result);
            }
        }
        return promise.future();
    }

    /**
     * Found SSID: AuthUtils writes the status into json. No map entry: explicit success. Lookup
     * error, or no SSID or domain: empty json, which the caller's default also treats as success.
     */
    private Future<JsonObject> checkSsidStatus(JsonObject request, JsonObject checkResult) {
        Promise<JsonObject> promise = Promise.promise();
        JsonObject json = new JsonObject();
        String ssid = checkResult.getString(JsonMsgLabel.ssid_name.name());
        String domain = checkResult.getString(JsonMsgLabel.user_domain.name());
        String apDomain = checkResult.getString(JsonMsgLabel.ap_domain.name());
        // The AP domain is part of the key even when null.
        if (ssid != null && domain != null) {
            SsidKey ssidKey = new SsidKey(ssid, domain, apDomain);
            mysqlSsidMap.getAsync(ssidKey).whenCompleteAsync((ssidValue, throwable) -> {
                if (throwable == null) {
                    if (ssidValue != null) {
                        AuthUtils.INSTANCE.checkSsidStatus(ssidKey, ssidValue, json, request, logger);
                    } else {
                        logger.debug("SSID is null {}", request.encode());
                        PcrfJsonTools.appendStatus(json, PcrfErrorCode.success);
                    }
                } else {
                    logger.debug("SSID not found for {} because of {}", request.encode(), throwable.getLocalizedMessage());
                }
                promise.complete(json);
            });
        } else {
            logger.debug("Ssid or domain not found {}", request);
            promise.complete(json);
        }
        return promise.future();
    }

    /**
     * Works on a copy so adding the command field leaves requestTranslated untouched. Success
     * gives 200, and any other known code gives 401 with an optional AV pair. An unknown or
     * missing code, or a failed event-bus request, gives 200.
     */
    private void checkSimUse(JsonObject requestTranslated, HttpServerResponse response, JsonObject requestJson, Timer.Sample time) {
        JsonObject simUseRequest = requestTranslated.copy();
        simUseRequest.put(JsonMsgLabel.command.name(), PcrfCommand.checkSimultaneous.name());
        logger.debug("Send check user limitation for : {}", simUseRequest);
        // No consumer on this address, or no reply in time, fails the request and so lands in the
        // 200 branch.
        vertx.eventBus().request("check.user.limitation.verticle", simUseRequest,
                simUseResponse -> {
                    JsonObject json = new JsonObject();
                    if (simUseResponse.succeeded()) {
                        JsonObject simUseO = (JsonObject) simUseResponse.result().body();
                        Integer code = simUseO.getInteger(JsonMsgLabel.code.name());
                        logger.debug("Sim-Use response code [{}] at {}", code, simUseO);
                        if (code != null) {
                            PcrfErrorCode codee = PcrfErrorCode.parse(code);
                            if (codee != null) {
                                if (PcrfErrorCode.success.equals(codee)) {
                                    response.setStatusCode(HttpResponseStatus.OK.code());
                                } else {
                                    if (codee.getErrorAvPair() != null) {
                                        json.put("Cisco-AVPair", PcrfJsonTools.getErrorAvPair(
                                                simUseO.getJsonArray(JsonMsgLabel.args.name()), codee));
                                    }
                                    response.setStatusCode(HttpResponseStatus.UNAUTHORIZED.code());
                                }
                            } else {
                                logger.error("Say OK, error code enum not found: {}", requestJson);
                                response.setStatusCode(HttpResponseStatus.OK.code());
                            }
                        } else {
                            logger.error("Say OK, error code not found: {}", requestJson);
                            response.setStatusCode(HttpResponseStatus.OK.code());
                        }
                    } else {
                        logger.error("Say OK, error {}: {}", simUseResponse.cause(), simUseResponse.cause().getMessage(), requestJson);
                        response.setStatusCode(HttpResponseStatus.OK.code());
                    }
                    // Single exit for every outcome above; the status code is already set on each
                    // branch.
                    sendResponse(response, json, time);
                });
    }

    /**
     * Callers must set the status code before calling; this ends the response and stops the auth
     * timer started in handleAuthRequest.
     */
    private void sendResponse(HttpServerResponse response, JsonObject json, Timer.Sample time) {
        logger.debug("Response {} with json {}", response.getStatusCode(), json);
        response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json").end(json.toString());
        METRICS.authProcessed(time);
    }

    /**
     * The :status value chooses the reply packet class. Parsing with that class adds auth_status
     * to the reply attributes, which storeActiveUserName then forwards. The HTTP reply is sent
     * without waiting for the forwarded session message.
     */
    private void handlePostauthRequest(RoutingContext context) {
        HttpServerRequest request = context.request();
        Class<? extends RadiusResponse> replyType;
        // Exact, case-sensitive match against the two RADIUS result names.
        switch (request.getParam(RestE.status.name())) {
            case AUTH_RESULT_ACCEPT:
                replyType = AccessAccept.class;
                break;
            case AUTH_RESULT_REJECT:
                replyType = AccessReject.class;
                break;
            default:
                context.response().setStatusCode(HttpResponseStatus.NOT_FOUND.code()).end();
                return;
        }
        // Timed only after the status is validated, so 404 replies are not counted.
        Timer.Sample time = METRICS.postauthReceived();
        JsonObject requestJson = context.body().asJsonObject();
        logger.debug("Received request from FreeRADIUS (postauth {}): {}", replyType.getSimpleName(), requestJson.encode());
        JsonObject requestAttributes = requestJson.getJsonObject(RestE.request.name());
        JsonObject replyAttributes = requestJson.getJsonObject(RestE.reply.name());
        JsonObject requestTranslated = parseAttributeList(requestAttributes, AccessRequest.class);
        JsonObject replyTranslated = parseAttributeList(replyAttributes, replyType);
        storeActiveUserName(requestTranslated, replyTranslated);
        context.response()
                .putHeader(HttpHeaders.CONTENT_TYPE, "application/json")
                .end(new JsonObject().toString());
        // Recorded as accepted or rejected, based on the reply class.
        METRICS.postauthProcessed(AccessAccept.class.equals(replyType), time);
    }

    /**
     * Expects json["User-Name"]["value"][0] to be a string fully matching USER_NAME_PATTERN; a
     * missing level, wrong type or null json throws and is turned into false.
     */
    private boolean checkUserName(JsonObject json) {
        try {
            if (!json.containsKey("User-Name")) {
                return false;
            }
            JsonObject userNameJson = json.getJsonObject("User-Name");
            JsonArray jsonArray = userNameJson.getJsonArray(RestE.value.name());
            // Only the first value is checked.
            String userName = jsonArray.getString(0);
            return PcrfConst.USER_NAME_PATTERN.matcher(userName).matches();
        } catch (Exception e) {
            logger.debug("Exception in processing userName from json from FreeRadiusVerticle context");
            return false;
        }
    }

    /**
     * Each attribute is an object with a "value" array; every value except User-Name is handed to
     * PcrfJsonTools.parseAttribute, which writes into json.
     */
    private JsonObject parseAttributeList(JsonObject restAttrJson, Class<? extends RadiusPacket> type) {
        JsonObject json = new JsonObject();
        String username = null;
        for (Map.Entry<String, Object> entry : restAttrJson) {
            String attrName = entry.getKey();
            JsonObject attrJson = (JsonObject) entry.getValue();
            String attrType = attrJson.getString(RestE.type.name());
            JsonArray values = attrJson.getJsonArray(RestE.value.name());
            for (Object value : values) {
                // For User-Name only the first value is kept and it is never passed to
                // parseAttribute. Example: values ["a","b"] give username "a".
                if ("User-Name".equals(attrName)) {
                    username = value.toString();
                    break;
                }
                PcrfJsonTools.parseAttribute(attrName, value.toString(), json, logger, (name, val) -> logger.error("Null attribute name (%s) of value (%s)".formatted(name, val)));
            }
        }
        // Placed after the loop so a subscriberCommand from any attribute, in any order, decides
        // the key: "service-auth" stores the name as service_name, anything else as user_name.
        if (username != null) {
            if ("service-auth".equals(json.getString(JsonMsgLabel.subscriberCommand.name()))) {
                json.put(JsonMsgLabel.service_name.name(), username);
            } else {
                json.put(JsonMsgLabel.user_name.name(), username);
            }
        }

        // Reply classes get an auth_status number from SessionAuthState, accounting requests get
        // PcrfJsonTools.append64, and an AccessRequest gets neither.
        if (AccessResponse.class.isAssignableFrom(type)) {
            Class<? extends AccessResponse> respClass = type.asSubclass(AccessResponse.class);
            json.put(JsonMsgLabel.auth_status.name(), SessionAuthState.getByClass(respClass).getNumber());
        } else if (AccountingRequest.class.isAssignableFrom(type)) {
            PcrfJsonTools.append64(json);
        }

        return json;
    }

    /**
     * Request attributes plus session_timeout and auth_status from the reply are sent to the
     * session verticle only if validation passes. The outcome is only logged.
     */
    private void storeActiveUserName(JsonObject request, JsonObject response) {
        // Missing reply values are put as explicit nulls rather than left out.
        JsonObject sessionMessage = request.copy()
                .put(JsonMsgLabel.command.name(), PcrfCommand.authUserSession.name())
                .put(JsonMsgLabel.session_timeout.name(), response.getLong(JsonMsgLabel.session_timeout.name()))
                .put(JsonMsgLabel.auth_status.name(), response.getInteger(JsonMsgLabel.auth_status.name()));
        if (PcrfJsonTools.validateForActiveUserName(sessionMessage)) {
            vertx.eventBus().request("process.auth.user.session.verticle", sessionMessage, r -> {
                if (r.succeeded()) {
                    logger.debug("Success process storeActiveUserName: {}", sessionMessage);
                } else {
                    logger.error("Error while process storeActiveUserName: {}", r.cause(), sessionMessage);
                }
            });
        } else {
            logger.debug("Skip storeActiveUserName for {}", sessionMessage);
        }
    }
}
