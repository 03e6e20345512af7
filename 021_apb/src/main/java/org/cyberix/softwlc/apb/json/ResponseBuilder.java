/*
 * Assembles one JSON reply: a constructor sets cmd, each with method adds fields to a single
 * shared JSONObject and returns this for chaining, and build serializes it to text. Calling a with
 * method twice replaces the earlier value under the same key. Numeric fields at -1 and null
 * strings are left out, matching the defaults Parser uses for absent values.
 */
package org.cyberix.softwlc.apb.json;

import static org.cyberix.softwlc.apb.json.JsonCons.*;

import java.util.Map;
import java.util.Set;

import org.cyberix.softwlc.apb.bean.MobilityDomainBean;
import org.cyberix.softwlc.apb.bean.ScenarioBean;
import org.cyberix.softwlc.apb.bean.StaCountersBean;
import org.cyberix.softwlc.apb.bean.StaDataBean;
import org.cyberix.softwlc.apb.bean.StaKeyBean;
import org.cyberix.softwlc.apb.message.Command;
import org.json.JSONArray;
import org.json.JSONObject;

public class ResponseBuilder {
    private final JSONObject response;

    public ResponseBuilder(String command) {
        response = new JSONObject().put(CMD_KEY, command);
    }

    public ResponseBuilder(Command command) {
        // A Command writes its response name from getResponseCommand, not the name it was parsed
        // from.
        response = new JSONObject().put(CMD_KEY, command.getResponseCommand());
    }

    /**
     * Writes only each station's key fields, with no counters, scenarios or simultaneous-use.
     */
    public ResponseBuilder withUsers(Set<StaKeyBean> users) {
        JSONArray usersArray = new JSONArray();
        for (StaKeyBean user : users) {
            usersArray.put(appendSta(new JSONObject(), user));
        }
        response.put(USER_KEY, usersArray);
        return this;
    }

    /**
     * Every value must hold non-null counters, since appendStaCounters reads them without a check;
     * scenarios are optional. Array order follows the map's iteration order.
     */
    public ResponseBuilder withUsers(Map<StaKeyBean, StaDataBean> users) {
        JSONArray usersArray = new JSONArray();
        for (Map.Entry<StaKeyBean, StaDataBean> user : users.entrySet()) {
            JSONObject userJson = new JSONObject();
            appendSta(userJson, user.getKey());
            appendStaCounters(userJson, user.getValue().getStaCounters());
            appendSimultaneousUse(userJson, user.getValue());

            // A null list omits the scenario key, while an empty list writes an empty array.
            if (user.getValue().getScenarios() != null) {
                JSONArray scenariosArray = new JSONArray();
                for (ScenarioBean scenarioBean : user.getValue().getScenarios()) {
                    scenariosArray.put(appendScenario(new JSONObject(), scenarioBean));
                }
                userJson.put(SCENARIO_KEY, scenariosArray);
            }
            usersArray.put(userJson);
        }

        response.put(USER_KEY, usersArray);
        return this;
    }

    public ResponseBuilder withUpdateAction(String action) {
        response.put(ACTION_KEY, action);
        return this;
    }

    public ResponseBuilder withStatus(String status) {
        response.put(STATUS_KEY, status);
        return this;
    }

    public ResponseBuilder withServiceError(String service, String cause) {
        response.put(SERVICE_KEY, service);
        response.put(CAUSE_KEY, cause);
        return this;
    }

    public ResponseBuilder withPermittedIpList(Map<MobilityDomainBean, Set<String>> permittedIp) {
        JSONArray permittedIpArray = new JSONArray();
        permittedIp.forEach((mobilityDomain, permittedIpList) -> {
            JSONObject domainJson = new JSONObject();
            domainJson.put(MOBILITY_DOMAIN_KEY, mobilityDomain.getMobilityDomain());
            domainJson.put(SSID_KEY, mobilityDomain.getSsid());
            domainJson.put(RADIUS_DOMAIN_KEY, mobilityDomain.getRadiusDomain());

            JSONObject permittedIpJson = new JSONObject();
            permittedIpJson.put(JsonCons.MOBILITY_DOMAIN_KEY, domainJson);
            permittedIpJson.put(PERMITTED_IP_KEY, String.join(",", permittedIpList));

            permittedIpArray.put(permittedIpJson);
        });

        response.put(PERMITTED_IP_LIST_KEY, permittedIpArray);
        return this;
    }

    /**
     * JSONObject.put removes the key when the value is null, so a station without a user name has
     * no user-name field.
     */
    private static JSONObject appendSta(JSONObject json, StaKeyBean sta) {
        return json.put(STA_MAC_KEY, sta.getStaMac())
                .put(USER_NAME_KEY, sta.getUserName())
                .put(MOBILITY_DOMAIN_KEY, sta.getMobilityDomain().getMobilityDomain())
                .put(SSID_KEY, sta.getMobilityDomain().getSsid())
                .put(JsonCons.RADIUS_DOMAIN_KEY, sta.getMobilityDomain().getRadiusDomain());
    }

    /**
     * Scenario id and traffic limit are always written; session time and time limit only when
     * above -1, so a -1 default leaves the key out.
     */
    private static JSONObject appendStaCounters(JSONObject json, StaCountersBean staCounters) {
        json.put(CUR_SCENARIO_ID_KEY, staCounters.getScenarioId());
        if (staCounters.getSessionTime() > -1) { // TODO: Вынести магические константы
            json.put(CUR_SESSION_TIME_KEY, staCounters.getSessionTime());
        }

        if (staCounters.getTimeLimit() > -1) { // TODO: Вынести магические константы
            json.put(CUR_TIME_LIMIT_KEY, staCounters.getTimeLimit());
        }

        return json.put(CUR_TRAFFIC_LIMIT_KEY, staCounters.getTrafficLimit());
    }

    private static JSONObject appendSimultaneousUse(JSONObject json, StaDataBean staDataBean) {
        return json.put(SIMULTANEOUS_USE, staDataBean.getSimultaneousUse());
    }

    /**
     * id and start-session are always written. Each numeric field is written only when above -1,
     * and each string only when non-null, so Parser's absent-value defaults are not sent back as
     * values.
     */
    private static JSONObject appendScenario(JSONObject json, ScenarioBean scenarioBean) {
        json.put(ID_KEY, scenarioBean.getId());
        json.put(START_SESSION_KEY, scenarioBean.isStartSession());
        if (scenarioBean.getAwayTimeout() > -1) {
            json.put(AWAY_TIMEOUT_KEY, scenarioBean.getAwayTimeout());
        }
        if (scenarioBean.getBandwidthMaxDown() > -1) {
            json.put(BANDWIDTH_MAX_DOWN_KEY, scenarioBean.getBandwidthMaxDown());
        }
        if (scenarioBean.getBandwidthMaxUp() > -1) {
            json.put(BANDWIDTH_MAX_UP_KEY, scenarioBean.getBandwidthMaxUp());
        }
        if (scenarioBean.getExternalUrl() != null) {
            json.put(EXTERNAL_URL_KEY, scenarioBean.getExternalUrl());
        }
        if (scenarioBean.getPermittedIp() != null) {
            json.put(PERMITTED_IP_KEY, scenarioBean.getPermittedIp());
        }
        if (scenarioBean.getPolicyDown() != null) {
            json.put(POLICY_DOWN_KEY, scenarioBean.getPolicyDown());
        }
        if (scenarioBean.getPolicyUp() != null) {
            json.put(POLICY_UP_KEY, scenarioBean.getPolicyUp());
        }
        if (scenarioBean.getSessionTimeout() > -1) {
            json.put(SESSION_TIMEOUT_KEY, scenarioBean.getSessionTimeout());
        }
        if (scenarioBean.getTimeLimit() > -1) {
            json.put(TIME_LIMIT_KEY, scenarioBean.getTimeLimit());
        }
        if (scenarioBean.getTrafficLimit() > -1) {
            json.put(TRAFFIC_LIMIT_KEY, scenarioBean.getTrafficLimit());
        }

        return json;
    }

    /**
     * Can be called more than once; each call serializes the fields added so far.
     */
    public String build() {
        return response.toString();
    }
}
