/*
 * Implements the NBI command that sets a RADIUS user's portal scenario index. It accepts messages
 * whose "command" field equals "updateRadiusUserScenarioIndex" and reads the user name, domain and
 * "state". It then calls updateRadiusUserPortalScenarioIndex on the given port. A null response or
 * a non-zero response code completes the handler with a failure, code 0 completes it with success,
 * and buildMessage produces a message of the shape this command accepts.
 */
package org.cyberix.softwlc.pcrf.vertx.periodictariffs.radiusnbi.commands;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.radius.nbi.RadiusNbiServicePortType;
import org.cyberix.radius.nbi.object.response.xsd.NbiCodeRadiusUserItemSingleResponse;
import org.cyberix.radius.nbi.object.response.xsd.NbiNameDomain;

public class UpdateRadiusUserScenarioIndex implements NbiCommand<Void> {
    protected Logger logger = LogManager.getLogger(getClass());

    private static final String VALUE_COMMAND = "updateRadiusUserScenarioIndex";

    private static final String KEY_USERNAME = "username";
    private static final String KEY_USERDOMAIN = "user_domain";
    private static final String KEY_STATE ="state";

    /**
     * For example, ("u1", "d1", 2) gives
     * {"command":"updateRadiusUserScenarioIndex","username":"u1","user_domain":"d1","state":2}.
     */
    public static JsonObject buildMessage(String username, String userDomain, Integer state) {
        JsonObject command = new JsonObject();
        command
                .put("command", VALUE_COMMAND)
                .put(KEY_USERNAME, username)
                .put(KEY_USERDOMAIN, userDomain)
                .put(KEY_STATE, state);
        return command;
    }

    /**
     * Matches only when the "command" key is present and its string value equals VALUE_COMMAND
     * exactly (case-sensitive).
     */
    public boolean messageMatches(JsonObject messageBody) {
        return messageBody.containsKey("command")
                && messageBody.getString("command").equals(VALUE_COMMAND);
    }

    public void handleMessage(RadiusNbiServicePortType api, JsonObject input, Handler<AsyncResult<Void>> handler) {
        NbiNameDomain userAndDomain = new NbiNameDomain();
        userAndDomain.setName(input.getString(KEY_USERNAME));
        userAndDomain.setDomain(input.getString(KEY_USERDOMAIN));
        // The "state" value is sent as the scenario index; it is null when the key is absent.
        Integer index = input.getInteger(KEY_STATE);
        logger.debug("Update RadiusUserScenarioIndex {}", input);
        try {
            NbiCodeRadiusUserItemSingleResponse response = api.updateRadiusUserPortalScenarioIndex(userAndDomain, index);
            if(response==null){
                handler.handle(Future.failedFuture("updateRadiusUserScenarioIndex : response is null. Input: "+ input.encode()));
            } else if(response.getCode()!=0){
                handler.handle(Future.failedFuture("updateRadiusUserScenarioIndex: code : "+response.getCode()+"; details :"+ response.getDetail()+"; input : " + input.encode()));
            } else {
                 handler.handle(Future.succeededFuture());
            }
        } catch (Exception e) {
            // An exception thrown by the NBI call becomes a failed result and does not propagate
            // to the caller.
            handler.handle(Future.failedFuture(e));
        }
    }
}
